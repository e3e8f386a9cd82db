import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Handles the cancel button by closing the dialog without copying any field values.
 */
final class CancelListener implements ActionListener
{

    /* ------------------------------------------------------------------------ */

    private ConnectDialog settingsDialog = null; /* dialog which occured this listener */

    /* ---------------------------------------------------------------------------- */
    /* ------------------------------------------------------------------------ */
    /* Konstruktor                                                              */
    /* ------------------------------------------------------------------------ */

    CancelListener(ConnectDialog settingsDialogValue)
    {
        // Only dispose is used later; the dialog's host, port and SSH fields are never
        // touched here.
        this.settingsDialog = settingsDialogValue;
    } /* end constructor */

    /* ---------------------------------------------------------------------------- */
    /* ---------------------------------------------------------------------------- */
    /* ACTION                                                                       */
    /* ---------------------------------------------------------------------------- */

    public final void actionPerformed(final ActionEvent event)
    {
        // user has clicked the "cancel"-button
        settingsDialog.setVisible(false);
        // Disposing after hiding frees native window resources, so this dialog instance must not
        // be shown again.
        settingsDialog.dispose();

    } /* end of public void actionPerformed */

    /* ------------------------------------------------------------------------ */
} /* end of CancelListener */
