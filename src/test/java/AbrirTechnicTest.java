/*
 * Tests AbrirTechnic's folder preparation, its sha helper, the --preparar command-line mode and
 * the cancel path of its opening dialog. A class-wide setup sends every https URL opened in this
 * JVM to a loopback HTTP server that answers any path with the same bytes and counts each request
 * in a shared counter. Tests compare that counter before and after a call to tell whether a
 * download happened. The refused helper runs prepare and checks the start of the IOException
 * message.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AbrirTechnicTest {
    /**
     * JUnit gives each test a fresh temporary root and deletes it afterwards, so tests never see
     * each other's folders.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Shared by all tests, which run in no fixed order, so tests compare its value before and
     * after a call rather than an absolute count.
     */
    static final AtomicInteger downloads = new AtomicInteger();

    // Sends every https download to a loopback server whose bytes are not the official launcher.
    @BeforeClass public static void server() throws IOException {
        // Port 0 lets the system pick a free port, which is read back once the server has started.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            downloads.incrementAndGet();
            byte[] b = "outro jar".getBytes("UTF-8");
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        int port = s.getAddress().getPort();
        // The JVM accepts this factory only once, so it is installed once per class. Returning
        // null for other protocols keeps their default handlers. For https, host and port are
        // replaced while getFile keeps the path and query.
        URL.setURLStreamHandlerFactory(p -> !p.equals("https") ? null : new URLStreamHandler() {
            protected URLConnection openConnection(URL u) throws IOException {
                return new URL("http", "127.0.0.1", port, u.getFile()).openConnection();
            }
        });
    }

    /**
     * Passes only if prepare throws an IOException whose message starts with msg. A normal return
     * fails with the folder in the message, and other exception types propagate and fail the test.
     */
    static void refused(Path dir, String msg) throws Exception {
        try {
            AbrirTechnic.prepare(dir);
            fail("aceitou " + dir);
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(msg));
        }
    }

    static String read(InputStream in) {
        // The \A delimiter makes the whole stream one token, and an empty stream has no token, so
        // "" is returned.
        Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * The folder does not exist yet. The listing must hold only the marker and the technic folder,
     * so the downloaded jar must not remain after the refusal.
     */
    @Test public void prepareClaimsFolderThenRefusesOtherDownload() throws Exception {
        Path dir = tmp.getRoot().toPath().resolve("novo");
        int before = downloads.get();
        refused(dir, "O download do site do Technic divergiu. Interrompido.");
        assertEquals(before + 1, downloads.get());
        assertEquals(AbrirTechnic.MARK, new String(Files.readAllBytes(dir.resolve(".perfil-serrania")), "US-ASCII"));
        assertEquals("{\"directory\":\"portable\"}\n",
                new String(Files.readAllBytes(dir.resolve("technic/settings.json")), "UTF-8"));
        String[] left = dir.toFile().list();
        Arrays.sort(left);
        assertArrayEquals(new String[] {".perfil-serrania", "technic"}, left);
    }

    /**
     * Three refusals: a folder holding just a hidden file, a marker with other content, and a
     * symbolic link to a folder.
     */
    @Test public void prepareRefusesFoldersItDoesNotOwn() throws Exception {
        Path used = tmp.newFolder("usada").toPath();
        Files.createFile(used.resolve(".oculto"));
        refused(used, "Escolha uma pasta vazia para o novo Technic.");
        Path other = tmp.newFolder("outra").toPath();
        Files.write(other.resolve(".perfil-serrania"), "outro-perfil".getBytes("US-ASCII"));
        refused(other, "A pasta já pertence a outra instalação.");
        Path link = tmp.getRoot().toPath().resolve("atalho");
        Files.createSymbolicLink(link, tmp.newFolder("alvo").toPath());
        refused(link, "Escolha uma pasta própria da instalação.");
    }

    /**
     * The marker here is correct, so refusals come from the settings file and then from the jar
     * already in the folder.
     */
    @Test public void prepareChecksSettingsAndJarOfClaimedFolder() throws Exception {
        Path dir = tmp.newFolder("minha").toPath();
        Files.write(dir.resolve(".perfil-serrania"), AbrirTechnic.MARK.getBytes("US-ASCII"));
        Path settings = Files.createDirectory(dir.resolve("technic")).resolve("settings.json");
        Files.write(settings, "{\"directory\":\"/outra\"}".getBytes("UTF-8"));
        refused(dir, "O perfil foi direcionado para outra pasta.");
        // Multi-line JSON passes, so the changed jar is what stops it, before any download.
        Files.write(settings, "{\n  \"directory\" : \"portable\"\n}\n".getBytes("UTF-8"));
        Files.write(dir.resolve("TechnicLauncher-1183.jar"), "mudado".getBytes("UTF-8"));
        int before = downloads.get();
        refused(dir, "O launcher na pasta mudou.");
        // An unchanged count shows the jar was rejected without any download.
        assertEquals(before, downloads.get());
    }

    @Test public void shaIsLowercaseHex() throws Exception {
        Path f = tmp.newFile().toPath();
        Files.write(f, "abc".getBytes("US-ASCII"));
        // The expected value is the standard SHA-256 test vector for "abc", written in lowercase
        // hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", AbrirTechnic.sha(f));
    }

    @Test public void prepareModeSendsErrorToStderr() throws Exception {
        Path dir = tmp.newFolder("cheia").toPath();
        Files.createFile(dir.resolve("arquivo"));
        // Starts a separate JVM with this classpath, so the exit status and both output streams
        // can be checked.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "AbrirTechnic", "--preparar", dir.toString()).start();
        assertEquals("Escolha uma pasta vazia para o novo Technic.", read(p.getErrorStream()).trim());
        assertEquals("", read(p.getInputStream()));
        assertEquals(1, p.waitFor());
    }

    @Test public void dialogCancelWritesNothing() throws Exception {
        Path home = tmp.newFolder("home").toPath();
        String old = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        // main runs on its own thread because it blocks while the modal dialog is open. user.home
        // is redirected first, so the default folder is built under the temporary root.
        Thread main = new Thread(() -> AbrirTechnic.main(new String[0]));
        try {
            main.start();
            JOptionPane pane = null;
            // Polls up to 200 times at 50 ms, about 10 seconds, for a showing dialog with this
            // title. Its content pane's first child is taken as the option pane.
            for (int i = 0; i < 200 && pane == null; i++) {
                Thread.sleep(50);
                for (Window w : Window.getWindows())
                    if (w.isShowing() && w instanceof JDialog && "ATM10SKY no Technic".equals(((JDialog) w).getTitle()))
                        pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
            }
            assertNotNull("sem diálogo", pane);
            assertEquals(JOptionPane.OK_CANCEL_OPTION, pane.getOptionType());
            String folder = home.resolve("Serrania").resolve("Technic-ATM10SKY-Dezembro-2026").toString();
            assertTrue(pane.getMessage().toString(), pane.getMessage().toString().contains(folder + "."));
            JOptionPane cancel = pane;
            // Setting the value on the Swing event thread closes the dialog as a Cancel click
            // would.
            SwingUtilities.invokeAndWait(() -> cancel.setValue(JOptionPane.CANCEL_OPTION));
            main.join(10000);
            assertFalse(main.isAlive());
            // The JDK's own font cache (.java) may appear in home; the program writes nothing there.
            assertFalse(Files.exists(home.resolve("Serrania")));
        } finally {
            // Restores user.home even when an assertion fails, so later tests see the real value.
            System.setProperty("user.home", old);
        }
    }
}
