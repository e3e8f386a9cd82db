/*
 * Shows a modal form with a user name field and a password field, seeded from the constructor's
 * arguments, and records whether it was closed through OK. The caller shows the dialog, then reads
 * isConfirmed and the text of both fields once it returns.
 */
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog that asks for the SSH user name and password.
 */
public final class SshLoginDialog extends JDialog implements ActionListener
{
    static final long serialVersionUID = 1;

    private JTextField userField;
    private JPasswordField passwordField;
    private JButton ok;
    /**
     * Stays false when the window is closed without a button, since only actionPerformed sets it.
     */
    private boolean confirmed = false;

    /* ------------------------------------------------------------------------ */
    /* Konstruktor */
    /* ------------------------------------------------------------------------ */

    public SshLoginDialog(Frame parent, String user, String password)
    {
        super(parent, "SSH login", true);

        userField = new JTextField(user, 16);
        // JPasswordField masks the typed characters on screen.
        passwordField = new JPasswordField(password, 16);
        JPanel fields = new JPanel(new GridLayout(2, 2, 6, 6));
        fields.setBorder(new EmptyBorder(10, 10, 10, 10));
        fields.add(new JLabel("User"));
        fields.add(userField);
        fields.add(new JLabel("Password"));
        fields.add(passwordField);

        ok = new JButton("OK");
        ok.addActionListener(this);
        JButton cancel = new JButton("Cancel");
        // Both buttons share actionPerformed and are told apart by action command, which for a
        // JButton defaults to its label, "OK" or "Cancel".
        cancel.addActionListener(this);
        getRootPane().setDefaultButton(ok);
        // The Enter binding passes "OK" as its command, so Enter anywhere in the window counts as
        // confirming.
        getRootPane().registerKeyboardAction(this, "OK", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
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

    public final void actionPerformed(ActionEvent event)
    {
        // Any command other than "OK" counts as cancel. Hiding the dialog ends the caller's modal
        // wait.
        confirmed = event.getActionCommand().equals("OK");
        setVisible(false);
        dispose();
    }

    boolean isConfirmed()
    {
        return confirmed;
    }

    String getUser()
    {
        return userField.getText();
    }

    String getPassword()
    {
        // getPassword returns a char array, which is turned into a String here for the caller.
        return new String(passwordField.getPassword());
    }

    /* ------------------------------------------------------------------------ */
} /* end of SshLoginDialog */
