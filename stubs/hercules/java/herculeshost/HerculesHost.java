/*
 * Stand-in for the app side of the native security module libHercules: reads back what the SDK
 * handed the stand-in library (stubs/hercules/hercules.c), which HerculesInitializer loads itself
 * from java.library.path (the build points it at target/hercules).
 */
package herculeshost;

public final class HerculesHost {
    /** "initialized=<0|1> did=<id> player=<id>" ("null" for an id not handed over), or null before the SDK loaded the library. */
    public static String state() {
        try {
            return nativeState();
        } catch (UnsatisfiedLinkError notLoaded) {
            return null;
        }
    }

    /** Forgets what the SDK handed over, as a new process would (nothing to do before it loaded the library). */
    public static void reset() {
        try {
            nativeReset();
        } catch (UnsatisfiedLinkError notLoaded) {
            // nothing handed over yet
        }
    }

    private static native String nativeState();

    private static native void nativeReset();
}
