/*
 * Modal dialog with the given title that shows the message text between two blank spacer labels,
 * above an OK button. pack sizes it to fit these contents. MessageOkListener closes it on the OK
 * button or Enter, and MessageFocusListener disposes it when it loses focus. The static
 * debugEnabled flag, false here, controls the listeners' console output.
 */
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

public final class MessageDialog extends JDialog
{

    private static boolean debugEnabled = false;

    /* ------------------------------------------------------------------------ */
    /* Konstruktor */
    /* ------------------------------------------------------------------------ */

    public MessageDialog(Frame parent,
        String titleValue,
        String messageText)
    {
        super(parent, titleValue, true);


        addWindowFocusListener(new MessageFocusListener(this));

        JPanel messagePanel = new JPanel(new CenterLayout());
        // Blank labels before and after the message act as spacers around it.
        messagePanel.add(new JLabel(" \n\n"));
        messagePanel.add(new JLabel(messageText));
        messagePanel.add(new JLabel(" \n\n"));

        JPanel borderPanel = new JPanel(new CenterLayout());
        // Margins of 20 pixels top and bottom and 60 left and right around the message and button.
        borderPanel.setBorder(new EmptyBorder(20, 60, 20, 60));
        borderPanel.add(messagePanel);

        // add OK-Button ---------------------------------------- //
        MessageOkListener messageOkListener = new MessageOkListener(this);
        JButton ok = new JButton("OK");
        ok.addActionListener(messageOkListener);
        // Enter is bound twice, as the default button and as a window-wide key action, both on the
        // same listener.
        getRootPane().setDefaultButton(ok);
        getRootPane().registerKeyboardAction(messageOkListener, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        borderPanel.add(ok);
        getContentPane().add(borderPanel, BorderLayout.CENTER);

        // Must follow adding all components so the size fits them, and must come before centring
        // so the final size is used for placement.
        pack();
        setResizable(false);
        setLocationRelativeTo(parent);

    } /* end constructor */

    /* ------------------------------------------------------------------------ */

    static boolean isDebugEnabled()
    {
        return debugEnabled;
    }

    /* ------------------------------------------------------------------------ */
} /* end of MessageDialog */
