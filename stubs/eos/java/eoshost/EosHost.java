/*
 * Stand-in for the Java side of the native online-services library (the "native host") that
 * drives com.evrivel.mobile.eossdk: it loads the stand-in library (stubs/eos/eos_host.c) the way
 * the host loads its own, before the bridge is used, and reads back what the bridge told it.
 */
package eoshost;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public final class EosHost {
    private static final Path LIBRARY = Paths.get("target", "eoshost", "libeoshost.so");
    private static boolean loaded;

    /**
     * The JVM ties a library file to one class loader, and each Robolectric sandbox is a class
     * loader of its own (a process of its own, to the bridge), so each loads its own copy.
     */
    public static synchronized void load() {
        if (loaded) {
            return;
        }
        try {
            Path copy = Files.createTempFile(LIBRARY.getParent(), "libeoshost", ".so");
            copy.toFile().deleteOnExit();
            Files.copy(LIBRARY, copy, StandardCopyOption.REPLACE_EXISTING);
            System.load(copy.toAbsolutePath().toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        loaded = true;
    }

    /** What the host answers when the bridge first asks whether logs may include redacted data. */
    public static native void setIncludeRedact(boolean include);

    /** The calls the bridge made on the host since the last take, one line each. */
    public static native String takeEvents();
}
