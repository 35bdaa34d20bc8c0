package it.lanvefen.coinflip;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Starts the built plug-in in the stand-in server, as the start command does, in a fresh server
 * folder, and runs console lines.
 */
abstract class ServerHarness {
    @TempDir
    Path root;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    StandInServer server;

    /** Each setting, "key: value", replaces that line of the default config.yml first. */
    void start(String... settings) throws Exception {
        Path config = dataFile("config.yml");
        String text = Files.readString(Path.of("target/classes/config.yml"));
        for (String setting : settings) {
            text = text.replaceFirst("(?m)^  " + setting.split(":")[0] + ":.*$", "  " + setting);
        }
        Files.createDirectories(config.getParent());
        Files.writeString(config, text);
        restart();
    }

    /** A new server on the same folder, with a new (empty) economy. */
    void restart() throws Exception {
        server = new StandInServer(new File("target/classes"), root.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        server.enable();
    }

    /** Runs the lines and returns what they printed. */
    String run(String... lines) throws Exception {
        output.reset();
        for (String line : lines) {
            server.run(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    Path dataFile(String name) {
        return root.resolve("plugins/GeoCoinFlip/" + name);
    }

    static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
