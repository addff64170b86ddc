package javax.microedition.m3g;

/** Stand-in for JSR-184 (Mobile 3D Graphics), which MicroEmulator lacks: a renderer is not rebuilt, so this holds nothing. */
public class Material {
    public static final int DIFFUSE = 1024;
    public static final int SPECULAR = 4096;

    public void setColor(int target, int argb) { }
}
