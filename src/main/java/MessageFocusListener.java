/*
 * Window focus listener for a MessageDialog. Gaining focus only logs when debugging is on. Losing
 * focus logs and disposes the dialog, so clicking another window dismisses the message as if OK
 * had been pressed.
 */
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

final class MessageFocusListener implements WindowFocusListener
{
    /* ------------------------------------------------------------------------ */

    private MessageDialog messageDialog = null;

    /* ---------------------------------------------------------------------------- */
    /* ------------------------------------------------------------------------ */
    /* Konstruktor                                                              */
    /* ------------------------------------------------------------------------ */

    MessageFocusListener(MessageDialog messageDialogValue)
    {
        this.messageDialog = messageDialogValue;
    } /* end constructor */

    /* ---------------------------------------------------------------------------- */

    public final void windowGainedFocus(WindowEvent e)
    {
        if (MessageDialog.isDebugEnabled())
        {
            System.out.println("Focus got!");
        }
    }

    /* ---------------------------------------------------------------------------- */

    public final void windowLostFocus(WindowEvent e)
    {
        if (MessageDialog.isDebugEnabled())
        {
            System.out.println("Focus lost!");
        }
        // Disposal hides the window and releases its resources; the dialog is not reused
        // afterwards.
        messageDialog.dispose();
    }

    /* ------------------------------------------------------------------------ */
} /* end of MessageFocusListener */
