/*
 * Handles the OK action of a ConnectDialog. It copies the host text, the port text and the SSH
 * checkbox state into the dialog's fields. The port falls back to "23" when the field is empty. It
 * then passes the dialog to ConnectDialog.updateSettings with true, and finally hides and disposes
 * it. All state lives in the dialog; the listener only keeps a reference to it.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ApplyListener implements ActionListener
{

    /* ------------------------------------------------------------------------ */

    private ConnectDialog settingsDialog = null; /* dialog which occured this listener */

    /* ---------------------------------------------------------------------------- */
    /* ------------------------------------------------------------------------ */
    /* Konstruktor                                                              */
    /* ------------------------------------------------------------------------ */

    ApplyListener(ConnectDialog settingsDialogValue)
    {
        this.settingsDialog = settingsDialogValue;
    } /* end constructor */

    /* ---------------------------------------------------------------------------- */
    /* ---------------------------------------------------------------------------- */
    /* ACTION                                                                       */
    /* ---------------------------------------------------------------------------- */

    public final void actionPerformed(final ActionEvent event)
    {
        // user has clicked the "ok"-button
        settingsDialog.host = settingsDialog.hostField.getText();
        // Prints the raw port text on every click, whether or not debugging is enabled.
        System.out.println("TEST " + settingsDialog.portField.getText());

        String portText = settingsDialog.portField.getText();
        // An empty or null port field falls back to "23"; any other text is stored as the string
        // it is, even non-numeric text such as "abc".
        if ((portText != null) && (portText.length() > 0))
        {
            settingsDialog.port = portText;
        }
        else
        {
            settingsDialog.port = "23";
        }
        
        // Read after the port, so host, port and checkbox state are all set before updateSettings
        // sees them.
        settingsDialog.sshSelected = settingsDialog.sshBox.isSelected();

        if (ConnectDialog.isDebugEnabled())
        {
            System.out.println("ok (" + settingsDialog.port + ") " + settingsDialog.host);
        }
        // Runs with host, port and SSH state already filled in and before the window is disposed.
        ConnectDialog.updateSettings(settingsDialog, true);
        settingsDialog.setVisible(false);
        // Disposal after hiding releases the dialog's window resources; this dialog is not shown
        // again.
        settingsDialog.dispose();

    } /* end of public void actionPerformed */

    /* ------------------------------------------------------------------------ */
} /* end of ApplyListener */
