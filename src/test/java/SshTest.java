/*
 * Runs the applet's SSH2 client against the local OpenSSH servers, and against a scripted peer
 * that writes raw bytes. The server tests log in, either through the login dialog or through
 * parameters, then wait for the shell prompt and run an arithmetic echo through the session. The
 * peer tests use versionLineAndPacket to build a version line plus one unencrypted packet, then
 * check how the reader answers it. Each test that opens the applet closes it in a finally block,
 * so a failed assertion still disposes the window.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The SSH2 job against the real OpenSSH servers that .ci/run starts on loopback: port 2222 takes
 * keyboard-interactive logins only, port 2223 passwords only, both for the user vtuser; 2223 renews
 * its keys every 3 seconds.
 */
public class SshTest {

    private static final String USER = "vtuser";
    private static final String PASSWORD = "vt220pass";

    /**
     * Shared tail of the server tests. It needs a session that is already logged in, and it polls
     * the screen until the prompt shows.
     */
    private static void signOnAndRunACommand(telnet applet) throws Exception {
        TestSupport.waitFor("the prompt", () -> TestSupport.screenText(applet).contains("~$"));
        // The negotiation line and the sign-on line must appear on consecutive screen rows.
        assertTrue(TestSupport.screenText(applet).contains("SSH negotiation\nSign on\n"));
        // Status label 2 shows the protocol of the live session.
        assertEquals("SSH2", ((JLabel) applet.statusPanel.getLabel(2)).getText());
        // The shell expands $((6*7)) to 42, so "ssh-42" can only come from the shell's output,
        // never from the typed command echoed back. The trailing carriage return acts as Enter.
        byte[] command = "echo ssh-$((6*7))\r".getBytes();
        applet.sshSession.sendChannelData(command, command.length);
        TestSupport.waitFor("the command's output", () -> TestSupport.screenText(applet).contains("\nssh-42\n"));
    }

    /** The peer's version line and one unencrypted packet: its length, padding length and type, then zeros. */
    private static byte[] versionLineAndPacket(int length, int padding, int type) {
        // The version line is 14 bytes long. For length 68 the array is 14 + 4 + 68 = 86 bytes.
        // Bytes 14 to 16 stay zero, byte 17 is 68, byte 18 is the padding length and byte 19 is
        // the type.
        byte[] version = "SSH-2.0-peer\r\n".getBytes();
        byte[] data = Arrays.copyOf(version, version.length + 4 + length);
        // Only the low byte of the 4-byte big-endian length field is set, so length must stay
        // below 256.
        data[version.length + 3] = (byte) length;
        data[version.length + 4] = (byte) padding;
        data[version.length + 5] = (byte) type;
        return data;
    }

    @Test
    public void keyboardInteractiveLoginFromTheDialog() throws Exception {
        telnet applet = TestSupport.open("host=127.0.0.1", "port=2222", "ssh2=true", "nodialog=true");
        try {
            // The action is queued on the event thread rather than called here, so the test thread
            // stays free to find and fill the login dialog that the connect opens.
            SwingUtilities.invokeLater(() -> applet.actionPerformed(new ActionEvent(applet, 0, "Toolbar:connect")));
            SshLoginDialog login = TestSupport.dialog(SshLoginDialog.class);
            // Fields are filled on the event thread. The first text field found is the user name
            // field.
            SwingUtilities.invokeAndWait(() -> {
                TestSupport.component(login.getContentPane(), JTextField.class).setText(USER);
                TestSupport.component(login.getContentPane(), JPasswordField.class).setText(PASSWORD);
            });
            TestSupport.click(login, "OK");
            signOnAndRunACommand(applet);
        } finally {
            TestSupport.close(applet);
        }
    }

    @Test
    public void passwordLoginWhenTheServerRefusesKeyboardInteractive() throws Exception {
        // With autoconnect the user and password come from the parameters, so no dialog takes
        // part.
        telnet applet = TestSupport.open("host=127.0.0.1", "port=2223", "ssh2=true", "autoconnect=true",
            "user_ssh=" + USER, "password_ssh=" + PASSWORD);
        try {
            signOnAndRunACommand(applet);
            // This server renews the keys every 3 seconds; keys typed through two renewals go out
            // whole, and the session goes on under the new keys.
            byte[] key = "echo x\r".getBytes();
            // About 700 sends spread over 7000 ms cover the renewals at roughly 3 and 6 seconds.
            for (long end = System.currentTimeMillis() + 7000; System.currentTimeMillis() < end; Thread.sleep(10)) {
                applet.sshSession.sendChannelData(key, key.length);
            }
            // Arithmetic output after the renewals proves the session still carries data both
            // ways.
            byte[] command = "echo again-$((6*7))\r".getBytes();
            applet.sshSession.sendChannelData(command, command.length);
            TestSupport.waitFor("the output under the new keys", () -> TestSupport.screenText(applet).contains("\nagain-42\n"));
        } finally {
            TestSupport.close(applet);
        }
    }

    @Test
    public void keyExchangeThatCameWithTheVersionLineIsAnswered() throws Exception {
        // The peer stands in for the SSH host, so the test decides exactly which bytes arrive and
        // when.
        try (TestSupport.Peer peer = new TestSupport.Peer()) {
            telnet applet = TestSupport.connect(peer, "ssh2=true", "user_ssh=" + USER, "password_ssh=" + PASSWORD);
            try {
                // the version line and a key exchange init with empty lists, in one write
                peer.send(versionLineAndPacket(68, 5, 20));
                TestSupport.waitFor("the key exchange", () -> TestSupport.screenText(applet).contains("SSH negotiation"));
            } finally {
                TestSupport.close(applet);
            }
        }
    }

    @Test
    public void warningFromTheReaderLeavesTheWindowFreeToPaint() throws Exception {
        try (TestSupport.Peer peer = new TestSupport.Peer()) {
            telnet applet = TestSupport.connect(peer, "ssh2=true", "user_ssh=" + USER, "password_ssh=" + PASSWORD);
            try {
                // The painter runs recalcFontSize on its own thread, while this thread holds the
                // tree lock the way a paint would.
                Thread painter = new Thread(applet::recalcFontSize);
                boolean painted;
                // A paint holds the tree lock and then works out the font size, while the reader,
                // warning that the host closed the channel, needs the tree lock for its dialog.
                synchronized (applet.getTreeLock()) {
                    // Length 12 with padding 0 gives a channel close type byte followed by zeros.
                    // The reader reacts to it by trying to show a warning.
                    peer.send(versionLineAndPacket(12, 0, SshSession.SSHMSG_CHANNEL_CLOSE));
                    // The pause gives the reader time to block on the tree lock held here before
                    // the font sizing starts.
                    Thread.sleep(500);
                    painter.start();
                    // If recalcFontSize needed anything the blocked reader holds, the painter
                    // would still be alive after 5 s and painted would be false.
                    painter.join(5000);
                    painted = !painter.isAlive();
                }
                // The warning can only show once the tree lock is released at the end of the
                // block.
                assertEquals("SSH session has been closed", TestSupport.takeWarning().trim());
                assertTrue("the font size waited for the reader", painted);
            } finally {
                TestSupport.close(applet);
            }
        }
    }

    @Test
    public void arcfourEncryptsOnlyTheGivenRegion() {
        byte[] key = "0123456789abcdef".getBytes();
        // Two instances set up with the same key pair stand in for the two ends of a connection.
        TripleDesCipher sender = new TripleDesCipher();
        TripleDesCipher receiver = new TripleDesCipher();
        sender.setKeys(key, key);
        receiver.setKeys(key, key);
        byte[] data = "header:payload".getBytes();
        // Offset 7 and length 7 cover only "payload", the last 7 of the 14 bytes.
        sender.encrypt(data, 7, 7);
        assertEquals("header:", new String(data, 0, 7));
        receiver.decrypt(data, 7, 7);
        assertEquals("header:payload", new String(data));
    }

    @Test
    public void wrongPasswordEndsTheSession() throws Exception {
        telnet applet = TestSupport.open("host=127.0.0.1", "port=2222", "ssh2=true", "autoconnect=true",
            "user_ssh=" + USER, "password_ssh=wrong");
        try {
            // Any whitespace around the warning text is dropped before the comparison.
            assertEquals("SSH session has been closed\n", TestSupport.takeWarning().trim() + "\n");
            assertTrue(TestSupport.screenText(applet).contains("User name and/or password is not valid"));
            // The disconnect is polled for, since it can land after the warning has been taken.
            TestSupport.waitFor("offline", () -> !applet.connected);
        } finally {
            TestSupport.close(applet);
        }
    }
}
