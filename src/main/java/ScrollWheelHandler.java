import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * Moves the scroll bar one step per wheel event, whatever the rotation amount.
 */
final class ScrollWheelHandler implements MouseWheelListener {

  private InitTask outer;

  ScrollWheelHandler(final InitTask outer) {
    this.outer = outer;
  }

  @Override
  public final void mouseWheelMoved(final MouseWheelEvent e) {
    int j;
    j = e.getWheelRotation();
    final int k = outer.terminal.scrollBar.getValue();
    if (outer.terminal.scrollWheelEnabled == false) {
      return;
    }
    // The new value stays within 1 to 199. From the starting 200, down does nothing and up gives
    // 199.
    if (j < 0) {
      if (k - 1 > 0) {
        outer.terminal.scrollBar.setValue(k - 1);
      }
    } else if (k + 1 < 200) {
      outer.terminal.scrollBar.setValue(k + 1);
    }
  }
}
