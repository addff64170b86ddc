package javax.microedition.m3g;

/** Stand-in for JSR-184 (Mobile 3D Graphics), which MicroEmulator lacks: a renderer is not rebuilt, so this holds nothing. */
public class CompositingMode {
    public void setAlphaThreshold(float threshold) { }
    public void setBlending(int mode) { }
    public void setDepthOffset(float factor, float units) { }
}
