/*
 * Tests LibsCleanup end to end by copying a stub installation tree into a temporary directory,
 * running the program from a chosen working directory, and checking its exit status, printed lines
 * and which jar files remain. Helpers copy the tree, list jars, append property lines, count NOT
 * FOUND lines and check failure output. Each test builds a fresh copy because a successful run
 * deletes files.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs LibsCleanup in a child java process, as a user does: it reads files relative to its working
// directory and ends in System.exit.
class LibsCleanupTest {

    record Run(int status, String out, String err) {}

    @TempDir
    Path tmp;

    /**
     * The child uses the running JVM's java binary and the classes under target/classes, resolved
     * from the test's own working directory. waitFor is called only after both streams are read to
     * the end.
     */
    static Run run(Path workDir) throws Exception {
        Process p = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", new File("target/classes").getAbsolutePath(), "LibsCleanup")
                .directory(workDir.toFile()).start();
        String out = new String(p.getInputStream().readAllBytes());
        String err = new String(p.getErrorStream().readAllBytes());
        return new Run(p.waitFor(), out, err);
    }

    Path copyInstallation() throws IOException {
        Path from = Path.of("stubs/installation");
        Path to = tmp.resolve("installation");
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : paths.collect(Collectors.toList())) {
                // Files.walk yields the root before its contents and each directory before its
                // entries, so every target parent exists before a child is copied into it.
                Files.copy(path, to.resolve(from.relativize(path).toString()));
            }
        }
        return to;
    }

    static List<Path> jars(Path installation) throws IOException {
        try (Stream<Path> paths = Files.walk(installation)) {
            return paths.filter(path -> path.toString().endsWith(".jar")).collect(Collectors.toList());
        }
    }

    static void append(Path file, String line) throws IOException {
        Files.writeString(file, line + "\n", StandardOpenOption.APPEND);
    }

    static long notFound(Run run) {
        return run.out().lines().filter(line -> line.endsWith(" ... NOT FOUND")).count();
    }

    static void assertFails(Run run, String message) {
        // A failed run must exit with 255 and print the message after "Execution failed: " on
        // stderr.
        assertEquals(255, run.status());
        assertTrue(run.err().contains("Execution failed: " + message), run.err());
    }

    @Test
    void deletesListedJarsFromToolsFolder() throws Exception {
        Path installation = copyInstallation();
        List<Path> placeholders = jars(installation);

        Run run = run(installation.resolve("tools"));

        assertEquals(0, run.status(), run.err());
        // Run from tools with no branding entry, the header names "application" and the relative
        // location "../".
        assertTrue(run.out().startsWith("Found application version 5.2.1 in \"../\"\n"), run.out());
        for (Path jar : placeholders) {
            assertFalse(Files.exists(jar));
            String name = installation.relativize(jar).toString();
            assertTrue(run.out().contains("/" + name + " ... DONE\n"), run.out());
        }
        // Every listed entry gets a line: jars present in the stub end in DONE and the rest in NOT
        // FOUND. For example, 3 stub jars leave 7 NOT FOUND lines.
        assertEquals(10 - placeholders.size(), notFound(run));
    }

    @Test
    void failsWithMessageAndStatus255() throws Exception {
        Path empty = Files.createDirectories(tmp.resolve("empty"));
        assertFails(run(empty), "Cannot find \"installation.properties\" file.");

        Path lone = Files.createDirectories(tmp.resolve("lone"));
        Files.writeString(lone.resolve("installation.properties"), "");
        assertFails(run(lone), "Cannot find \"version.properties\" file.");

        Path installation = copyInstallation();
        Path tools = installation.resolve("tools");
        Path properties = tools.resolve("installation.properties");
        String stub = Files.readString(properties);
        // install.dir is resolved against the working directory, so "missing" points to
        // tools/missing.
        append(properties, "install.dir=missing");
        assertFails(run(tools), "Installation dir " + tools.resolve("missing") + " does not exist");

        // Restoring the saved text drops the appended line. The first run then deletes the jars,
        // so the second run finds all ten entries missing and fails.
        Files.writeString(properties, stub);
        assertEquals(0, run(tools).status());
        Run second = run(tools);
        assertFails(second, "No files to delete, exiting.");
        assertEquals(10, notFound(second));
    }

    @Test
    void findsToolsPropertiesFromRootAndVersionBrandingWins() throws Exception {
        Path installation = copyInstallation();
        // Run from the root, the test expects tools/installation.properties to be found.
        // install.dir=. keeps the root as the target, and the header must show the branding from
        // version.properties.
        append(installation.resolve("tools/installation.properties"), "install.dir=.\nbranding=Installed");
        append(installation.resolve("version.properties"), "branding=Versioned");

        Run run = run(installation);

        assertEquals(0, run.status(), run.err());
        assertTrue(run.out().startsWith("Found Versioned version 5.2.1 in \".\"\n"), run.out());
        assertTrue(jars(installation).isEmpty());
    }
}
