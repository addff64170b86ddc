package javax.microedition.m3g;

/** Stand-in for JSR-184 (Mobile 3D Graphics), which MicroEmulator lacks: a renderer is not rebuilt, so this holds nothing. */
public class VertexBuffer {
    public void setPositions(VertexArray positions, float scale, float[] bias) { }
    public void setNormals(VertexArray normals) { }
    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) { }
}
