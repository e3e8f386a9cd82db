/*
 * Builds a modal About box showing the program name, a one-line description and a licence line
 * picked from the three constructor flags. The dialog closes itself when OK or Enter fires.
 */
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog with the program's name and its licence state: demo, licensed, or an invalid key.
 */
public final class AboutDialog extends JDialog implements ActionListener
{
    static final long serialVersionUID = 1;

    /* ------------------------------------------------------------------------ */
    /* Konstruktor */
    /* ------------------------------------------------------------------------ */

    public AboutDialog(Frame parent, String licenceText, boolean demoMode, boolean licenceInvalid)
    {
        // The true argument makes the dialog modal, so the caller's setVisible(true) blocks until
        // actionPerformed hides it.
        super(parent, "About", true);

        String state;
        // An invalid key takes precedence over demo mode: with both flags true, the invalid-key
        // message is shown. licenceText appears only when neither flag is set.
        if (licenceInvalid)
        {
            state = "License key is not valid!";
        }
        else if (demoMode)
        {
            state = "Demo version: a session closes when its countdown ends";
        }
        else
        {
            state = "Licensed to: " + licenceText;
        }

        // CenterLayout stacks the labels and centres each one. The empty border adds 20 pixels
        // above and below and 60 on each side to the stack's preferred size.
        JPanel textPanel = new JPanel(new CenterLayout());
        textPanel.setBorder(new EmptyBorder(20, 60, 20, 60));
        textPanel.add(new JLabel("Kestrel Term for Java"));
        textPanel.add(new JLabel("VT220 terminal, telnet and SSH2"));
        // The single-space label serves as a blank line between the heading and the licence state.
        textPanel.add(new JLabel(" "));
        textPanel.add(new JLabel(state));

        JButton ok = new JButton("OK");
        ok.addActionListener(this);
        getRootPane().setDefaultButton(ok);
        // Enter is bound for the whole window as well as through the default button, so it closes
        // the dialog whichever component has focus. Both routes end in actionPerformed.
        getRootPane().registerKeyboardAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        getContentPane().add(textPanel, BorderLayout.CENTER);
        getContentPane().add(ok, BorderLayout.PAGE_END);

        // pack sizes the dialog from the layouts' preferred sizes; centring on the parent comes
        // after it so the final size is used.
        pack();
        setResizable(false);
        setLocationRelativeTo(parent);
    } /* end constructor */

    /* ------------------------------------------------------------------------ */

    public final void actionPerformed(ActionEvent event)
    {
        // Every action closes the dialog; there is no outcome to report, and dispose releases the
        // window.
        setVisible(false);
        dispose();
    }

    /* ------------------------------------------------------------------------ */
} /* end of AboutDialog */
