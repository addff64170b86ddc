package javax.microedition.m3g;

/** Stand-in for JSR-184 (Mobile 3D Graphics), which MicroEmulator lacks: a renderer is not rebuilt, so this holds nothing. */
public class VertexArray {
    public VertexArray(int numVertices, int numComponents, int componentSize) { }
    public void set(int firstVertex, int numVertices, short[] values) { }
    public void set(int firstVertex, int numVertices, byte[] values) { }
}
