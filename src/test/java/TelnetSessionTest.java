/*
 * Drives telnet sessions against a TestSupport.Peer on loopback. The peer sends raw telnet
 * commands and text, and the test checks the bytes the applet sends back, the screen, the status
 * labels and the echo state. Other tests cover Alt-key copy and paste, scripts that answer host
 * prompts, the demo countdown, keep-alive failure, refused and aborted connects, and an invalid
 * licence. Typing goes through the applet's KeyHandler on the event thread, and every wait is a
 * 20-second poll from TestSupport.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Telnet sessions against a host on loopback: negotiation, typing, scripts and the session timer. */
public class TelnetSessionTest {

    /**
     * The telnet command codes IAC, SB, SE, WILL, WONT and DO, and the option codes ECHO, SGA and
     * TTYPE, as the telnet standard numbers them.
     */
    private static final byte IAC = (byte) 255, SB = (byte) 250, SE = (byte) 240, WILL = (byte) 251,
        WONT = (byte) 252, DO = (byte) 253, ECHO = 1, SGA = 3, TTYPE = 24;

    /**
     * Every character is delivered as a KEY_TYPED event inside one invokeAndWait, so all of them
     * have been handled, in order, before this returns.
     */
    private static void type(telnet applet, String text) throws Exception {
        KeyHandler keys = TestSupport.keys(applet);
        SwingUtilities.invokeAndWait(() -> {
            for (char c : text.toCharArray()) {
                keys.keyTyped(new KeyEvent(applet, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
            }
        });
    }

    private static String label(telnet applet, int index) {
        return ((JLabel) applet.statusPanel.getLabel(index)).getText();
    }

    @Test
    public void negotiatesOptionsAndRunsTheSession() throws Exception {
        try (TestSupport.Peer peer = new TestSupport.Peer()) {
            telnet applet = TestSupport.connect(peer, "negotiate=true", "termtype=vt220-test", "debug=true");
            try {
                // The peer asks for the terminal type, offers to echo, then requests the type with
                // a subnegotiation. In that subnegotiation the byte 1, written with the ECHO
                // constant, is the SEND code.
                peer.send(IAC, DO, TTYPE, IAC, WILL, ECHO, IAC, SB, TTYPE, ECHO, IAC, SE);
                peer.send("hello\r\n");
                peer.waitForReceived(new String(new byte[] { IAC, WILL, TTYPE }, StandardCharsets.ISO_8859_1));
                peer.waitForReceived(new String(new byte[] { IAC, DO, ECHO }, StandardCharsets.ISO_8859_1));
                // The expected reply is IAC SB TTYPE, the IS code 0, the termtype parameter, then
                // IAC SE.
                peer.waitForReceived("\377\372\030\000vt220-test\377\360");
                TestSupport.waitFor("the host's text", () -> TestSupport.screenText(applet).contains("\nhello\n"));
                // With debug=true the applet writes each host command it receives onto the screen.
                assertTrue(TestSupport.screenText(applet).contains("HOST: IAC WILL TN_ECHO"));
                // The host has taken over echoing, so local echo is off.
                assertFalse(applet.terminal.getLocalEcho());
                assertEquals("online", label(applet, 0));
                // Status label 1 shows the cursor as row,column.
                assertEquals(applet.terminal.row + "," + applet.terminal.column, label(applet, 1));

                peer.send(IAC, WONT, ECHO);
                // WONT ECHO from the host turns local echo back on.
                TestSupport.waitFor("local echo", () -> applet.terminal.getLocalEcho());
                type(applet, "ok\u00ff\n");
                // The 0xFF character goes out doubled as IAC IAC, and the typed newline goes out
                // as a carriage return.
                peer.waitForReceived("ok\377\377\r");
                assertTrue(TestSupport.screenText(applet).contains("ok\u00ff"));
                // With debug on, a trace file in the working directory records the host's text.
                String trace = new String(Files.readAllBytes(Paths.get("tracetelnet.txt")), StandardCharsets.ISO_8859_1);
                assertTrue(trace.contains("hello"));

                // IAC IAC is one 0xFF byte of text, and a command split over two reads still counts
                peer.send((byte) 'a', IAC, IAC, (byte) 'b');
                TestSupport.waitFor("the 0xFF byte", () -> TestSupport.screenText(applet).contains("a\u00ffb"));
                // A command split across two writes 300 ms apart: the client must still join IAC
                // WILL and SGA, and answer with DO SGA.
                peer.send(IAC, WILL);
                Thread.sleep(300);
                peer.send(SGA);
                peer.waitForReceived(new String(new byte[] { IAC, DO, SGA }, StandardCharsets.ISO_8859_1));

                applet.actionPerformed(new ActionEvent(applet, 0, "Toolbar:disconnect"));
                // the worker's last pass may mark the session online for a moment before it ends
                TestSupport.waitFor("offline", () -> {
                    // Each poll refreshes the display, so the status label catches up after the
                    // worker's last online pass.
                    applet.refreshDisplay();
                    return !applet.connected && "offline".equals(label(applet, 0));
                });
            } finally {
                TestSupport.close(applet);
            }
        }
    }

    /**
     * Sends both the press and the typed event with Alt held, as a real keyboard would. This lets
     * the test check that the typed letter is not sent on.
     */
    private static void altKey(KeyHandler keys, telnet applet, int code, char letter) {
        keys.keyPressed(new KeyEvent(applet, KeyEvent.KEY_PRESSED, 0, KeyEvent.ALT_DOWN_MASK, code, letter));
        keys.keyTyped(new KeyEvent(applet, KeyEvent.KEY_TYPED, 0, KeyEvent.ALT_DOWN_MASK, KeyEvent.VK_UNDEFINED, letter));
    }

    @Test
    public void altKeysSelectCopyAndPasteWithoutSendingTheirLetters() throws Exception {
        try (TestSupport.Peer peer = new TestSupport.Peer()) {
            telnet applet = TestSupport.connect(peer, "menu_bar=false");
            try {
                peer.send("xyz 123\r\n");
                TestSupport.waitFor("the host's text", () -> TestSupport.screenText(applet).contains("xyz 123"));
                KeyHandler keys = TestSupport.keys(applet);
                // Alt+A selects the whole screen.
                SwingUtilities.invokeAndWait(() -> altKey(keys, applet, KeyEvent.VK_A, 'a'));
                assertTrue(applet.hasSelection);
                SwingUtilities.invokeAndWait(() -> altKey(keys, applet, KeyEvent.VK_C, 'c'));
                // Alt+C puts the selection on the system clipboard, and the screen text starts
                // with the host's line.
                String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
                assertTrue(copied.startsWith("xyz 123"));
                SwingUtilities.invokeAndWait(() -> altKey(keys, applet, KeyEvent.VK_V, 'v'));
                // All of the copied text except its last character is expected to reach the host
                // when pasted.
                String pasted = copied.substring(0, copied.length() - 1);
                peer.waitForReceived(pasted);
                Thread.sleep(300);
                // Keep-alive IAC NOP pairs are removed first. An exact match then shows that none
                // of the letters a, c or v were sent.
                assertEquals(pasted, peer.received().replace("\377\361", ""));
            } finally {
                TestSupport.close(applet);
            }
        }
    }

    @Test
    public void scriptAnswersItsTriggerOncePerConnect() throws Exception {
        try (TestSupport.Peer peer = new TestSupport.Peer()) {
            // Each script parameter has the form trigger=answer. The second script has an empty
            // answer.
            telnet applet = TestSupport.connect(peer, "script1=login:=vtuser", "script2=Password:=");
            try {
                peer.send("login: ");
                // The answer goes out followed by a carriage return.
                peer.waitForReceived("vtuser\r");
                peer.send("Password: login: ");
                Thread.sleep(500);
                // Neither the repeated "login:" nor the empty "Password:" answer adds any bytes
                // within 500 ms.
                assertEquals("vtuser\r", peer.received());
            } finally {
                TestSupport.close(applet);
            }
        }
    }

    @Test
    public void demoCountdownClosesTheSession() throws Exception {
        try (TestSupport.Peer peer = new TestSupport.Peer()) {
            telnet applet = TestSupport.open("host=127.0.0.1", "port=" + peer.port(), "nodialog=true");
            try {
                // The limit is set to 3 seconds before connecting, so the countdown ends within
                // the test's 20-second wait.
                applet.demoSeconds = 3;
                applet.actionPerformed(new ActionEvent(applet, 0, "Toolbar:connect"));
                peer.accept();
                TestSupport.waitFor("online", () -> applet.connected);
                TestSupport.waitFor("the countdown", () -> applet.statusText.getText().contains("Session will close after"));
                boolean phase = applet.blinkPhase;
                // The blink phase must toggle while the countdown runs.
                TestSupport.waitFor("the blink phase to change", () -> applet.blinkPhase != phase);
                TestSupport.waitFor("the session to close", () -> !applet.connected);
                assertTrue(applet.demoCountdown <= 0);
            } finally {
                TestSupport.close(applet);
            }
        }
    }

    @Test
    public void keepAliveNopsFindTheClosedConnection() throws Exception {
        try (TestSupport.Peer peer = new TestSupport.Peer()) {
            telnet applet = TestSupport.connect(peer);
            try {
                // Keep-alive is on by default, so the first IAC NOP shows the timer is running
                // before the peer goes away.
                peer.waitForReceived("\377\361");
                // Once the peer is closed, the applet detects the dead connection and warns.
                peer.close();
                assertEquals("Connection has been closed", TestSupport.takeWarning().trim());
                assertFalse(applet.connected);
            } finally {
                TestSupport.close(applet);
            }
        }
    }

    @Test
    public void refusedOrAbortedConnectWarnsOfTheFailure() throws Exception {
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket straight away leaves it
        // refusing connections.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = closed.getLocalPort();
        }
        telnet refused = TestSupport.open("host=127.0.0.1", "port=" + closedPort, "autoconnect=true");
        try {
            assertEquals("Failed to connect: 127.0.0.1:" + closedPort, TestSupport.takeWarning().trim());
        } finally {
            TestSupport.close(refused);
        }

        // a host whose accept queue is full: the next connect hangs until it is given up
        try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            List<SocketChannel> queued = new ArrayList<>();
            // With a backlog of 1 and nothing accepting, four pending non-blocking connects fill
            // the queue.
            for (int n = 0; n < 4; n++) {
                SocketChannel channel = SocketChannel.open();
                channel.configureBlocking(false);
                channel.connect(busy.getLocalSocketAddress());
                queued.add(channel);
            }
            telnet applet = TestSupport.open("host=127.0.0.1", "port=" + busy.getLocalPort(), "autoconnect=true");
            try {
                // At least two progress marks must appear, which shows the connect is still
                // hanging.
                TestSupport.waitFor("the connect progress", () -> applet.statusText.getText().startsWith("Connecting (press ESC to abort)  ++"));
                KeyHandler keys = TestSupport.keys(applet);
                // Escape aborts the hanging connect, and the result reads the same as a refusal.
                keys.keyPressed(new KeyEvent(applet, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, (char) 27));
                assertEquals("Failed to connect: 127.0.0.1:" + busy.getLocalPort(), TestSupport.takeWarning().trim());
                assertFalse(applet.connected);
            } finally {
                TestSupport.close(applet);
                for (SocketChannel channel : queued) {
                    channel.close();
                }
            }
        }
    }

    @Test
    public void invalidLicenceKeyBlocksConnect() throws Exception {
        try (TestSupport.Peer peer = new TestSupport.Peer()) {
            telnet applet = TestSupport.open("host=127.0.0.1", "port=" + peer.port(), "nodialog=true", "license_key=Z1");
            try {
                // Queued on the event thread, because the invalid-key warning blocks the call that
                // shows it.
                SwingUtilities.invokeLater(() -> applet.actionPerformed(new ActionEvent(applet, 0, "Toolbar:connect")));
                assertEquals("License name/key pair is not valid!", TestSupport.takeWarning().trim());
                // A 500 ms accept timeout proves that no connection attempt reached the peer.
                peer.server.setSoTimeout(500);
                try {
                    peer.server.accept();
                    throw new AssertionError("connected despite the invalid key");
                } catch (java.net.SocketTimeoutException expected) {
                    assertFalse(applet.connected);
                }
            } finally {
                TestSupport.close(applet);
            }
        }
    }
}
