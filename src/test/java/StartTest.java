/*
 * Checks what init builds with no parameters, namely the menus, layout, status, screen width and
 * defaults. It also checks that a set of applet parameters changes those same fields, and that
 * toolbar function-key commands reach a loopback peer as escape sequences. Each test closes the
 * applet in a finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.JMenuBar;
import javax.swing.JToolBar;

import org.junit.Test;

/** The start job: init runs InitTask in the host stand-in, and the applet parameters take effect. */
public class StartTest {

    @Test
    public void initBuildsTheWindowOffline() throws Exception {
        telnet applet = TestSupport.open();
        try {
            JMenuBar menuBar = applet.getJMenuBar();
            assertNotNull(menuBar);
            // The menu bar must hold exactly these five menus, in this order.
            String[] menus = { "File", "Edit", "View", "Options", "Help" };
            assertEquals(menus.length, menuBar.getMenuCount());
            for (int i = 0; i < menus.length; i++) {
                assertEquals(menus[i], menuBar.getMenu(i).getText());
            }
            // The toolbar sits north, the scroll bar east and the status panel south of the main
            // panel.
            BorderLayout layout = (BorderLayout) applet.mainPanel.getLayout();
            assertTrue(layout.getLayoutComponent(BorderLayout.NORTH) instanceof JToolBar);
            assertEquals(applet.scrollBar, layout.getLayoutComponent(BorderLayout.EAST));
            assertEquals(applet.statusPanel, layout.getLayoutComponent(BorderLayout.SOUTH));
            assertEquals("offline", ((javax.swing.JLabel) applet.statusPanel.getLabel(0)).getText());
            assertEquals(80, applet.screen.columns);
            assertEquals("", TestSupport.screenText(applet).trim());
            // With no parameters, keep-alive and demo mode are both on.
            assertTrue(applet.keepAlive);
            assertTrue(applet.demoMode);

            // on a panel where every font size fits, the size search still ends
            applet.currentSize = new Dimension(6000, 4000);
            Thread sizing = new Thread(applet::recalcFontSize);
            // The thread is a daemon, so a search that never ends cannot keep the test JVM alive
            // after the 10 s join gives up.
            sizing.setDaemon(true);
            sizing.start();
            sizing.join(10000);
            assertFalse(sizing.isAlive());
        } finally {
            TestSupport.close(applet);
        }
    }

    @Test
    public void parametersTakeEffect() throws Exception {
        telnet applet = TestSupport.open("tool_bar=false", "menu_bar=false", "scroll_bar=false", "color_bg=#102030",
            "color_fg=#ff0000", "font=Monospaced", "fontstyle=Bold", "termtype=vt100", "keepalive=false", "local_echo=true");
        try {
            assertNull(applet.getJMenuBar());
            Component north = ((BorderLayout) applet.mainPanel.getLayout()).getLayoutComponent(BorderLayout.NORTH);
            assertNull(north);
            // A scroll bar left out of the window is not displayable.
            assertFalse(applet.scrollBar.isDisplayable());
            // The hex colour #102030 is read as red 0x10, green 0x20 and blue 0x30.
            assertEquals(new Color(0x10, 0x20, 0x30), applet.bgColor);
            assertEquals(Color.red, applet.fgColor);
            assertEquals("Monospaced", applet.normalFont.getName());
            assertTrue(applet.normalFont.isBold());
            assertEquals("vt100", applet.termType);
            assertFalse(applet.keepAlive);
            assertTrue(applet.terminal.getLocalEcho());
        } finally {
            TestSupport.close(applet);
        }
    }

    @Test
    public void toolBarF13SendsTheF13Sequence() throws Exception {
        try (TestSupport.Peer peer = new TestSupport.Peer()) {
            telnet applet = TestSupport.connect(peer);
            try {
                // The commands go straight through actionPerformed on the test thread, because
                // they send keys and open no dialog.
                applet.actionPerformed(new ActionEvent(applet, 0, "Toolbar:f13"));
                applet.actionPerformed(new ActionEvent(applet, 0, "Toolbar:f16"));
                // F13 and F16 must arrive in order, as the VT220 sequences ESC [25~ and ESC [29~.
                peer.waitForReceived("\033[25~\033[29~");
            } finally {
                TestSupport.close(applet);
            }
        }
    }
}
