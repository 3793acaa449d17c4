package de.fenmenex.floatingislands;

import com.hypixel.hytale.server.core.HytaleServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/** The stand-in server, started in a clean working folder (the one before it shut down), and what it says. */
final class TestServer {
    /**
     * The previous instance, whose plugin must be unloaded before the next one starts.
     */
    private static TestServer last;

    final List<String> out = new ArrayList<>();
    final HytaleServer server;

    TestServer(boolean operator, String configJson) throws Exception {
        if (last != null) last.server.plugin.unload();
        for (String folder : List.of("plugins", "universe")) {
            if (!Files.exists(Path.of(folder))) continue;
            try (Stream<Path> files = Files.walk(Path.of(folder))) {
                // Reverse order deletes files before the folders that hold them. Otherwise a
                // folder would not be empty when its turn came.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        // The config is written before the server starts, so the plugin reads it on load.
        if (configJson != null) writeConfig(configJson);
        server = new HytaleServer(operator, out::add);
        last = this;
    }

    /** Runs one chat line; what the player was told. */
    List<String> run(String line) {
        out.clear();
        server.command(line);
        // A copy, so the next run's clear() does not empty a list already returned.
        return new ArrayList<>(out);
    }

    static void writeConfig(String json) throws IOException {
        Files.createDirectories(Path.of(FenmenexFloatingIslands.PLUGIN_DIR));
        Files.writeString(Path.of(FenmenexFloatingIslands.CONFIG_FILE), json);
    }
}
