package pelnerel.v1.app.lps.pelnerel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.json.JSONObject;

import stubs.SdkServer;

/**
 * Test helpers: a copy of the SDK stand-in's sample data folder that a test may change, the
 * stand-in on port 443, and a wait that runs the main looper until a result shows.
 */
final class SdkStandIn {
    private SdkStandIn() {
    }

    /** A fresh copy of stubs/data/sdk. */
    static Path dataFolder() throws IOException {
        Path source = Paths.get("stubs/data/sdk");
        Path copy = Files.createTempDirectory("sdk-data");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = copy.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file))
                    Files.createDirectories(target);
                else
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return copy;
    }

    /** Puts key into the app definition's __ctx__.block (block "app", "caps", ...). */
    static void setAppDefinition(Path dataFolder, String block, String key, Object value) throws Exception {
        Path file = dataFolder.resolve("apps.json");
        JSONObject definition = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        definition.getJSONObject("__ctx__").getJSONObject(block).put(key, value);
        Files.write(file, definition.toString().getBytes(StandardCharsets.UTF_8));
    }

    static SdkServer start(Path dataFolder) throws Exception {
        SdkServer server = new SdkServer(dataFolder, 443);
        server.start();
        return server;
    }

    /**
     * Runs the main looper until result gives a value other than null or false (20 s at most).
     * The looper's clock moves on with real time, so delayed tasks (the SDK's timers) run too.
     */
    static <T> T waitFor(Supplier<T> result) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T value = result.get();
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
