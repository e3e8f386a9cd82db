/*
 * Follows activated links inside a HelpDialog by loading the target URL into the dialog's
 * editorPane, which replaces the current page. Hover events are ignored apart from the debug
 * trace. When loading fails, the pane switches to plain text and shows an error message with the
 * exception text.
 */
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/* -----------------------------------------------------------*/

final class HyperlinkHandler implements HyperlinkListener
{

    /* ------------------------------------------------------------------------ */
    private HelpDialog helpDialog = null; /* dialog which occured this listener */

    /* ---------------------------------------------------------------------------- */
    /* ------------------------------------------------------------------------ */
    /* Konstruktor                                                              */
    /* ------------------------------------------------------------------------ */

    HyperlinkHandler(HelpDialog helpDialogValue)
    {
        this.helpDialog = helpDialogValue;
    } /* end constructor */

    /* ---------------------------------------------------------------------------- */
    /* ---------------------------------------------------------------------------- */
    /* HYRPERLINK UPDATE                                                            */
    /* ---------------------------------------------------------------------------- */

    public final void hyperlinkUpdate(final HyperlinkEvent e)
    {

        // Logs every hyperlink event, including mouse enter and exit, when debugging is on.
        if (HelpDialog.isDebugEnabled())
        {
            System.out.println("hyp 1");
        }
        // Only a click, reported as ACTIVATED, navigates; entering or leaving a link does nothing
        // further.
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
        {
            if (HelpDialog.isDebugEnabled())
            {
                System.out.println("hyp 2");
            }
            try
            {
                helpDialog.editorPane.setPage(e.getURL());
            }
            catch (Exception ce)
            {
                // Switching the content type first makes setText show the message as plain text
                // rather than parse it with the previous page's HTML kit.
                helpDialog.editorPane.setContentType("text/plain");
                helpDialog.editorPane.setText("Sorry, the requested document was not found\n"
                    + "or cannot be displayed.\n\nError:" + ce);
            }
        }

    } /* end of public void hyperlinkUpdate */

}
