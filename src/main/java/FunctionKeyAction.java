/*
 * A Swing action that keeps the index it was built with and, when fired, does nothing beyond
 * printing that index while debugging is on.
 */
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class FunctionKeyAction extends AbstractAction {

// FIELDS

  private int actionIndex;
  static final long serialVersionUID = 1L;

// CONSTRUCTORS

  FunctionKeyAction(
      final telnet terminal,
      final int index) {
    actionIndex = index;
  }

// PUBLIC METHODS

  @Override
  public final void actionPerformed(
      final ActionEvent e) {
    if (telnet.DEBUG) {
      System.out.println("fxx  actionPerformed " + actionIndex);
    }
  }
}
