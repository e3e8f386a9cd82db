import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
 * Keeps inputPending equal to whether the terminal has focus, and redraws on each change.
 */
final class FocusHandler implements FocusListener {

  private telnet terminal;

// Construct a new focus handler

  FocusHandler(
      final telnet terminal) {
    this.terminal = terminal;
  }

// Handle a focus gained event

  @Override
  public final void focusGained(
      FocusEvent e) {
    if (telnet.DEBUG) {
      System.out.println("focusGained");
    }
    terminal.inputPending = true;
    terminal.refreshDisplay();
  }

// Handle a focus lost event

  @Override
  public final void focusLost(
      FocusEvent e) {
    if (telnet.DEBUG) {
      System.out.println("focucLost");
    }
    terminal.inputPending = false;
    terminal.refreshDisplay();
  }
}
