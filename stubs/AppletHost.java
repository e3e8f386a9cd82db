// Stand-in for the web browser that loads the applet, not part of the program: a frame holds the
// applet, getParameter answers from name=value arguments, then init() and start() run, and
// stop() and destroy() run when the window closes. The page's location, and so the code base, is
// the working folder; without a host argument the applet connects to this machine.

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public final class AppletHost implements AppletStub {

    private final Map<String, String> parameters = new HashMap<>();
    private final URL base;

    AppletHost(String[] args) throws MalformedURLException {
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                parameters.put(arg.substring(0, eq), arg.substring(eq + 1));
            }
        }
        base = new File(".").getAbsoluteFile().toURI().toURL();
    }

    /** Opens the frame, starts the applet in it and returns the applet. */
    static telnet open(String... args) throws Exception {
        telnet applet = new telnet();
        applet.setStub(new AppletHost(args));
        JFrame frame = new JFrame("VT220 terminal");
        SwingUtilities.invokeAndWait(() -> {
            frame.getContentPane().add(applet);
            frame.setSize(900, 600);
            frame.setVisible(true);
        });
        applet.init();
        applet.start();
        SwingUtilities.invokeAndWait(() -> {
            frame.validate();
            applet.requestFocusInWindow();
        });
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                frame.dispose();
                System.exit(0);
            }
        });
        return applet;
    }

    public static void main(String[] args) throws Exception {
        open(args);
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public URL getDocumentBase() {
        return base;
    }

    @Override
    public URL getCodeBase() {
        return base;
    }

    @Override
    public String getParameter(String name) {
        // Names match case-sensitively here, unlike applet parameters, which ignore case.
        return parameters.get(name);
    }

    @Override
    public AppletContext getAppletContext() {
        // Returns null here, unlike a browser, which supplies a context, so calls through it fail.
        return null;
    }

    @Override
    public void appletResize(int width, int height) {
    }
}
