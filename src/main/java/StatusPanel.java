import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The status line under the screen: the main text on the left, then the connection state, the
 * cursor position and the SSH2 mark.
 */
final class StatusPanel extends JPanel
{
    static final long serialVersionUID = 1;

    /**
     * The list is kept as given; getLabel indexes it in the same order the labels appear from left
     * to right.
     */
    private List labels;

    StatusPanel(JLabel text, List labelList)
    {
        super(new BorderLayout());
        labels = labelList;
        add(text, BorderLayout.CENTER);
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        for (int i = 0; i < labels.size(); i++)
        {
            // Every element must be a JLabel, or this cast fails.
            JLabel label = (JLabel) labels.get(i);
            label.setBorder(BorderFactory.createLoweredBevelBorder());
            right.add(label);
        }
        add(right, BorderLayout.EAST);
    }

    Component getLabel(int index)
    {
        return (Component) labels.get(index);
    }
}
