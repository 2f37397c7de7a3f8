package mcdz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** Starts Boot in a child JVM whose working folder is a fresh copy of target/app. */
class BootTest {
    /**
     * Absolute, because the child process runs in another working folder but is given paths built
     * from this one.
     */
    static final Path TARGET = Path.of("target").toAbsolutePath();
    static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    static final Path STAND_IN = TARGET.resolve("classes/com/mojang/minecraft/Minecraft.class");

    @TempDir Path dir;
    /**
     * Set by run and read by the assertions that follow it.
     */
    int exit;

    /**
     * Files.walk lists each folder before its contents, so every folder exists before files are
     * copied into it. The real path has links resolved, so it matches the location the child
     * prints.
     */
    Path install() throws Exception {
        try (Stream<Path> files = Files.walk(TARGET.resolve("app"))) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = dir.resolve(TARGET.resolve("app").relativize(from).toString());
                if (Files.isDirectory(from)) Files.createDirectories(to);
                else Files.copy(from, to);
            }
        }
        return dir.toRealPath();
    }

    String run(String... command) throws Exception {
        File out = dir.resolve("out.txt").toFile();
        // Standard error is merged into standard output, and each run overwrites out.txt with that
        // run's output.
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(out).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "Boot did not end");
        exit = p.exitValue();
        return Files.readString(out.toPath());
    }

    /** Runs Boot through AnswerDialogs, which answers every dialog with the given button text. */
    String answering(String answer, String... properties) throws Exception {
        // The properties come before -cp so the child JVM takes them as options such as -D
        // settings. wom.jar is taken from target/app, not from the copy, so Boot still starts
        // after a test deletes the copied jar.
        List<String> command = new ArrayList<>(List.of(JAVA));
        command.addAll(Arrays.asList(properties));
        command.addAll(List.of("-cp", TARGET.resolve("app/lib/wom.jar") + File.pathSeparator + TARGET.resolve("test-classes"), "mcdz.AnswerDialogs", answer));
        return run(command.toArray(new String[0]));
    }

    /**
     * Expects exit code 1 and a dialog titled Fatal whose message puts each line after a CRLF and
     * a two-space indent.
     */
    void assertFatal(String out, String message) {
        assertEquals(1, exit, out);
        assertTrue(out.contains("Dialog Fatal: Fatal error:\r\n  " + message), out);
    }

    @Test
    void unpacksGameOnceAndLaunchesItThroughWom() throws Exception {
        Path app = install();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dir.resolve("lib/minecraft.jar").toFile()))) {
            for (String name : new String[] { "com/mojang/minecraft/Minecraft.class", "assets/terrain.txt", "META-INF/MOJANG_C.SF", "META-INF/MOJANG_C.DSA", "../outside.txt" }) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.endsWith(".class") ? Files.readAllBytes(STAND_IN) : name.getBytes());
            }
        }
        String out = run(JAVA, "-jar", "lib/wom.jar");
        assertEquals(0, exit, out);
        assertTrue(out.contains("started from file:" + app + "/lib/minecraft/"), out);
        for (String made : new String[] { "skins", "lib/auto", "lib/default", "lib/minecraft/assets/terrain.txt" })
            assertTrue(Files.exists(dir.resolve(made)), made);
        // Signature files are not unpacked, and neither is the "../" entry.
        assertFalse(Files.exists(dir.resolve("lib/minecraft/META-INF/MOJANG_C.SF")));
        assertFalse(Files.exists(dir.resolve("lib/minecraft/META-INF/MOJANG_C.DSA")));
        assertFalse(Files.exists(dir.resolve("lib/outside.txt")));

        // A second start prints no "Writing", so the game is unpacked only once.
        out = run(JAVA, "-jar", "lib/wom.jar");
        assertFalse(out.contains("Writing"), out);

        // Once a copy of the class is in lib/auto, it is loaded from there in place of
        // lib/minecraft.
        Path auto = dir.resolve("lib/auto/com/mojang/minecraft/Minecraft.class");
        Files.createDirectories(auto.getParent());
        Files.copy(STAND_IN, auto);
        out = run(JAVA, "-jar", "lib/wom.jar");
        assertEquals(0, exit, out);
        assertTrue(out.contains("started from file:" + app + "/lib/auto/"), out);
    }

    @Test
    void brokenInstallEndsInFatalDialog() throws Exception {
        install();
        Files.delete(dir.resolve("lib/wom.jar"));
        assertFatal(answering("Quit"), "There is a problem with your installation\r\n  The wom.jar does not exist");

        // wom.jar stays deleted, so this run has both faults but still reports the empty native
        // folder.
        Files.delete(dir.resolve("native/linux"));
        assertFatal(answering("Quit"), "There is a problem with your installation\r\n  Native folder is empty");
    }

    @Test
    void missingClientEndsInFatalDialog() throws Exception {
        install();
        // The real game jar is present, so launching reaches the step that loads mcdz.Wom. That
        // step fails once client.example.jar is removed.
        Files.copy(TARGET.resolve("minecraft.jar"), dir.resolve("lib/minecraft.jar"));
        Files.delete(dir.resolve("lib/client.example.jar"));
        assertFatal(answering("Quit"), "Error launching wom client:\r\n  java.lang.ClassNotFoundException: mcdz.Wom");
    }

    @Test
    void quitAtMissingGameEndsAtOnce() throws Exception {
        install();
        // With no minecraft.jar installed, answering Quit exits with 0 and shows no fatal dialog.
        // No skins folder is created either.
        String out = answering("Quit");
        assertEquals(0, exit, out);
        assertTrue(out.contains("Dialog Missing file: You do not have a copy of minecraft.jar installed."), out);
        assertFalse(out.contains("Fatal"), out);
        assertFalse(Files.exists(dir.resolve("skins")));
    }

    @Test
    void downloadFetchesGameFromSettingAndLaunchesIt() throws Exception {
        Path app = install();
        // Port 0 lets the system pick a free port on loopback.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/minecraft.jar", exchange -> {
            // A length of 0 sends the body chunked, with no declared size.
            exchange.sendResponseHeaders(200, 0);
            Files.copy(TARGET.resolve("minecraft.jar"), exchange.getResponseBody());
            exchange.close();
        });
        server.createContext("/short.jar", exchange -> {
            byte[] jar = Files.readAllBytes(TARGET.resolve("minecraft.jar"));
            // The response declares the full length but sends only half the bytes, so the launcher
            // sees the body end early.
            exchange.sendResponseHeaders(200, jar.length);
            exchange.getResponseBody().write(jar, 0, jar.length / 2);
            exchange.close();
        });
        server.start();
        String base = "-Dcom.wom.minecraftUrl=http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // /missing.jar has no handler, so the server answers 404. Java's HTTP client then
            // throws FileNotFoundException.
            assertFatal(answering("Download", base + "/missing.jar"), "Error downloading minecraft.jar: java.io.FileNotFoundException");
            assertFatal(answering("Download", base + "/short.jar"), "Error downloading minecraft.jar: java.io.IOException: Download ended after");
            // Neither failed download leaves a minecraft.jar behind.
            assertFalse(Files.exists(dir.resolve("lib/minecraft.jar")));

            String out = answering("Download", base + "/minecraft.jar");
            assertEquals(0, exit, out);
            assertTrue(out.contains("Dialog Missing file"), out);
            assertTrue(out.contains("started from file:" + app + "/lib/minecraft/"), out);
            // The saved jar is exactly as large as the served one.
            assertEquals(Files.size(TARGET.resolve("minecraft.jar")), Files.size(dir.resolve("lib/minecraft.jar")));
        } finally {
            // A delay of 0 stops the server without waiting for open exchanges to finish.
            server.stop(0);
        }
    }
}
