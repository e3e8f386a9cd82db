/*
 * Lays out a container's children in one column at their preferred sizes. Each child is centred
 * horizontally, and the whole column is centred vertically inside the insets. The preferred size
 * is the widest child by the summed heights plus insets, and it also serves as the minimum size.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks the components top to bottom at their preferred sizes, each centred across the width,
 * and centres the whole stack in the height.
 */
final class CenterLayout implements LayoutManager
{
    /**
     * No per-name bookkeeping is kept, because layout reads the children from the container each
     * time.
     */
    public final void addLayoutComponent(String name, Component comp)
    {
    }

    public final void removeLayoutComponent(Component comp)
    {
    }

    public final Dimension preferredLayoutSize(Container parent)
    {
        Insets insets = parent.getInsets();
        int width = 0;
        int height = 0;
        for (Component c : parent.getComponents())
        {
            Dimension d = c.getPreferredSize();
            width = Math.max(width, d.width);
            height += d.height;
        }
        return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
    }

    public final Dimension minimumLayoutSize(Container parent)
    {
        return preferredLayoutSize(parent);
    }

    public final void layoutContainer(Container parent)
    {
        Insets insets = parent.getInsets();
        int inner = parent.getWidth() - insets.left - insets.right;
        // Surplus height is split evenly. For example, a height of 200 with a preferred height of
        // 120 starts the stack at insets.top + 40; since the preferred height already includes
        // both insets, equal insets cancel out.
        int y = insets.top + (parent.getHeight() - preferredLayoutSize(parent).height) / 2;
        for (Component c : parent.getComponents())
        {
            Dimension d = c.getPreferredSize();
            // A child wider than the inner width gets a negative offset and overhangs both sides
            // equally.
            c.setBounds(insets.left + (inner - d.width) / 2, y, d.width, d.height);
            y += d.height;
        }
    }
}
