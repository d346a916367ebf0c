/*
 * Base for the end-to-end tests. Each test gets its own temporary folder, starts a StandInServer
 * there and feeds it console lines. It then asserts on the list of printed lines and on files in
 * the plug-in's data folder. Output builds up until fresh or slot clears it. After each test, stop
 * runs and stops the server if one was started.
 */
package org.braberen.everwildDeliveries;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/** Runs the plug-in on the stand-in server in a temporary folder, driven by console lines. */
abstract class StandInServerTest {
    @TempDir
    Path dir;
    StandInServer server;

    void start(String... without) {
        // Names in without are left out of the server's plug-ins, as j16 shows with the three
        // optional ones; false is passed as it is.
        server = StandInServer.start(dir.toFile(), List.of(without), false);
    }

    void restart() {
        // The folder is kept, so files written between stop and start are loaded.
        server.stop();
        start();
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    void run(String... lines) {
        for (String line : lines) server.line(line);
    }

    /** Forgets what was printed so far, so that later assertions see only what follows. */
    void fresh() {
        server.output().clear();
    }

    void assertSaw(String... lines) {
        for (String line : lines) {
            // Each expected line must equal a whole output line, in any order; a failure message
            // shows all of the output.
            assertTrue(server.output().contains(line), () -> "missing: " + line + "\n" + String.join("\n", server.output()));
        }
    }

    void assertNothingContains(String text) {
        assertFalse(server.output().stream().anyMatch(line -> line.contains(text)), () -> String.join("\n", server.output()));
    }

    /** The inv line of a slot of the player's open menu, or "" when that slot is empty. */
    String slot(String player, int slot) {
        // Output is cleared first, so lines printed before the call are lost to the caller's later
        // assertions.
        fresh();
        run("inv " + player);
        // Matches the two-space indent and slot number used by inv listings.
        return server.output().stream().filter(line -> line.startsWith("  " + slot + ": ")).findFirst().orElse("");
    }

    static String info(String message) {
        return "[INFO] [EverwildDeliveries] " + message;
    }

    static String warning(String message) {
        return "[WARNING] [EverwildDeliveries] " + message;
    }

    Path data(String name) {
        return dir.resolve("plugins/EverwildDeliveries/" + name);
    }

    String read(String name) {
        try {
            return Files.readString(data(name));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    void write(String name, String text) {
        try {
            // Creating the folders lets a test seed files before the first start.
            Files.createDirectories(data(name).getParent());
            Files.writeString(data(name), text);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
