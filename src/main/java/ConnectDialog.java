/*
 * Shows a modal form with host and port text fields and an SSH2 check box, all seeded from the
 * constructor's values, which are also kept as the initial result. Listener objects from elsewhere
 * in the package handle the buttons and the check box, and they set the outcome through
 * updateSettings. Once the modal dialog returns, the caller reads the confirmation, host, port and
 * SSH choice through the getters.
 */
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog that asks for the host, the port and whether to use SSH. ApplyListener copies the
 * fields back on OK, CancelListener closes it unchanged.
 */
public final class ConnectDialog extends JDialog
{
    static final long serialVersionUID = 1;

    /**
     * Static, so isDebugEnabled gives the same value for every dialog; nothing in this class
     * changes it.
     */
    private static boolean debugEnabled = false;

    /* ------------------------------------------------------------------------ */
    String host;
    /**
     * host, port and sshSelected start as the passed values and, being package visible, can be set
     * from other classes in the package.
     */
    String port;
    boolean sshSelected;
    /**
     * Stays false unless updateSettings is called, for example when the window is closed without a
     * button.
     */
    private boolean confirmed = false;

    JTextField hostField;
    JTextField portField;
    JCheckBox sshBox;

    /* ------------------------------------------------------------------------ */
    /* Konstruktor */
    /* ------------------------------------------------------------------------ */

    public ConnectDialog(Frame parent, String hostValue, String portValue, boolean sshValue)
    {
        super(parent, "Connect", true);
        host = hostValue;
        port = portValue;
        sshSelected = sshValue;

        // The column counts 20 and 5 only set the fields' preferred widths; they do not limit how
        // much can be typed.
        hostField = new JTextField(hostValue, 20);
        portField = new JTextField(portValue, 5);
        sshBox = new JCheckBox("SSH2", sshValue);
        sshBox.addActionListener(new ToggleTextListener(this));

        // Three rows of label and field pairs, with 6-pixel gaps inside and a 10-pixel empty
        // border around them.
        JPanel fields = new JPanel(new GridLayout(3, 2, 6, 6));
        fields.setBorder(new EmptyBorder(10, 10, 10, 10));
        fields.add(new JLabel("Host"));
        fields.add(hostField);
        fields.add(new JLabel("Port"));
        fields.add(portField);
        fields.add(new JLabel("Secure shell"));
        fields.add(sshBox);

        // add OK- and Cancel-Button
        ApplyListener applyListener = new ApplyListener(this);
        JButton ok = new JButton("OK");
        ok.addActionListener(applyListener);
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new CancelListener(this));
        getRootPane().setDefaultButton(ok);
        // Enter goes to the same ApplyListener as OK. Because it is registered for the focused
        // window, it fires even while a text field has focus.
        getRootPane().registerKeyboardAction(applyListener, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);

        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.PAGE_END);
        pack();
        setResizable(false);
        setLocationRelativeTo(parent);
    } /* end constructor */

    /* ------------------------------------------------------------------------ */

    static boolean isDebugEnabled()
    {
        return debugEnabled;
    }

    /**
     * Static and given the dialog explicitly, so it writes the private confirmed flag of whichever
     * dialog it receives.
     */
    static void updateSettings(ConnectDialog dialog, boolean confirmedValue)
    {
        dialog.confirmed = confirmedValue;
    }

    boolean isConfirmed()
    {
        return confirmed;
    }

    String getHost()
    {
        return host;
    }

    String getPort()
    {
        return port;
    }

    boolean isSshSelected()
    {
        return sshSelected;
    }

    /* ------------------------------------------------------------------------ */
} /* end of ConnectDialog */
