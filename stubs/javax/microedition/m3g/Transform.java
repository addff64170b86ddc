package javax.microedition.m3g;

/** Stand-in for JSR-184 (Mobile 3D Graphics), which MicroEmulator lacks: a renderer is not rebuilt, so this holds nothing. */
public class Transform {
    public void setIdentity() { }
    public void postTranslate(float tx, float ty, float tz) { }
    public void postScale(float sx, float sy, float sz) { }
    public void postRotate(float angle, float ax, float ay, float az) { }
}
