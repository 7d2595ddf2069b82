package lanrelix.russia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import lanrelix.stubs.StubServer;

/** A folder that a test writes and the server stand-in serves. */
public final class Site {
    public final File dir;

    private Site() throws Exception {
        dir = Files.createTempDirectory("www").toFile();
        StubServer.serve(dir);
    }

    /** No maintenance, no newer version, and the RED server (not the first entry) online. */
    public static Site usual() throws Exception {
        return new Site()
            .put("lanrelix/status.txt", "ok\n")
            .put("lanrelix/update.txt", "1\nhttps://launcher.example/lanrelix/lanrelix_update.apk\n")
            .put("sv/sv.php", "[{\"name\":\"BLUE\",\"online\":\"87\",\"maxonline\":\"1000\"},"
                + "{\"name\":\"RED\",\"online\":\"154\",\"maxonline\":\"1000\"}]");
    }

    public Site put(String path, String text) throws Exception {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /** Runs the main looper, as Android would, until ok holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier ok) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ok.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(50);
        }
    }
}
