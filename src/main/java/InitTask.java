/*
 * Builds the terminal's user interface when run. It first detaches an outer key event dispatcher,
 * then lays out the toolbar, display area, scroll bar and status panel in a border layout and
 * builds a menu bar whose items all report to the display area. It then installs the key handler,
 * starts a pending-connection object, connects when auto-connect is set and binds function keys.
 * The scroll bar and wheel handlers receive this task and reach the terminal through its field, so
 * all three share the terminal's scroll state.
 */
import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

final class InitTask implements Runnable {

  /**
   * Package-visible so ScrollBarHandler and ScrollWheelHandler, which hold this task rather than
   * the terminal, can reach the terminal's scroll bar, screen and flags.
   */
  final telnet terminal;

  InitTask(
      final telnet terminal) {
    this.terminal = terminal;
  }

  @Override
  public final void run() {

    if (telnet.DEBUG) {
      System.out.println("START BLUEFIN TELNET");
    }

    // Find the outermost container (at most 10 levels up) and, if it is
    // a key event dispatcher, unregister it from the focus manager
    {
      Container parent = terminal;
      Container outermost = null;

      // After the loop, outermost is the last non-null container reached. With deeper nesting it
      // stops short of the top, because the loop ends after ten steps.
      for (int j = 0; j < 10; j++) {
        outermost = parent;
        parent = parent.getParent();
        if (parent == null) {
          break;
        }
      }
      // If the outermost container does not implement KeyEventDispatcher, the cast throws, the
      // catch swallows it and no dispatcher is removed. The loop runs at least once, so outermost
      // is never null here.
      try {
        final KeyEventDispatcher dispatcher = (KeyEventDispatcher) outermost;
        final KeyboardFocusManager manager =
            KeyboardFocusManager.getCurrentKeyboardFocusManager();
        manager.removeKeyEventDispatcher(dispatcher);
        manager.removeKeyEventDispatcher(dispatcher);
      } catch (final ClassCastException e) {
        ;
      }
    }
    // FocusHandler sets inputPending on focus gain, clears it on loss, and redraws each time.
    terminal.addFocusListener(new FocusHandler(terminal));

    terminal.showEditButtons = terminal.hasClipboardAccess();

    terminal.setBackground(terminal.borderColor);

    terminal.mouseLocation = new Point(40, 40);

    // Runs before any panel is built, so any flag it sets is already in place for the showToolBar,
    // showScrollBar and showMenuBar tests below.
    terminal.readAppletParameters();
    terminal.mainPanel = new JPanel();
    terminal.setContentPane(terminal.mainPanel);
    terminal.mainPanel.setLayout(new BorderLayout(0, 0));
    // The toolbar is always created but is added to the north edge only when showToolBar is set.
    JToolBar bar = terminal.createToolBar();
    terminal.mainPanel.setBackground(Color.blue);
    if (terminal.showToolBar) {
      terminal.mainPanel.add(bar, BorderLayout.NORTH);
    }
    // Every menu item below uses displayArea as its ActionListener, so it must exist before the
    // menus are built.
    terminal.displayArea = new TerminalPanel(terminal);
    terminal.mainPanel.add(terminal.displayArea, BorderLayout.CENTER);
    // Vertical bar with value 200, visible amount 0 and range 0 to 200, so it starts at the
    // maximum end; ScrollWheelHandler keeps values below the same bound of 200.
    terminal.scrollBar = new JScrollBar(Adjustable.VERTICAL, 200, 0, 0, 200);
    terminal.scrollBar.addAdjustmentListener(new ScrollBarHandler(this));
    terminal.mainPanel.add(terminal.scrollBar, BorderLayout.EAST);
    // When the scroll bar is hidden, it is taken out of the panel and the panel background changes
    // from blue to the terminal's bgColor.
    if (terminal.showScrollBar == false) {
      if (telnet.DEBUG) {
        System.out.println("remove scrollbar");
      }

      terminal.mainPanel.remove(terminal.scrollBar);
      terminal.mainPanel.setBackground(terminal.bgColor);
    } else {
      terminal.mainPanel.add(terminal.scrollBar, BorderLayout.EAST);
    }
    terminal.statusPanel = terminal.createStatusPanel();
    terminal.mainPanel.add(terminal.statusPanel, BorderLayout.SOUTH);

    // Wheel events are caught only over the display area; the handler moves the scroll bar, whose
    // adjustment listener then scrolls the screen.
    terminal.displayArea.addMouseWheelListener(new ScrollWheelHandler(this));

    // Records the size at this point, before the menus and key handling are set up.
    terminal.minimumSize = terminal.getSize();
    if (telnet.DEBUG) {
      System.out.println("size  is " + terminal.minimumSize);
    }
    JMenu fileMenu;
    JMenuItem fontItem;
    JMenu viewMenu;
    final JMenuBar menuBar = new JMenuBar();
    // The menus are always built, so every item field below exists either way; the bar is attached
    // to the window only when showMenuBar is set.
    if (terminal.showMenuBar) {
      terminal.setJMenuBar(menuBar);
    }

    //  File Menu
    fileMenu = new JMenu("File");
    fileMenu.setMnemonic('F');
    menuBar.add(fileMenu);
    final JMenu editMenu = new JMenu("Edit");
    editMenu.setMnemonic('E');
    menuBar.add(editMenu);

    //  View Menu
    viewMenu = new JMenu("View");
    viewMenu.setMnemonic('V');
    menuBar.add(viewMenu);

    //  Options Menu
    final JMenu optionsMenu = new JMenu("Options");
    optionsMenu.setMnemonic('O');
    menuBar.add(optionsMenu);

    //  Help Menu
    final JMenu helpMenu = new JMenu("Help");
    helpMenu.setMnemonic('H');
    menuBar.add(helpMenu);

    //  File Menu
    terminal.connectItem = new JMenuItem("Connect");
    terminal.connectItem.setAccelerator(KeyStroke.getKeyStroke("alt O"));
    fileMenu.add(terminal.connectItem);
    terminal.connectItem.addActionListener(terminal.displayArea);
    terminal.disconnectItem = new JMenuItem("Disconnect");
    fileMenu.add(terminal.disconnectItem);
    terminal.disconnectItem.addActionListener(terminal.displayArea);
    //  Edit Menu
    terminal.copyItem = new JMenuItem("Copy");
    editMenu.add(terminal.copyItem);
    terminal.copyItem.setAccelerator(KeyStroke.getKeyStroke("alt C"));
    terminal.copyItem.addActionListener(terminal.displayArea);

    terminal.pasteItem = new JMenuItem("Paste");
    terminal.pasteItem.setAccelerator(KeyStroke.getKeyStroke("alt V"));
    editMenu.add(terminal.pasteItem);
    terminal.pasteItem.addActionListener(terminal.displayArea);

    terminal.selectAllItem = new JMenuItem("Select All");
    editMenu.add(terminal.selectAllItem);
    terminal.selectAllItem.setAccelerator(KeyStroke.getKeyStroke("alt A"));
    terminal.selectAllItem.addActionListener(terminal.displayArea);

    //  View Menu
    terminal.scrollBarItem = new JCheckBoxMenuItem("Scroll bar");
    // The check box starts in step with the same showScrollBar flag that decided above whether the
    // bar stays in the panel.
    terminal.scrollBarItem.setSelected(terminal.showScrollBar);
    viewMenu.add(terminal.scrollBarItem);
    terminal.scrollBarItem.addActionListener(terminal.displayArea);

    terminal.scrollWheelItem = new JCheckBoxMenuItem("Scroll wheel");
    terminal.scrollWheelItem.setSelected(terminal.scrollWheelEnabled);
    optionsMenu.add(terminal.scrollWheelItem);
    terminal.scrollWheelItem.addActionListener(terminal.displayArea);

    //  fontMenu
    fontItem = new JMenuItem("Font");
    optionsMenu.add(fontItem);
    fontItem.addActionListener(terminal.displayArea);

    //  Help Menu
    terminal.helpItem = new JMenuItem("Help");
    helpMenu.add(terminal.helpItem);
    terminal.helpItem.addActionListener(terminal.displayArea);

    final JMenuItem aboutItem = new JMenuItem("About");
    helpMenu.add(aboutItem);
    aboutItem.addActionListener(terminal.displayArea);

    final JMenu colorsMenu;
    colorsMenu = new JMenu("Colors");
    optionsMenu.add(colorsMenu);

    final JMenuItem backgroundColorItem = new JMenuItem("Background color");
    colorsMenu.add(backgroundColorItem);
    backgroundColorItem.addActionListener(terminal.displayArea);

    final JMenuItem textColorItem = new JMenuItem("Text color");
    colorsMenu.add(textColorItem);
    textColorItem.addActionListener(terminal.displayArea);

    final JMenuItem boldTextColorItem = new JMenuItem("Bold text color");
    colorsMenu.add(boldTextColorItem);
    boldTextColorItem.addActionListener(terminal.displayArea);

    final JMenuItem cursorColorItem = new JMenuItem("Cursor color");
    colorsMenu.add(cursorColorItem);
    cursorColorItem.addActionListener(terminal.displayArea);

    terminal.updateStatus(1, 1);

    // Add the key listener handler
    terminal.setFocusTraversalKeysEnabled(false);
    final KeyHandler keyHandler = new KeyHandler(terminal);
    terminal.addKeyListener(keyHandler);
    terminal.setFocusable(true);

    terminal.pendingConnection = new PendingConnection(terminal, 500);
    // Started before the optional connect call below, so it is already running when an automatic
    // connection begins.
    terminal.pendingConnection.start();

    if (terminal.autoConnect) {
      terminal.connect(terminal.host, terminal.port);
    }

    terminal.bindFunctionKeys();
    // Called last so the layout is recomputed with every component added above.
    terminal.mainPanel.revalidate();
  }
}
