package javax.microedition.m3g;

/** Stand-in for JSR-184 (Mobile 3D Graphics), which MicroEmulator lacks: a renderer is not rebuilt, so this holds nothing. */
public class Appearance {
    public void setTexture(int index, Texture2D texture) { }
    public void setMaterial(Material material) { }
    public void setCompositingMode(CompositingMode mode) { }
}
