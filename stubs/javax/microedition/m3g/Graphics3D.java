package javax.microedition.m3g;

/** Stand-in for JSR-184 (Mobile 3D Graphics), which MicroEmulator lacks: a renderer is not rebuilt, so this draws nothing. */
public class Graphics3D {
    public static final int DITHER = 4;
    public static final int TRUE_COLOR = 8;
    private static final Graphics3D INSTANCE = new Graphics3D();

    public static Graphics3D getInstance() { return INSTANCE; }
    public void bindTarget(Object target, boolean depthBuffer, int hints) { }
    public void releaseTarget() { }
    public void clear(Background background) { }
    public void setCamera(Camera camera, Transform transform) { }
    public void resetLights() { }
    public int addLight(Light light, Transform transform) { return 0; }
    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) { }
}
