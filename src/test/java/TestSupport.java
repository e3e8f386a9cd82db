/*
 * Helpers shared by the applet tests. They start the applet through AppletHost and poll for
 * conditions and dialogs with a 20-second limit. They also read the screen buffer as text and walk
 * Swing component trees to find labels, buttons and fields. Peer stands in for a telnet host on a
 * loopback socket. A background reader collects every byte the applet sends, while send writes
 * bytes back; accept must run before send, received or waitForReceived can see any traffic.
 */
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/** Opens the applet in the host stand-in, waits for it, and plays a telnet peer on loopback. */
final class TestSupport {

    private TestSupport() {
    }

    static telnet open(String... args) throws Exception {
        return AppletHost.open(args);
    }

    /** Opens the applet connected to the peer and waits until the session is online. */
    static telnet connect(Peer peer, String... args) throws Exception {
        // The host, port and autoconnect parameters come first, followed by the caller's
        // parameters.
        String[] all = new String[args.length + 3];
        all[0] = "host=127.0.0.1";
        all[1] = "port=" + peer.port();
        all[2] = "autoconnect=true";
        System.arraycopy(args, 0, all, 3, args.length);
        telnet applet = open(all);
        // Blocks until the applet's autoconnect reaches the peer, so open must come first.
        peer.accept();
        waitFor("online", () -> applet.connected);
        return applet;
    }

    static KeyHandler keys(telnet applet) {
        // Takes the first key listener on the applet and casts it; a listener of another type
        // throws ClassCastException.
        return (KeyHandler) applet.getKeyListeners()[0];
    }

    static void close(telnet applet) throws Exception {
        // Stops the applet, then disposes its host window on the event thread.
        applet.stop();
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(applet).dispose());
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the deadline, so one that is already true returns at
        // once. Otherwise it is polled every 20 ms, and fail throws an AssertionError once 20 s
        // have passed.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The rows in view, one line each, trailing blanks cut. */
    static String screenText(telnet applet) {
        StringBuilder text = new StringBuilder();
        // Screen rows are numbered from 1 to ScreenBuffer.ROWS, inclusive.
        for (int row = 1; row <= ScreenBuffer.ROWS; row++) {
            text.append(rowText(applet, row)).append('\n');
        }
        return text.toString();
    }

    static String rowText(telnet applet, int row) {
        short[] line = applet.screen.getRow(row);
        StringBuilder text = new StringBuilder();
        for (int col = 1; col <= applet.screen.columns; col++) {
            // Only the low 8 bits of each short cell are turned into a character.
            text.append((char) (line[col] & 0xff));
        }
        return text.toString().replaceAll(" +$", "");
    }

    /** Waits for a showing dialog of the given type. */
    static <T extends JDialog> T dialog(Class<T> type) throws InterruptedException {
        // A one-element array lets the lambda hand the window back out.
        Window[] found = new Window[1];
        waitFor(type.getName(), () -> {
            for (Window w : Window.getWindows()) {
                // The first showing window of the requested type wins, so an older dialog of the
                // same type still on screen would be returned instead.
                if (type.isInstance(w) && w.isShowing()) {
                    found[0] = w;
                    return true;
                }
            }
            return false;
        });
        return type.cast(found[0]);
    }

    /** Closes the warning that is showing and returns its text. */
    static String takeWarning() throws Exception {
        // Waits up to 20 s for a showing MessageDialog, reads its labels and then disposes it.
        MessageDialog warning = dialog(MessageDialog.class);
        String text = labels(warning.getContentPane());
        SwingUtilities.invokeAndWait(warning::dispose);
        return text;
    }

    static String labels(Container container) {
        StringBuilder text = new StringBuilder();
        for (Component c : container.getComponents()) {
            // Labels are collected depth first, each followed by a newline. A JLabel is matched
            // before the Container branch, so its own children are never visited.
            if (c instanceof JLabel) {
                text.append(((JLabel) c).getText()).append('\n');
            } else if (c instanceof Container) {
                text.append(labels((Container) c));
            }
        }
        return text.toString();
    }

    static void click(Container container, String buttonText) throws Exception {
        AbstractButton button = find(container, buttonText);
        // When no button matches, find returns null and this method reference throws
        // NullPointerException.
        SwingUtilities.invokeAndWait(button::doClick);
    }

    static AbstractButton find(Container container, String text) {
        // Depth-first search that returns the first button whose text matches exactly.
        for (Component c : container.getComponents()) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                return (AbstractButton) c;
            }
            if (c instanceof Container) {
                AbstractButton inner = find((Container) c, text);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    static <T extends Component> T component(Container container, Class<T> type) {
        // Depth-first search that returns the first component of the type. In a dialog with
        // several lists or combo boxes, only the earliest one in the tree is reachable.
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T inner = component((Container) c, type);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /** A telnet host on loopback: it takes one connection, records what it gets and sends bytes. */
    static final class Peer implements AutoCloseable {
        final ServerSocket server;
        private Socket socket;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();

        Peer() throws IOException {
            // Port 0 takes any free port. The backlog of 1 and the loopback address keep the peer
            // local and let one client connect before accept runs.
            server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        }

        String port() {
            return String.valueOf(server.getLocalPort());
        }

        void accept() throws IOException {
            socket = server.accept();
            InputStream in = socket.getInputStream();
            // The reader thread appends whatever arrives until the read returns -1 or fails. It
            // holds the buffer lock during each write so received() never sees a half-copied
            // chunk.
            Thread reader = new Thread(() -> {
                byte[] buffer = new byte[1024];
                try {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        synchronized (received) {
                            received.write(buffer, 0, n);
                        }
                    }
                } catch (IOException e) {
                    // the peer was closed
                }
            });
            // It is a daemon thread, so a connection that stays open cannot keep the JVM alive.
            reader.setDaemon(true);
            reader.start();
        }

        void send(String text) throws IOException {
            send(text.getBytes(StandardCharsets.ISO_8859_1));
        }

        void send(byte... bytes) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write(bytes);
            out.flush();
        }

        /** What the client has sent so far, one char per byte. */
        String received() {
            synchronized (received) {
                // ISO-8859-1 maps each byte to one character, so telnet byte 255 shows up as \377
                // in expected strings.
                return new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
            }
        }

        void waitForReceived(String expected) throws InterruptedException {
            // The search covers everything received so far, not only new bytes. ESC is spelled out
            // so a timeout message stays readable.
            waitFor("the client to send " + expected.replace("\033", "ESC"), () -> received().contains(expected));
        }

        @Override
        public void close() throws IOException {
            // The socket is null when accept never ran.
            if (socket != null) {
                socket.close();
            }
            server.close();
        }
    }
}
