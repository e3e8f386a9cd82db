/*
 * Turns scroll bar movement into screen scrolling. While connected, it scrolls the screen by the
 * difference between the bar's new value and the stored scrollValue, then stores the new value,
 * marks every row dirty and redraws.
 */
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

final class ScrollBarHandler implements AdjustmentListener {

  private InitTask initTask;

  ScrollBarHandler(final InitTask initTask) {
    this.initTask = initTask;
  }

  @Override
  public final void adjustmentValueChanged(final AdjustmentEvent e) {
    if (telnet.DEBUG) {
      System.out.println("Value of horizontal scroll bar: " + e.getValue());
    }

    if (initTask.terminal.connected == false) {
      return;
    }
    int value = initTask.terminal.scrollBar.getValue();
    // For example, moving the bar from 200 to 197 calls scrollBy(-3). An event that leaves the
    // value unchanged does nothing.
    if (initTask.terminal.scrollValue != value) {
      initTask.terminal.screen.scrollBy(value - initTask.terminal.scrollValue);
      initTask.terminal.scrollValue = value;
      // Mark every screen line as changed
      for (int row = 1; row <= ScreenBuffer.ROWS; row++) {
        initTask.terminal.screen.dirtyRows[row] = true;
      }
      initTask.terminal.refreshDisplay();
    }
  }
}
