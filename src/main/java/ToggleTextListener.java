/*
 * Keeps the port field of a ConnectDialog in step with a toggle button. Selecting the button
 * changes port 23 to 22, and deselecting it changes 22 back to 23. Any other port the user typed
 * is left as it is.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;

/* ---------------------------------------------------------------------------- */

final class ToggleTextListener implements ActionListener
{

    /* ------------------------------------------------------------------------ */

    private ConnectDialog settingsDialog = null; /* dialog which occured this listener */

    /* ---------------------------------------------------------------------------- */
    /* ------------------------------------------------------------------------ */
    /* Konstruktor                                                              */
    /* ------------------------------------------------------------------------ */

    ToggleTextListener(ConnectDialog settingsDialogValue)
    {
        this.settingsDialog = settingsDialogValue;
    } /* end constructor */

    /* ---------------------------------------------------------------------------- */
    /* ---------------------------------------------------------------------------- */
    /* ACTION                                                                       */
    /* ---------------------------------------------------------------------------- */

    public final void actionPerformed(final ActionEvent event)
    {

        // Get the current state of a button
        AbstractButton button = (AbstractButton) event.getSource();
        // The model already holds the new state, so true means the box has just been selected.
        boolean isSelected = button.getModel().isSelected();

        // switch between the default ports 23 and 22 when the box is toggled
        String portText;
        // An empty or null field counts as 23, so selecting the box with an empty field writes
        // "22".
        int portNumber = 23;

        portText = settingsDialog.portField.getText();
        if ((portText != null) && (portText.length() > 0))
        {
            // Non-numeric text such as "abc" throws NumberFormatException out of this method and
            // leaves the field unchanged; "022" parses to 22.
            portNumber = (new Integer(portText)).intValue();
        }

        if (isSelected)
        {
            // For example, field "23" with the box just checked becomes "22", while "2323" stays
            // as typed.
            if (portNumber == 23)
            {
                settingsDialog.portField.setText("22");
            }
        }
        else
        {
            // Mirrors the branch above: "22" becomes "23" on unchecking, and any other value is
            // kept.
            if (portNumber == 22)
            {
                settingsDialog.portField.setText("23");
            }
        }

    } /* end of public void actionPerformed */

    /* ------------------------------------------------------------------------ */
} /* end of ToggleTextListener */
