/*
 * Maps each wheel event to a single-step scroll bar change, ignoring how far the wheel turned, and
 * does nothing when the wheel option is off.
 */
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

final class ScrollWheelHandler implements MouseWheelListener {

  private InitTask initTask;

  ScrollWheelHandler(final InitTask initTask) {
    this.initTask = initTask;
  }

  @Override
  public final void mouseWheelMoved(final MouseWheelEvent e) {
    int rotation = e.getWheelRotation();
    final int value = initTask.terminal.scrollBar.getValue();
    if (initTask.terminal.scrollWheelEnabled == false) {
      return;
    }
    // Rotating up lowers the value by one but never to 0, and rotating down raises it but never to
    // 200. For example, 1 and 199 both stay put.
    if (rotation < 0) {
      if (value - 1 > 0) {
        initTask.terminal.scrollBar.setValue(value - 1);
      }
    } else if (value + 1 < 200) {
      initTask.terminal.scrollBar.setValue(value + 1);
    }
  }
}
