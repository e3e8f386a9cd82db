import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

/**
 * Turns scroll bar value changes into screen scrolling and a full redraw.
 */
final class ScrollBarHandler implements AdjustmentListener {

  private InitTask outer;

  ScrollBarHandler(final InitTask outer) {
    this.outer = outer;
  }

  @Override
  public final void adjustmentValueChanged(final AdjustmentEvent e) {
    int j;

    if (telnet.DEBUG) {
      System.out.println(new StringBuilder().append("Value of horizontal scroll bar: ").append(e.getValue()).toString());
    }

    // While disconnected, scrollValue is not updated. The first move after connecting scrolls by
    // the whole difference, for example 200 to 190 scrolls -10.
    if (outer.terminal.connected == false) {
      return;
    }
    j = outer.terminal.scrollBar.getValue();
    if (outer.terminal.scrollValue != j) {
      outer.terminal.screen.scrollBy(j - outer.terminal.scrollValue);
      outer.terminal.scrollValue = j;
      // Mark every screen line as changed
      for (j = 1; j <= 24; j++) {
        outer.terminal.screen.dirtyRows[j] = true;
      }
      outer.terminal.refreshDisplay();
    }
  }
}
