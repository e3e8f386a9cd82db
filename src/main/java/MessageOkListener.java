/*
 * Closes a MessageDialog when its OK action fires: it hides the dialog, then disposes it to
 * release its window resources, printing a debug line first when debugging is on.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class MessageOkListener implements ActionListener {
    private MessageDialog dialog;

    MessageOkListener(MessageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        if (MessageDialog.isDebugEnabled()) {
            System.out.println("ok");
        }

        this.dialog.setVisible(false);
        this.dialog.dispose();
    }
}
