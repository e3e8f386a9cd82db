/*
 * Modal 800x500 help window that shows the page at the given URL in a read-only JEditorPane inside
 * a scroll pane, with an OK button below it. HyperlinkHandler follows links in the same pane
 * through the package-visible editorPane field. HelpOkListener closes the dialog on OK or Enter,
 * and HelpFocusListener disposes it as soon as it loses focus. The static debugEnabled flag, set
 * to false here, controls those helpers' console output.
 */
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

public final class HelpDialog extends JDialog
{

    private static boolean debugEnabled = false;

    /* ------------------------------------------------------------------------ */
    private URL url = null;
    /**
     * Package-visible so HyperlinkHandler can load new pages into it; stays null when the first
     * page fails to load.
     */
    JEditorPane editorPane = null;

    /* ------------------------------------------------------------------------ */
    /* Konstruktor */
    /* ------------------------------------------------------------------------ */

    public HelpDialog(Frame parent, URL urlValue)
    {
        super(parent, "Help", true);
        url = urlValue;

        addWindowFocusListener(new HelpFocusListener(this));
        setSize(800, 500);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JPanel pagePanel = new JPanel();
        pagePanel.setLayout(new BorderLayout());
        // If the URL cannot be loaded, the exception is swallowed and the centre panel stays
        // empty, so only the OK button is shown.
        try
        {
            editorPane = new JEditorPane(url);

            editorPane.setEditable(false);
            editorPane.addHyperlinkListener(new HyperlinkHandler(HelpDialog.this));
            pagePanel.add(new JScrollPane(editorPane));
        }
        catch (Exception e)
        {
        }


        // add OK-Button
        HelpOkListener helpOkListener = new HelpOkListener(HelpDialog.this);
        JButton ok = new JButton("OK");
        ok.addActionListener(helpOkListener);
        // Enter anywhere in the focused window fires the same listener as the button, so it also
        // closes the dialog.
        getRootPane().registerKeyboardAction(helpOkListener, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Add stuff to the dialog pane. 
        getContentPane().add(pagePanel, BorderLayout.CENTER);
        getContentPane().add(ok, BorderLayout.PAGE_END);

        setResizable(false);
        setLocationRelativeTo(parent);

    } /* end constructor */

    /* ------------------------------------------------------------------------ */

    static boolean isDebugEnabled()
    {
        return debugEnabled;
    }

    /* ------------------------------------------------------------------------ */
} /* end of HelpDialog */
