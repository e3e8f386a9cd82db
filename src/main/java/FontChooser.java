/*
 * Collects a font family and a style. The constructor preselects the current family in a list of
 * installed families and the current style by its name. show wraps both in a modal option pane,
 * and the accessors read the choice afterwards. dispose needs a prior show, since show creates the
 * dialog that dispose releases.
 */
import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Lets the user pick a font family and a style. show returns 0 when the choice was confirmed.
 */
final class FontChooser
{
    /**
     * The two arrays are parallel: the combo box index selects the Font constant, so index 3,
     * "Bold Italic", gives BOLD | ITALIC.
     */
    private static final String[] STYLE_NAMES = { "Plain", "Bold", "Italic", "Bold Italic" };
    private static final int[] STYLES = { Font.PLAIN, Font.BOLD, Font.ITALIC, Font.BOLD | Font.ITALIC };

    private JList fontList;
    private JComboBox styleBox;
    private JDialog dialog;

    FontChooser(String fontName, String fontStyle)
    {
        fontList = new JList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        // A name that is not an installed family leaves the list without a selection.
        fontList.setSelectedValue(fontName, true);
        styleBox = new JComboBox(STYLE_NAMES);
        // fontStyle selects an item only when it equals one of STYLE_NAMES; otherwise the combo
        // box keeps its first item.
        styleBox.setSelectedItem(fontStyle);
    }

    final int show(Frame parent)
    {
        JPanel panel = new JPanel(new BorderLayout(6, 6));
        panel.add(new JScrollPane(fontList), BorderLayout.CENTER);
        panel.add(styleBox, BorderLayout.PAGE_END);
        JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        dialog = pane.createDialog(parent, "Font");
        dialog.setVisible(true);
        Object value = pane.getValue();
        // getValue holds the pressed button's Integer, or another value when the window was
        // closed. Any outcome other than OK therefore yields 1.
        return Integer.valueOf(JOptionPane.OK_OPTION).equals(value) ? 0 : 1;
    }

    final String selectedFont()
    {
        return (String) fontList.getSelectedValue();
    }

    final int selectedStyle()
    {
        return STYLES[styleBox.getSelectedIndex()];
    }

    final void dispose()
    {
        dialog.dispose();
    }
}
