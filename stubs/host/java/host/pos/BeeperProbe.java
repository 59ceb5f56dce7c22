// Part of the stand-in for the native beeper library (stubs/native/eptand_jni.c): reads back what
// the library was told to do.
package host.pos;

public final class BeeperProbe {
    static {
        System.loadLibrary("eptand_jni");
    }

    private BeeperProbe() {
    }

    public static native int lastFrequency();

    public static native int lastMillis();
}
