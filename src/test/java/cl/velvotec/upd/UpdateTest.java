/*
 * Runs the three updater main classes JettyUpdate, JettyUpdate2 and JettyUpdate20200122 as
 * separate java processes against local HTTP servers, and checks their output and the files they
 * leave. One class-wide folder holds a single zip and a server process started from
 * stubs/UpdateServer.java that serves it. Each test gets its own working folder, writes
 * version.txt files and sometimes update.properties there, then calls run. Tests that need fixed
 * or broken replies start an in-process HttpServer kept in answering, which stopAnswering shuts
 * down after each test. All spawned server processes stay up until the class ends.
 */
package cl.velvotec.upd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import com.sun.net.httpserver.HttpServer;

/** Los tres programas, cada uno por su main en un proceso java aparte. */
public class UpdateTest {

    /**
     * Its root is the folder the shared server serves, and it also receives the server log files.
     */
    @ClassRule public static TemporaryFolder zips = new TemporaryFolder();
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Caps each test at 120 seconds, including child process runs and retry pauses.
     */
    @Rule public Timeout timeout = Timeout.seconds(120);

    /**
     * Every UpdateServer process started, including the extra one from jettyUpdate2LinkOnly, so
     * stopServers can destroy them all.
     */
    private static final List<Process> servers = new ArrayList<>();
    private static File zip;
    private static String url;
    /**
     * The current test's in-process server, or null if the test has not started one.
     */
    private HttpServer answering;

    @BeforeClass
    public static void startServer() throws Exception {
        // The name sorts after every version the tests write (20200101, 20200201), so the server
        // offers this zip to each of them.
        zip = zips.newFile("20200301.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            zos.putNextEntry(new ZipEntry("sub/a.txt"));
            zos.write("nuevo".getBytes(StandardCharsets.UTF_8));
        }
        url = startServer(zips.getRoot());
    }

    /**
     * Polls the port every 100 ms for up to 300 tries (about 30 s) until a connection succeeds.
     * The returned URL ends with a slash.
     */
    private static String startServer(File folder, String... flags) throws Exception {
        int port = freePort();
        // The source path is relative, so the test JVM must run from the project root.
        List<String> cmd = new ArrayList<>(Arrays.asList(java(), "stubs/UpdateServer.java", "" + port, folder.getPath()));
        cmd.addAll(Arrays.asList(flags));
        // The log file name does not end in .zip, so the server never offers it as an update.
        servers.add(new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(folder, "server-" + port + ".log")).start());
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("localhost", port)) {
                return "http://localhost:" + port + "/";
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IOException("UpdateServer no inicio");
    }

    @AfterClass
    public static void stopServers() {
        servers.forEach(Process::destroy);
    }

    @After
    public void stopAnswering() {
        if (answering != null) answering.stop(0);
    }

    /**
     * Port 0 makes the OS pick an unused port, which is released again so a child server can bind
     * it, or so a URL points at nothing.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Uses the same java binary as the test JVM, so child processes run the same Java.
     */
    private static String java() {
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    }

    /**
     * Runs mainClass in a child JVM with the test classpath and the test's own folder as working
     * directory, so relative paths such as app/ and update.properties resolve there. Stderr is
     * merged into stdout, and all output is read before waitFor, so the child cannot block on a
     * full pipe.
     */
    private String run(String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(java(), "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.getRoot()).redirectErrorStream(true);
        // Puts stubs first on PATH, so a command the program runs by name is looked up there
        // before the system's.
        pb.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        Process p = pb.start();
        String out = IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    private File file(String path) {
        return new File(dir.getRoot(), path);
    }

    private void write(String path, String text) throws IOException {
        FileUtils.writeStringToFile(file(path), text, StandardCharsets.UTF_8);
    }

    /**
     * An empty argument still writes the key, with an empty value.
     */
    private void properties(String apps, String unzip, String serverUrl, String timeout) throws IOException {
        write("update.properties", "apps=" + apps + "\nunzip=" + unzip + "\nURL=" + serverUrl + "\ntimeout=" + timeout + "\n");
    }

    private void assertUnzipped(String out, int updates) throws IOException {
        // split with limit -1 keeps trailing empty parts, so n matches give n+1 pieces; for
        // example, text ending in one Success =true gives 2 pieces and a count of 1.
        assertEquals(out, updates, out.split("Success =true", -1).length - 1);
        assertEquals(out, "nuevo", FileUtils.readFileToString(file("unzip/sub/a.txt"), StandardCharsets.UTF_8));
        // No file ending in Temp.zip may remain anywhere under the working folder, so the program
        // must delete its download after unzipping.
        assertTrue(out, FileUtils.listFiles(dir.getRoot(), null, true).stream().noneMatch(f -> f.getName().endsWith("Temp.zip")));
    }

    /** Servidor que responde el POST con un estado y un cuerpo fijos, y cuenta los POST. */
    private String answering(int status, String body, AtomicInteger posts) throws IOException {
        // Port 0 binds any free port, which is read back for the returned URL.
        answering = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        answering.createContext("/", ex -> {
            posts.incrementAndGet();
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        answering.start();
        return "http://localhost:" + answering.getAddress().getPort() + "/";
    }

    @Test
    public void updateByArguments() throws Exception {
        write("app/version.txt", "20200101");
        write("unzip/sub/a.txt", "viejo");
        // The arguments are the app folder, the unzip folder and the server URL. Version 20200101
        // is older than 20200301, so one update is expected, and sub/a.txt goes from viejo to
        // nuevo.
        String out = run("cl.velvotec.upd.JettyUpdate", "app/", "unzip", url);
        assertUnzipped(out, 1);
    }

    /**
     * Both versions are older than the served zip, so two successes are expected. prefix is what
     * the program prints before each folder: empty for a listed app and ./ for the * scan.
     */
    private void assertBothAppsUpdated(String apps, String prefix) throws Exception {
        write("a/version.txt", "20200101");
        write("b/version.txt", "20200201");
        properties(apps, "unzip", url, "500");
        String out = run("cl.velvotec.upd.JettyUpdate");
        assertTrue(out, out.contains("Iniciando actualizacion de " + prefix + "a") && out.contains("Iniciando actualizacion de " + prefix + "b"));
        assertUnzipped(out, 2);
    }

    @Test
    public void updateListedApps() throws Exception {
        assertBothAppsUpdated("a;b", "");
    }

    @Test
    public void updateEverySubfolder() throws Exception {
        assertBothAppsUpdated("*", "./");
    }

    @Test
    public void emptyKeyFallsBackToArguments() throws Exception {
        write("app/version.txt", "20200101");
        // With the unzip key empty, the test expects the run to unzip into the unzip folder given
        // as an argument.
        properties("app", "", url, "500");
        assertUnzipped(run("cl.velvotec.upd.JettyUpdate", "app/", "unzip", url), 1);
    }

    @Test
    public void folderWithoutVersionAndEmptyTimeout() throws Exception {
        // Folder a has no version.txt. Its error must be printed before b's update starts, and the
        // empty timeout must still let b update once.
        new File(dir.getRoot(), "a").mkdir();
        write("b/version.txt", "20200101");
        properties("a;b", "unzip", url, "");
        String out = run("cl.velvotec.upd.JettyUpdate");
        assertTrue(out, out.indexOf("ERROR: No se encontro descarga!") < out.indexOf("Iniciando actualizacion de b"));
        assertUnzipped(out, 1);
    }

    @Test
    public void badChecksumOrSizeUnzipsNothing() throws Exception {
        String md5 = DigestUtils.md5Hex(Files.readAllBytes(zip.toPath()));
        String link = url + zip.getName();
        // Two bad replies: the first sets the first md5 hex digit to 0, and the second announces
        // one byte more than the zip holds.
        for (String answer : new String[] {link + ";" + "0" + md5.substring(1) + ";" + zip.length(), link + ";" + md5 + ";" + (zip.length() + 1)}) {
            write("app/version.txt", "20200101");
            String out = run("cl.velvotec.upd.JettyUpdate", "app/", "unzip", answering(200, answer, new AtomicInteger()));
            // The zip must be stopped here because the next pass replaces answering, and
            // stopAnswering only stops the last server.
            answering.stop(0);
            assertTrue(out, out.contains("Success =false") && out.contains("Descarga fallo"));
            // A failed check must not even create the unzip folder.
            assertFalse(out, file("unzip").exists());
        }
    }

    @Test
    public void serverUnreachableTriesFourTimes() throws Exception {
        write("app/version.txt", "20200101");
        // Nothing listens on this freed port. With timeout 300, the run must last at least 900 ms,
        // and the 500 server below must get exactly four POSTs.
        properties("app", "unzip", "http://localhost:" + freePort() + "/", "300");
        long start = System.currentTimeMillis();
        String out = run("cl.velvotec.upd.JettyUpdate");
        assertTrue(out, System.currentTimeMillis() - start >= 900 && out.contains("ERROR: No se encontro descarga!"));

        AtomicInteger posts = new AtomicInteger();
        properties("app", "unzip", answering(500, "error", posts), "300");
        out = run("cl.velvotec.upd.JettyUpdate");
        assertEquals(out, 4, posts.get());
        assertTrue(out, out.contains("ERROR: No se encontro descarga!"));
    }

    @Test
    public void jettyUpdate2LinkOnly() throws Exception {
        write("app/version.txt", "20200101");
        // The extra server answers with the link only, so JettyUpdate2 gets no md5 or size. It
        // must report the zip's byte count and remove app/Temp.zip.
        String out = run("cl.velvotec.upd.JettyUpdate2", "app/", "unzip", startServer(zips.getRoot(), "--solo-link"));
        assertTrue(out, out.contains("Se han descargado " + zip.length() + " bytes"));
        assertEquals(out, "nuevo", FileUtils.readFileToString(file("unzip/sub/a.txt"), StandardCharsets.UTF_8));
        assertFalse(out, file("app/Temp.zip").exists());

        byte[] b = Files.readAllBytes(zip.toPath());
        answering = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        answering.createContext("/", ex -> {
            String method = ex.getRequestMethod();
            // A POST gets a link to cortado.zip on this same server. GET and HEAD get the zip with
            // its full Content-Length, but GET writes 10 bytes fewer, so the download falls short
            // of the announced size.
            byte[] body = method.equals("POST") ? ("http://localhost:" + answering.getAddress().getPort() + "/cortado.zip").getBytes(StandardCharsets.UTF_8) : b;
            ex.getResponseHeaders().set("Content-Length", "" + body.length);
            ex.sendResponseHeaders(200, method.equals("HEAD") ? -1 : body.length);
            ex.getResponseBody().write(body, 0, method.equals("GET") ? body.length - 10 : body.length);
            ex.close();
        });
        answering.start();
        // The folder is cleared so the assertion below shows that the short download unzipped
        // nothing.
        FileUtils.deleteDirectory(file("unzip"));
        out = run("cl.velvotec.upd.JettyUpdate2", "app/", "unzip", "http://localhost:" + answering.getAddress().getPort() + "/");
        assertTrue(out, out.contains("Descarga incompleta"));
        assertFalse(out, file("unzip").exists());
    }

    @Test
    public void jettyUpdate20200122() throws Exception {
        write("app/version.txt", "20200101");
        // The third program must update from a link;md5;size reply and also make four POSTs
        // against a server that answers 500.
        assertUnzipped(run("cl.velvotec.upd.JettyUpdate20200122", "app/", "unzip", url), 1);

        AtomicInteger posts = new AtomicInteger();
        String out = run("cl.velvotec.upd.JettyUpdate20200122", "app/", "unzip", answering(500, "error", posts));
        assertEquals(out, 4, posts.get());
    }
}
