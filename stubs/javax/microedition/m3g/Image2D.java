package javax.microedition.m3g;

/** Stand-in for JSR-184 (Mobile 3D Graphics), which MicroEmulator lacks: a renderer is not rebuilt, so this holds nothing. */
public class Image2D {
    public Image2D(int format, int width, int height) { }
    public void set(int x, int y, int width, int height, byte[] image) { }
}
