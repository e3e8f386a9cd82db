/*
 * Works the applet window the way its menus and keys do. Menu commands are fired on the display
 * area through invokeLater, and each resulting dialog is then found, filled in and clicked through
 * TestSupport. The tests cover the connect, help, about, font, colour and scroll-bar actions,
 * printing of the screen rows and the key map. Results are checked either on the applet's fields
 * or on bytes a loopback peer receives. Each test closes the applet in a finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.Test;

/** The dialogs, panels and resources of the applet window, used as the menus and keys use them. */
public class WindowTest {

    private static void menu(telnet applet, String command) {
        // Queued rather than run directly, since many menu commands open modal dialogs that would
        // block the caller until they close.
        SwingUtilities.invokeLater(() -> applet.displayArea.actionPerformed(new ActionEvent(applet.displayArea, 0, command)));
    }

    @Test
    public void connectDialogSwapsPortsAndConnectsOnlyOnOk() throws Exception {
        try (TestSupport.Peer peer = new TestSupport.Peer()) {
            // Names under .invalid never resolve, so the OK attempt is certain to fail at name
            // lookup.
            telnet applet = TestSupport.open("host=nowhere.invalid", "port=23");
            try {
                menu(applet, "Connect");
                ConnectDialog cancelled = TestSupport.dialog(ConnectDialog.class);
                TestSupport.click(cancelled, "Cancel");
                assertFalse(cancelled.isConfirmed());
                assertFalse(applet.connecting || applet.connected);

                menu(applet, "Connect");
                ConnectDialog dialog = TestSupport.dialog(ConnectDialog.class);
                // Ticking the SSH box switches the port to 22, and unticking it restores 23.
                SwingUtilities.invokeAndWait(dialog.sshBox::doClick);
                assertEquals("22", dialog.portField.getText());
                SwingUtilities.invokeAndWait(dialog.sshBox::doClick);
                assertEquals("23", dialog.portField.getText());
                // With the port left empty, OK still yields "23".
                SwingUtilities.invokeAndWait(() -> dialog.portField.setText(""));
                TestSupport.click(dialog, "OK");
                assertEquals("23", dialog.getPort());
                assertTrue(TestSupport.takeWarning().contains("DNS name lookup for name : nowhere.invalid has failed"));

                menu(applet, "Connect");
                ConnectDialog typed = TestSupport.dialog(ConnectDialog.class);
                SwingUtilities.invokeAndWait(() -> {
                    // The fields are set on the event thread before OK sends the applet to the
                    // peer.
                    typed.hostField.setText("127.0.0.1");
                    typed.portField.setText(peer.port());
                });
                TestSupport.click(typed, "OK");
                peer.accept();
                TestSupport.waitFor("online", () -> applet.connected);
                // The host typed in the dialog replaces the host parameter.
                assertEquals("127.0.0.1", applet.host);
            } finally {
                TestSupport.close(applet);
            }
        }
    }

    @Test
    public void helpShowsTheUserPageAndFollowsItsLinks() throws Exception {
        telnet applet = TestSupport.open();
        try {
            menu(applet, "Help");
            HelpDialog help = TestSupport.dialog(HelpDialog.class);
            // read under the document's read lock, since the page is still being loaded into it
            String[] page = {""};
            TestSupport.waitFor("the help page", () -> {
                // render runs the read under the document's read lock.
                help.editorPane.getDocument().render(() -> page[0] = help.editorPane.getText());
                return page[0].contains("Copy and paste");
            });
            // "#keys" is resolved against the current page, so the link points to an anchor on the
            // same page.
            java.net.URL link = new java.net.URL(help.editorPane.getPage(), "#keys");
            SwingUtilities.invokeAndWait(() -> new HyperlinkHandler(help).hyperlinkUpdate(
                new HyperlinkEvent(help.editorPane, HyperlinkEvent.EventType.ACTIVATED, link)));
            // Following the link leaves the pane on the keys anchor.
            assertEquals("keys", help.editorPane.getPage().getRef());
            SwingUtilities.invokeAndWait(help::dispose);
        } finally {
            TestSupport.close(applet);
        }
    }

    private static String about(String... args) throws Exception {
        // Opens an applet with the given parameters, shows About, returns the text of every label
        // in the dialog, then closes both.
        telnet applet = TestSupport.open(args);
        try {
            menu(applet, "About");
            AboutDialog about = TestSupport.dialog(AboutDialog.class);
            String text = TestSupport.labels(about.getContentPane());
            TestSupport.click(about, "OK");
            return text;
        } finally {
            TestSupport.close(applet);
        }
    }

    @Test
    public void aboutShowsTheLicenceState() throws Exception {
        // With no licence parameters the dialog shows the demo state. A name paired with key Z1 is
        // reported as not valid.
        assertTrue(about().contains("Demo"));
        assertTrue(about("license=Somebody", "license_key=Z1").contains("not valid"));
    }

    @Test
    public void fontColoursAndScrollBarMenus() throws Exception {
        telnet applet = TestSupport.open();
        try {
            menu(applet, "Font");
            // The first showing JDialog is the font dialog. Its first list holds the font names
            // and its first combo box holds the style.
            JDialog fontDialog = TestSupport.dialog(JDialog.class);
            SwingUtilities.invokeAndWait(() -> {
                TestSupport.component(fontDialog, JList.class).setSelectedValue("Monospaced", false);
                TestSupport.component(fontDialog, JComboBox.class).setSelectedItem("Bold");
            });
            TestSupport.click(fontDialog, "OK");
            // The font change is polled for, because the menu runs through invokeLater.
            TestSupport.waitFor("the new font", () -> "Monospaced".equals(applet.normalFont.getName()));
            assertEquals("Bold", applet.fontStyle);
            assertTrue(applet.normalFont.isBold());

            menu(applet, "Background color");
            JDialog colorDialog = TestSupport.dialog(JDialog.class);
            SwingUtilities.invokeAndWait(() -> TestSupport.component(colorDialog, JColorChooser.class).setColor(new Color(1, 2, 3)));
            TestSupport.click(colorDialog, "OK");
            TestSupport.waitFor("the new colour", () -> new Color(1, 2, 3).equals(applet.bgColor));

            // The same menu item toggles the scroll bar, so the second use brings it back.
            menu(applet, "Scroll bar");
            TestSupport.waitFor("the bar to go", () -> !applet.scrollBar.isDisplayable());
            menu(applet, "Scroll bar");
            TestSupport.waitFor("the bar to come back", () -> applet.scrollBar.isDisplayable());
        } finally {
            TestSupport.close(applet);
        }
    }

    @Test
    public void pagePrinterDrawsTheScreenRows() throws Exception {
        telnet applet = TestSupport.open();
        try {
            // The screen is cleared and eight H's are written on a fresh screen, so only the first
            // row holds text.
            applet.terminal.feed("\033[2JHHHHHHHH");
            applet.printFont = new Font("Monospaced", Font.PLAIN, 10);
            // Eight characters 8 px wide cover x to x + 64. Rows 12 px high put row 1 at y + 2 to
            // y + 12 and row 2 at y + 14 to y + 24.
            applet.printCharWidth = 8;
            applet.printLineHeight = 12;
            BufferedImage page = new BufferedImage(800, 400, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = page.getGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, 800, 400);
            g.setColor(Color.black);
            PageFormat format = new PageFormat();
            PagePrinter printer = new PagePrinter(applet);
            // The whole screen fits on page 0, so page 1 does not exist.
            assertEquals(Printable.PAGE_EXISTS, printer.print(g, format, 0));
            assertEquals(Printable.NO_SUCH_PAGE, printer.print(g, format, 1));
            int x = (int) format.getImageableX();
            int y = (int) format.getImageableY();
            assertTrue(dark(page, x, y + 2, x + 64, y + 12));
            // Row 2 must have no dark pixel at all.
            assertFalse(dark(page, x, y + 14, x + 64, y + 24));
        } finally {
            TestSupport.close(applet);
        }
    }

    private static boolean dark(BufferedImage image, int left, int top, int right, int bottom) {
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                // Checks only the blue channel. On a white page, any value under 128 counts as
                // ink, and the first such pixel ends the search.
                if ((image.getRGB(x, y) & 0xff) < 128) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void keysSendTheKeyMapSequences() throws Exception {
        try (TestSupport.Peer peer = new TestSupport.Peer()) {
            telnet applet = TestSupport.connect(peer);
            try {
                KeyHandler keys = TestSupport.keys(applet);
                // All the events go in one event-thread task, so their sequences reach the peer in
                // this order.
                SwingUtilities.invokeAndWait(() -> {
                    keys.keyPressed(new KeyEvent(applet, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED));
                    keys.keyPressed(new KeyEvent(applet, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED));
                    keys.keyTyped(new KeyEvent(applet, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\b'));
                    keys.keyPressed(new KeyEvent(applet, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED));
                    keys.keyPressed(new KeyEvent(applet, KeyEvent.KEY_PRESSED, 0, KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED));
                    keys.keyPressed(new KeyEvent(applet, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, (char) 127));
                    keys.keyPressed(new KeyEvent(applet, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_PAGE_UP, KeyEvent.CHAR_UNDEFINED));
                });
                // Up gives ESC [A and Left gives ESC [D. The typed backspace is sent as DEL 127.
                // F1 gives ESC O P and Shift+F1 gives ESC [1;2P. Delete gives ESC [3~ and Page Up
                // gives ESC [5~.
                peer.waitForReceived("\033[A\033[D\177\033OP\033[1;2P\033[3~\033[5~");
            } finally {
                TestSupport.close(applet);
            }
        }
    }
}
