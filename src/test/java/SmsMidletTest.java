/*
 * Runs SmsMidlet inside the headless emulator under JUnit, pressing its commands as soft keys
 * would and reading back the forms, alerts and ticker it shows. Before each test the emulator home
 * is wiped and the HTTP proxy port is pointed at a port nobody listens on. Tests that need the
 * network launch stubs/StubServer.java as a child JVM, copy its output into serverOut and repoint
 * the proxy at it. The MIDlet acts on other threads, so every check that follows a command goes
 * through await, which polls until the condition holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs SmsMidlet in the emulator with no window, against the server from stubs/, as the phone runs it. */
public class SmsMidletTest {
    /**
     * user.home points here, so the emulator's file record stores live under it and freshStore's
     * wipe gives each test an empty store.
     */
    static final File HOME = new File("target/test-home");
    /**
     * Expected ticker when no usable text comes back: with no server running, or when the server's
     * ticker has 501 characters.
     */
    static final String DEFAULT_TICKER = "tips.example : lu\u00f4n c\u00e2\u0323p nh\u00e2\u0323t nh\u01b0\u0303ng thu\u0309 thu\u00e2\u0323t hay , m\u01a1\u0300i ba\u0323n ghe\u0301 th\u0103m tips.example";
    /**
     * Mixes non-ASCII letters with '&', '+', '=' and '%', so the server's "sent to" line only
     * matches if the form body was encoded and decoded intact.
     */
    static final String MESSAGE = "Xin ch\u00e0o b\u1ea1n: 1+1=2 & 50%";

    static {
        // The emulator then starts without opening any AWT window.
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", HOME.getAbsolutePath());
        // Every HTTP request from this JVM goes to a proxy on localhost; only the port changes per
        // test.
        System.setProperty("http.proxyHost", "127.0.0.1");
    }

    /**
     * Set only by startServer; stays null in tests that run without a server, and stopServer skips
     * it then.
     */
    Process server;
    /**
     * A StringBuffer because the pump thread appends to it while the test thread reads it.
     */
    final StringBuffer serverOut = new StringBuffer();

    @Before
    public void freshStore() throws Exception {
        deleteTree(HOME);
        // Nothing listens here unless a test starts the server.
        System.setProperty("http.proxyPort", String.valueOf(freePort()));
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    @Test
    public void startShowsMainFormWithDefaultTicker() throws Exception {
        SmsMidlet midlet = start();
        assertEquals("Tin nh\u0103\u0301n m\u01a1\u0301i", midlet.mainForm.getTitle());
        assertEquals(DEFAULT_TICKER, midlet.mainForm.getTicker().getString());
        assertEquals("S\u00f4\u0301 \u0111i\u00ea\u0323n thoa\u0323i:", midlet.mainForm.get(0).getLabel());
        assertTrue(midlet.mainForm.get(1) instanceof LoadingItem);
        assertEquals("Tin nh\u0103\u0301n:", midlet.mainForm.get(2).getLabel());
        command(midlet.mainForm, "G\u01b0\u0309i");
        command(midlet.mainForm, "Th\u00f4ng tin");
        command(midlet.mainForm, "Tr\u01a1\u0309 v\u00ea\u0300");
        // The phone pauses the app and resumes it, which runs startApp again.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertEquals(5, midlet.mainForm.size());
    }

    @Test
    public void sendPostsLocalNumberAndShowsCountAndNewTicker() throws Exception {
        File ticker = tickerFile("Tin m\u1edbi h\u00f4m nay");
        startServer(ticker);
        SmsMidlet midlet = start();
        // The server logs 0912345678, so the leading +84 is replaced by 0 before posting, and 9 is
        // the server's 10 free messages minus this one.
        send(midlet, "+84912345678");
        awaitServer("sent to 0912345678: " + MESSAGE);
        assertTrue(text(midlet.resultForm).startsWith("Ba\u0323n co\u0300n 9 tin nh\u0103\u0301n mi\u00ea\u0303n phi\u0301"));
        assertEquals("Tin m\u1edbi h\u00f4m nay", midlet.mainForm.getTicker().getString());
    }

    @Test
    public void tooShortNumberShowsAlertAndSendsNothing() throws Exception {
        SmsMidlet midlet = start();
        fill(midlet, "12345", MESSAGE);
        // "12345" fails the number check, so an alert shows, the progress bar never starts and the
        // title stays the same.
        midlet.commandAction(command(midlet.mainForm, "G\u01b0\u0309i"), midlet.mainForm);
        await(() -> midlet.display.getCurrent() instanceof Alert);
        assertEquals("Phone number", midlet.display.getCurrent().getTitle());
        assertFalse(midlet.loadingItem.running);
        assertEquals("Tin nh\u0103\u0301n m\u01a1\u0301i", midlet.mainForm.getTitle());
    }

    @Test
    public void infoShowsCredits() throws Exception {
        SmsMidlet midlet = start();
        midlet.commandAction(command(midlet.mainForm, "Th\u00f4ng tin"), midlet.mainForm);
        await(() -> midlet.display.getCurrent() instanceof Alert);
        Alert alert = (Alert) midlet.display.getCurrent();
        assertEquals("Th\u00f4ng tin", alert.getTitle());
        assertTrue(alert.getString().contains("(c)2012"));
    }

    @Test
    public void backFromResultReturnsToMainFormForTheNextMessage() throws Exception {
        SmsMidlet midlet = sendOnceAndGoBack("ticker");
        assertEquals("G\u01b0\u0309i tin ti\u00ea\u0301p theo", midlet.mainForm.getTitle());
        // Item 4 exists only after a send. A second send then reports 8, the server's 10 less two
        // posts.
        assertEquals(".", ((StringItem) midlet.mainForm.get(4)).getText());
        send(midlet, "+84912345678");
        assertTrue(text(midlet.resultForm).startsWith("Ba\u0323n co\u0300n 8 tin"));
    }

    @Test
    public void exitSavesFieldsAndNextStartShowsThemAndLastTicker() throws Exception {
        SmsMidlet midlet = sendOnceAndGoBack("Tin cu\u1ed1i");
        fill(midlet, "0987654321", "Ch\u01b0a g\u1eedi");
        midlet.commandAction(command(midlet.mainForm, "Tr\u01a1\u0309 v\u00ea\u0300"), midlet.mainForm);
        // Waits until the emulator no longer holds this MIDlet, so the next start builds a new
        // instance that reads the saved fields.
        await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        SmsMidlet again = start();
        assertEquals("0987654321", ((TextField) again.mainForm.get(0)).getString());
        assertEquals("Ch\u01b0a g\u1eedi", ((TextField) again.mainForm.get(2)).getString());
        assertEquals("Tin cu\u1ed1i", again.mainForm.getTicker().getString());
    }

    @Test
    public void failedSendPostsNothingAndStopsProgressBar() throws Exception {
        SmsMidlet midlet = sendOnceAndGoBack("ticker");
        server.destroy();
        // waitFor makes sure the port is closed before the send, so the post fails.
        server.waitFor();
        send(midlet, "+84912345678");
        assertNull(midlet.resultForm);
        assertEquals(midlet.mainForm, midlet.display.getCurrent());
        assertEquals("Kh\u00f4ng g\u01b0\u0309i \u0111\u01b0\u01a1\u0323c tin nh\u0103\u0301n", ((StringItem) midlet.mainForm.get(4)).getText());
        // Splitting on "sent to" yields one more piece than there are matches, so this checks that
        // only the first send reached the server.
        assertEquals(1, serverOut.toString().split("sent to").length - 1);
    }

    @Test
    public void otherNumbersGoUnchangedAndLongTickerGivesDefault() throws Exception {
        StringBuilder longTicker = new StringBuilder();
        for (int i = 0; i < 501; i++) {
            longTicker.append('x');
        }
        startServer(tickerFile(longTicker.toString()));
        SmsMidlet midlet = start();
        // A number without +84 reaches the server unchanged.
        send(midlet, "0912345678");
        awaitServer("sent to 0912345678: " + MESSAGE);
        assertEquals(DEFAULT_TICKER, midlet.mainForm.getTicker().getString());
    }

    // Starts the MIDlet as the phone does and waits for its main form.
    static SmsMidlet start() throws Exception {
        // With the system class loader the MIDlet's class matches the test's SmsMidlet, which the
        // cast on the next line needs.
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "SmsMidlet"});
        SmsMidlet midlet = (SmsMidlet) MIDletBridge.getCurrentMIDlet();
        await(() -> midlet.display.getCurrent() == midlet.mainForm);
        return midlet;
    }

    static void fill(SmsMidlet midlet, String phone, String message) {
        ((TextField) midlet.mainForm.get(0)).setString(phone);
        ((TextField) midlet.mainForm.get(2)).setString(message);
    }

    // Presses Gui with the fields filled and waits for the send thread to stop the progress bar.
    static void send(SmsMidlet midlet, String phone) throws Exception {
        fill(midlet, phone, MESSAGE);
        midlet.commandAction(command(midlet.mainForm, "G\u01b0\u0309i"), midlet.mainForm);
        // Checked right after commandAction returns, so the progress bar must be started before
        // the send thread runs.
        assertTrue(midlet.loadingItem.running);
        await(() -> !midlet.loadingItem.running);
    }

    // Starts the server and the MIDlet, sends one message and goes back to the main form.
    SmsMidlet sendOnceAndGoBack(String ticker) throws Exception {
        startServer(tickerFile(ticker));
        SmsMidlet midlet = start();
        send(midlet, "+84912345678");
        backFromResult(midlet);
        return midlet;
    }

    static void backFromResult(SmsMidlet midlet) throws Exception {
        midlet.commandAction(command(midlet.resultForm, "Tr\u01a1\u0309 v\u00ea\u0300"), midlet.resultForm);
        await(() -> midlet.display.getCurrent() == midlet.mainForm);
    }

    // The command with this label, as the phone's soft keys find it on the screen.
    static Command command(Displayable displayable, String label) throws Exception {
        // getCommands is not public, so it is reached by reflection; it lists the commands added
        // to the screen.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        for (Object command : (Vector<?>) getCommands.invoke(displayable)) {
            if (((Command) command).getLabel().equals(label)) {
                return (Command) command;
            }
        }
        // A missing label fails the test, which is how startShowsMainFormWithDefaultTicker checks
        // that each command exists.
        throw new AssertionError("no command " + label);
    }

    static String text(Form form) {
        // The result form keeps its message text in item 0.
        return ((StringItem) form.get(0)).getText();
    }

    File tickerFile(String text) throws Exception {
        File file = File.createTempFile("ticker", ".txt");
        // Deleted when this JVM exits; the server reads the file on every ticker request, so it
        // must last the whole test.
        file.deleteOnExit();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    // Starts the server as the README does, on a free port, and points the proxy at it.
    void startServer(File ticker) throws Exception {
        int port = freePort();
        // Uses the same JDK running the tests, which launches the .java file directly from source.
        String java = System.getProperty("java.home") + "/bin/java";
        server = new ProcessBuilder(java, "stubs/StubServer.java", String.valueOf(port), ticker.getPath())
                .redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        Thread pump = new Thread(() -> {
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    serverOut.append(line).append('\n');
                }
            } catch (Exception e) {
                // The server was stopped.
            }
        });
        // A daemon thread, so a reader still blocked when the process is killed does not keep the
        // JVM alive.
        pump.setDaemon(true);
        pump.start();
        // The proxy port is switched only after the server reports it is listening, so no request
        // reaches an unbound port.
        awaitServer("listening");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    void awaitServer(String line) throws Exception {
        await(() -> serverOut.toString().contains(line));
    }

    static int freePort() throws Exception {
        // Port 0 makes the OS choose a free port; the socket closes on return so the server or the
        // proxy setting can use that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void await(BooleanSupplier condition) throws Exception {
        // Fails after 20 seconds and polls every 50 ms; the condition is checked once before any
        // sleep, so a state already reached returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    static void deleteTree(File file) {
        // Null when the file is not a directory or does not exist, so files and a missing HOME
        // both skip straight to delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // Runs after the children are removed, because a directory can only be deleted once it is
        // empty.
        file.delete();
    }
}
