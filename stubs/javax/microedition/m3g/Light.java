package javax.microedition.m3g;

/** Stand-in for JSR-184 (Mobile 3D Graphics), which MicroEmulator lacks: a renderer is not rebuilt, so this holds nothing. */
public class Light {
    public void setColor(int rgb) { }
    public void setIntensity(float intensity) { }
}
