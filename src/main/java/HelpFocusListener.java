/*
 * Window focus listener for a HelpDialog. Gaining focus only logs when debugging is on. Losing
 * focus logs and disposes the dialog, so switching to another window closes the help.
 */
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

final class HelpFocusListener implements WindowFocusListener
{
    /* ------------------------------------------------------------------------ */

    private HelpDialog helpDialog = null;

    /* ---------------------------------------------------------------------------- */
    /* ------------------------------------------------------------------------ */
    /* Konstruktor                                                              */
    /* ------------------------------------------------------------------------ */

    HelpFocusListener(HelpDialog helpDialogValue)
    {
        this.helpDialog = helpDialogValue;
    } /* end constructor */

    /* ---------------------------------------------------------------------------- */

    public final void windowGainedFocus(WindowEvent e)
    {
        if (HelpDialog.isDebugEnabled())
        {
            System.out.println("help Focus got!");
        }
    }

    /* ---------------------------------------------------------------------------- */

    public final void windowLostFocus(WindowEvent e)
    {
        if (HelpDialog.isDebugEnabled())
        {
            System.out.println("help Focus lost!");
        }
        // Disposal hides the window and releases its resources, so moving focus away ends the
        // dialog just as pressing OK does.
        helpDialog.dispose();
    }

    /* ------------------------------------------------------------------------ */
} /* end of HelpFocusListener */
