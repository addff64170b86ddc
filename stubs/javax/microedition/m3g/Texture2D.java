package javax.microedition.m3g;

/** Stand-in for JSR-184 (Mobile 3D Graphics), which MicroEmulator lacks: a renderer is not rebuilt, so this holds nothing. */
public class Texture2D {
    public Texture2D(Image2D image) { }
    public void setFiltering(int levelFilter, int imageFilter) { }
    public void setWrapping(int wrapS, int wrapT) { }
    public void setBlending(int func) { }
    public void setImage(Image2D image) { }
}
