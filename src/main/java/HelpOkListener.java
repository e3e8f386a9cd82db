/*
 * Action listener that closes a HelpDialog. HelpDialog attaches one instance both to its OK button
 * and to the Enter key of its root pane, so both paths end here.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class HelpOkListener implements ActionListener
{

    /* ------------------------------------------------------------------------ */

    private HelpDialog helpDialog = null; /* dialog which occured this listener */

    /* ---------------------------------------------------------------------------- */
    /* ------------------------------------------------------------------------ */
    /* Konstruktor                                                              */
    /* ------------------------------------------------------------------------ */

    HelpOkListener(HelpDialog helpDialogValue)
    {
        this.helpDialog = helpDialogValue;
    } /* end constructor */

    /* ---------------------------------------------------------------------------- */
    /* ---------------------------------------------------------------------------- */
    /* ACTION                                                                       */
    /* ---------------------------------------------------------------------------- */

    public final void actionPerformed(ActionEvent event)
    {
        // Only logs when HelpDialog's static debug flag is set; it is false unless changed in
        // HelpDialog.
        if (HelpDialog.isDebugEnabled())
        {
            System.out.println("ok");
        }
        // Hides first, which lets the modal call that showed the dialog return, then disposes it
        // to release the window resources.
        helpDialog.setVisible(false);
        helpDialog.dispose();

    } /* end of public void actionPerformed */

    /* ------------------------------------------------------------------------ */
} /* end of HelpOkListener */
