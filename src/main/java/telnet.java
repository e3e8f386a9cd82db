/*
 * A terminal applet that connects to a host over telnet or SSH2 and shows the host's screen. Page
 * parameters are read into fields, and then the screen buffer, the emulator and the connection are
 * built. connect starts a worker thread whose run loop reads host bytes. Telnet bytes go straight
 * to the emulator; SSH bytes are first put together into packets for the session. Responses go
 * back out, and the loop waits for each repaint. Toolbar commands, mouse handlers and clipboard
 * methods share the selection fields and the connected, needsRepaint and scroll flags with that
 * worker thread.
 */
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Implements Runnable so that connect can hand this object to a new Thread, whose run method is
 * the read loop; as ActionListener it receives the commands of every toolbar button.
 */
public class telnet extends JApplet implements ActionListener, Runnable
{
   static final long serialVersionUID = 1;
  
   /**
    * Opened on the first logDebugData call and kept open until destroy, so one trace file collects
    * every session.
    */
   private FileOutputStream debugStream = null;

   /**
    * Three minutes; copied into demoCountdown at each connect.
    */
   int demoSeconds=3*60;
   /**
    * Chooses the SSH path in every send and receive method; set from the ssh2 parameter or by the
    * connect dialog.
    */
   public boolean useSsh = false;
	
	public boolean keepAlive = true;
	
        /**
         * Natural line height of the screen font, before recalcFontSize spreads the spare height
         * over the rows.
         */
        int fontLineHeight=1;
	
	/**
	 * Toolbar buttons f13 to f20 send whatever key codes these fields hold, while F1 to F12 use
	 * fixed constants.
	 */
	private int f13Key = KeyEvent.VK_F13;
	private int f14Key = KeyEvent.VK_F14;
	private int f15Key = KeyEvent.VK_F15;
	private int f16Key = KeyEvent.VK_F16;
	private int f17Key = KeyEvent.VK_F17;
	private int f18Key = KeyEvent.VK_F18;
	private int f19Key = KeyEvent.VK_F19;
	private int f20Key = KeyEvent.VK_F20;
    
	/**
	 * Collects received SSH bytes until a whole version line or packet is present; a chunk that
	 * would push it past 65535 bytes ends the session.
	 */
	private byte[] sshBuffer = new byte[65535];
	/**
	 * Number of valid bytes at the front of sshBuffer; each consumed packet is shifted out and
	 * this count drops.
	 */
	private int sshBufferLength = 0;
	/**
	 * Stays false until the peer's first line, up to its newline, has arrived and this side's
	 * version line has been sent; connect resets it.
	 */
	private boolean sshVersionSent = false;
	/**
	 * Set once the first block of an encrypted packet has been decrypted, so that block is not
	 * decrypted again while the rest of the packet is still arriving.
	 */
	private boolean sshPacketPending = false;
	public SshSession sshSession;
	
	/**
	 * Where the last press happened; a second press at the same pixel selects a word, and a
	 * release there without dragging clears the selection.
	 */
	private int lastMouseY = 0, lastMouseX = 0;
    /**
     * True after a word selection, so the next press is ignored and the next release keeps the
     * word selected.
     */
    private boolean selecting = false;
    
    boolean connecting = false;
    /**
     * updateStatus shows one plus sign plus one more for every 4 progress units while connecting.
     */
    int connectProgress = 0;
    
    /**
     * Seconds left that the demo status line shows.
     */
    int demoCountdown = demoSeconds;
    
    JLabel statusText;
    
    /**
     * Copy and paste buttons are added to the toolbar only when this is true.
     */
    boolean showEditButtons = false;
	
    private boolean localEcho=false;
    int lastCursorRow = 0;
    int paintedWidth = 0, paintedHeight = 0;
    /**
     * Set just before repaint is requested, so a second request is not queued while one is
     * pending; the read loop polls it and waits until it is cleared again.
     */
    boolean needsRepaint = false;
    boolean inputPending = false;
    private int fontAscent=2;

    // current selection, in screen columns and rows
    int selStartCol = 0, selStartRow = 0, selEndCol = 0, selEndRow = 0;

	/**
	 * Replaced by the license parameter; its characters above space feed the license key check.
	 */
	public String demoBanner="DEMO VERSION";
    private String licenseKey="";
    
	/**
	 * Cursor and keypad modes passed to translateKey when a function key is sent.
	 */
	boolean cursorKeysApp = false;
	boolean keypadApp = false;
		
    /**
     * Created anew by each connect; the read loop in run keeps going only while this reference is
     * set.
     */
    private Thread workerThread=null;
    PendingConnection pendingConnection = null;
    public boolean connected = false;
    /**
     * Set before the socket is closed on purpose, so the worker's exception path then shows no
     * "Connection has been closed" warning.
     */
    public boolean userDisconnect=false;
    boolean hasSelection = false;
    boolean debugLog = false;
    public boolean demoMode=true;
    /**
     * Makes connect refuse to start and overrides every status message.
     */
    boolean licenseInvalid=false;
    public boolean needsLayout = false;
    
    public TelnetConnection connection;
    public TerminalEmulator terminal;
    public ScreenBuffer screen;

   /**
    * Set by markAllRowsDirty along with marking every row for redraw.
    */
   boolean reverseVideo = false;
  
   JScrollBar scrollBar;
   
   Font normalFont,printFont;
   int printCharWidth,printLineHeight;
   Font boldFont;
   int charWidth,charHeight;
   /**
    * Pixels left of the first column; used in the width fit and in encodeCell.
    */
   int leftPadding=2;
   int maxAscent=1;
   /**
    * Points of blank paper kept on each side when printing; the margin parameter overrides the
    * default of 36.
    */
   private int printMargin=36;
   
    boolean showToolBar = true;
    boolean showMenuBar = true;  
    boolean scrollWheelEnabled = true;
    boolean autoConnect = false;
    /**
     * When true, the connect button connects to host and port at once, with no dialog.
     */
    boolean noDialog = false;
    /**
     * Replaced by the host parameter, or by the host of the page's document base when that
     * parameter is absent.
     */
    String host="localhost";
    String port="23";
    String fontName="Courier";
    String fontStyle="Plain";
	public String termType = "vt220";
	/**
	 * A null user or password makes connect ask through the login dialog; the password is kept
	 * between connects only when it came from a parameter.
	 */
	private String sshUser = "";
	private String sshPassword = "";
	private boolean sshPasswordSaved = false;
	/**
	 * Each script is a trigger text and a reply; while its Pending flag is set, telnet data
	 * containing the trigger makes the reply be typed once, and each connect sets Pending again
	 * from Active.
	 */
	private String script1Trigger = "";
	private String script1Text = "";
	private String script2Trigger = "";
	private String script2Text = "";
	boolean script1Pending = false;
	boolean script2Pending = false;
	boolean script1Active = false;
	boolean script2Active = false;	
    boolean showScrollBar = true;
    boolean showFunctionKeys = true;
    private String keyLayout="default";
    private boolean autoWrap = true;
    private boolean newLineMode = false;
    /**
     * Passed to terminal.attachScreen; defaults when the response parameter is absent.
     */
    private String responseString = "";
    /**
     * Passed to connection.init.
     */
    private boolean negotiate = false;
    
    Color bgColor = Color.lightGray;
    Color fgColor = Color.blue;
    Color boldColor = Color.red;
    Color cursorColor = Color.white;
    /**
     * UIManager.getColor returns null when the look and feel has no such key.
     */
    Color borderColor = UIManager.getColor("windowBorder");
    Color toolBarColor = UIManager.getColor("ToolBar.background");
	
	boolean blinkPhase = false;
    
    JCheckBoxMenuItem scrollBarItem, scrollWheelItem;
    JMenuItem connectItem, disconnectItem, copyItem, pasteItem, selectAllItem, helpItem;
    
	/**
	 * 200 is the scroll bar's resting value; when host data arrives, any difference from it
	 * scrolls the screen by 200 minus this value, and it is set back to 200.
	 */
	int scrollValue=200;
	JButton connectButton;
	JButton disconnectButton;
	JButton copyButton;

	JButton pasteButton;
    
    TerminalPanel displayArea;
    StatusPanel statusPanel;
    
    /**
     * currentSize is the area that recalcFontSize fits the 25 rows and the columns into.
     */
    Dimension minimumSize = new Dimension(200,100); 
    Dimension currentSize = new Dimension(200,100); 
    Point mouseLocation;

    public JPanel mainPanel;
    
    static boolean DEBUG=false;

    /**
     * invokeAndWait runs InitTask on the event dispatch thread and blocks until it is done, so
     * Swing components are built on that thread before init returns; failures are only printed.
     */
    @Override
	public void init() {
        try {
            SwingUtilities.invokeAndWait(new InitTask(this));
        } catch (InterruptedException | InvocationTargetException x) {x.printStackTrace();}
    }

    /**
     * Probes the system clipboard; a SecurityException means access is refused, and the method
     * returns false.
     */
    final boolean hasClipboardAccess() {
		try {
				Toolkit.getDefaultToolkit().getSystemClipboard();
			return true;
		} catch(java.lang.SecurityException e) {
		    System.out.println("Your browser rejects access to the clipboard");
			return false;
		}	   	   	
    }

    /**
     * Lets the applet take keyboard focus, which the requestFocusInWindow calls after each command
     * depend on.
     */
    @Override
	public boolean isFocusable() {
          return true;
    }
    
    final void updateStatus(int column, int row) {   	   
	  String runString="";
	  if(connecting && !connected) {
	    int todo=connectProgress / 4;
		runString="+";
		for(int ptr=0; ptr<todo; ptr++) {
		    runString+="+";
		}
	 	statusText.setText("Connecting (press ESC to abort)  "+runString);
	  } else {
		  if(demoMode && connected) {
			 if(demoCountdown<=0) statusText.setText("Kestrel Term for Java - DEMO MODE") ;
			 else statusText.setText("Kestrel Term, DEMO mode. Session will close after " + demoCountdown+ " seconds");
		  } else {
			  statusText.setText("Kestrel Term for Java");
		  }
	  }

	  if(licenseInvalid) {
		  statusText.setText("License key is not valid!");
	  }

      // Labels 0, 1 and 2 are the connection state, the row and column, and the SSH mode, in the
      // order createStatusPanel adds them.
      JLabel connectionLabel = (JLabel) statusPanel.getLabel(0);
      if(connected) connectionLabel.setText("online");
      else connectionLabel.setText("offline");

      JLabel position = (JLabel) statusPanel.getLabel(1);
      // The position and SSH labels change only when both row and column are positive; otherwise
      // they keep their last text.
      if(column>0 && row>0) {
          if(connected) {
             position.setText(""+row+","+column);
          } else {
              position.setText(" ");
          }

          JLabel sshMode = (JLabel) statusPanel.getLabel(2);
  		  if(useSsh && connected) {
  		      sshMode.setText("SSH2");
  		  } else sshMode.setText(" ");

           if(connected && debugLog) {
               statusText.setText("WARNING: LOG MODE ALL DATA IS SAVED TO FILE TRACETELNET.TXT");
           }
      }
    }
    
    /**
     * Builds a toolbar button whose action command is "Toolbar:" plus buttonImage, which is the
     * string actionPerformed matches; graphic buttons load buttonImage plus ".png" from beside the
     * class.
     */
    final JButton addToolButton(JToolBar parent, boolean useGraphic,  String buttonText, String buttonImage, String toolTip) {
		JButton button;
		if(useGraphic) {
		   ImageIcon i  = new ImageIcon(getClass().getResource(buttonImage+".png"));
			button=new JButton(i);
		}
	   	   else button= (JButton)
		         parent.add(new JButton());
		
		parent.add(button);
	   	   // Only the margin reset depends on buttonText being null; the tooltip, command and
	   	   // listener lines after it run for every button.
	   	   if(buttonText!=null) button.setText(buttonText); else 
		   button.setMargin(new Insets(0,0,0,0));
		   button.setToolTipText(toolTip);
		   button.setActionCommand("Toolbar:"+buttonImage);
		   button.addActionListener(this);
		   return button;
    }

    /**
     * Dispatches on the action command; every branch ends by handing focus back to the applet, so
     * typing goes on reaching the terminal.
     */
    @Override
	public void actionPerformed(ActionEvent e) {
       String cmd= e.getActionCommand();

	   if( cmd.equals("Toolbar:printscreen")) {
	     printScreen();
		 requestFocusInWindow();
		 return;
	   }

	   if( cmd.equals("Toolbar:print")) {
	     printScreen();
		 requestFocusInWindow();
		 return;
	   }

	   // userDisconnect is set before the socket is closed, so the read loop's exception path
	   // stays silent; connected ends false whether or not the close fails.
	   if( cmd.equals("Toolbar:disconnect")) {
	     userDisconnect=true;
		 try {
		       connection.closeSocket();
	           connected=false;
	         } catch(IOException ex) {
	         }
	        connected=false;

		 requestFocusInWindow();
	     return;
	   }
	   
	   if( cmd.equals("Toolbar:connect")) {
          // Re-arms each active script, so it fires once per session.
          script1Pending = script1Active;
          script2Pending = script2Active;
          
          if(noDialog) {
        	  connect(host, port);
        	  return;
          }
          
		  // Dialogs need a Frame owner, so this walks up the parents; it requires a Frame
		  // ancestor, since getParent would otherwise return null and the next call would throw.
		  Container c=getParent();
		  while(!(c instanceof Frame)) {
  	        c = c.getParent();
		  }

          final ConnectDialog dlg= new ConnectDialog((Frame)c,host,port, useSsh);
          dlg.setVisible(true);
          // The dialog's answer is read as soon as setVisible returns; the SSH choice is taken
          // before connect so that connect builds the session.
          if(dlg.isConfirmed()) {	     	     
        	  requestFocusInWindow();
              useSsh=dlg.isSshSelected();
              connect(dlg.getHost(), dlg.getPort());
          } else {
        	  requestFocusInWindow();
          }
	      return;
	   }
	   
	   if( cmd.equals("Toolbar:copy")) {
             copySelection();
		 requestFocusInWindow();
	     return;
	   }

	   if( cmd.equals("Toolbar:paste")) {
	     pasteFromClipboard();
		 requestFocusInWindow();
	     return;
	   }

	   // F1 to F12 send fixed key codes; F13 to F20 below send the configurable fields.
	   if( cmd.equals("Toolbar:f1")) {
	     sendFunctionKey(KeyEvent.VK_F1);
		 requestFocusInWindow();
	     return;
	   }

	   if( cmd.equals("Toolbar:f2")) {
	     sendFunctionKey(KeyEvent.VK_F2);
		 requestFocusInWindow();
	     return;
	   }

	   if( cmd.equals("Toolbar:f3")) {
	     sendFunctionKey(KeyEvent.VK_F3);
		 requestFocusInWindow();
	     return;
	   }

	   if( cmd.equals("Toolbar:f4")) {
	     sendFunctionKey(KeyEvent.VK_F4);
		 requestFocusInWindow();
	     return;
	   }

	   if( cmd.equals("Toolbar:f5")) {
	     sendFunctionKey(KeyEvent.VK_F5);
		 requestFocusInWindow();
	     return;
	   }

	   if( cmd.equals("Toolbar:f6")) {
	     sendFunctionKey(KeyEvent.VK_F6);
		 requestFocusInWindow();
	     return;
	   }

	   if( cmd.equals("Toolbar:f7")) {
	     sendFunctionKey(KeyEvent.VK_F7);
		 requestFocusInWindow();
	     return;
	   }

	   if( cmd.equals("Toolbar:f8")) {
	     sendFunctionKey(KeyEvent.VK_F8);
		 requestFocusInWindow();
	     return;
	   }

	   if( cmd.equals("Toolbar:f9")) {
	     sendFunctionKey(KeyEvent.VK_F9);
		 requestFocusInWindow();
	     return;
	   }

	   if( cmd.equals("Toolbar:f10")) {
	     sendFunctionKey(KeyEvent.VK_F10);
		 requestFocusInWindow();
	     return;
	   }

	   if( cmd.equals("Toolbar:f11")) {
	     sendFunctionKey(KeyEvent.VK_F11);
		 requestFocusInWindow();
	     return;
	   }

	   if( cmd.equals("Toolbar:f12")) {
	     sendFunctionKey(KeyEvent.VK_F12);
		 requestFocusInWindow();
	     return;
	   }

	   if( cmd.equals("Toolbar:f13")) {
	     sendFunctionKey(f13Key);
		 requestFocusInWindow();
	     return;
	   }

	   if( cmd.equals("Toolbar:f14")) {
	     sendFunctionKey(f14Key);
		 requestFocusInWindow();
	     return;
	   }

	   if( cmd.equals("Toolbar:f15")) {
	     sendFunctionKey(f15Key);
		 requestFocusInWindow();
	     return;
	   }

	   if( cmd.equals("Toolbar:f16")) {
	     sendFunctionKey(f16Key);
		 requestFocusInWindow();
	     return;
	   }

	   if( cmd.equals("Toolbar:f17")) {
	     sendFunctionKey(f17Key);
		 requestFocusInWindow();
	     return;
	   }

	   if( cmd.equals("Toolbar:f18")) {
	     sendFunctionKey(f18Key);
		 requestFocusInWindow();
	     return;
	   }

	   if( cmd.equals("Toolbar:f19")) {
	     sendFunctionKey(f19Key);
		 requestFocusInWindow();
	     return;
	   }

	   if( cmd.equals("Toolbar:f20")) {
	     sendFunctionKey(f20Key);
		 requestFocusInWindow();
	     return;
	   }
    }

    /**
     * translateKey gets a placeholder character '?' and the current cursor and keypad modes; an
     * empty result, or one starting with zero, means the key has no mapping, and nothing is sent
     * or echoed.
     */
    private void sendFunctionKey(int key) {
		byte[] encoded = terminal.translateKey(key,
				'?',
				cursorKeysApp,
				keypadApp,
				false,
				false
				);
       if(encoded.length>0 && encoded[0]!=0) {
           if(terminal.getLocalEcho()) {
               // The deprecated constructor with a high byte of 0 turns each byte into the char
               // with the same low 8 bits, so the echo shows exactly what is sent.
               terminal.feed(new String(encoded,0,0,encoded.length));
               refreshDisplay();
           }

       try {
           if(useSsh) {
         	   // On SSH, without a session the bytes are dropped without notice; send failures are
         	   // reported inside the terminal, not in a dialog.
         	   if(sshSession!=null) {
         	    sshSession.sendChannelData(encoded, encoded.length);
         	   }
           } else connection.writeEscaped(encoded,encoded.length);

       }  catch(IOException exx) {
           terminal.feed("Failed to send data to host.\n\r");
           refreshDisplay();
       }
       }
    }

    @Override
    public Insets getInsets()	{
          return new Insets(3,3,3,3);
    }

        /**
         * A first press anchors a one-cell selection; a second press on the same pixel selects the
         * word under it instead. Presses are ignored while a word selection is in place, until the
         * release that ends it.
         */
        public final void mousePress(int x, int y) {
		   markInputPending();
	       if(selecting) {
	           return;
	       }
           if(lastMouseX==x && lastMouseY==y) {
               // a second press on the same spot selects the word under the pointer
               hasSelection=false;
		       // encodeCell packs the row above bit 16 and the column in the low 16 bits.
		       long cell =encodeCell(x,y);
               int col=(int)(cell&65535);
               int row=(int)(cell>>16);
               int startX=col;

               short[] theLine= screen.getRow(row);
               // A press on a space or control character ends here with hasSelection false, so
               // nothing is selected.
               if( (theLine[col]&0xff)<=32) {
                   return;
               }
               // Scans left over characters above space, stopping at '(' (40); it stops at column
               // 0 and then steps forward, so the leftmost column used is 1. In "ab(cde)", a press
               // on 'd' starts the word at 'c'.
               while(col>0 && (theLine[col]&0xff)>32 && (theLine[col]&0xff)!=40) {
                   col--;
               }
               col++;
               selStartCol=col;
               selEndRow=row;
               selStartRow=row;
               col=startX;
               // Scans right until a space, a control character or ')' (41), so in "ab(cde)" the
               // word ends at 'e'; the scan reads up to index screen.columns of the row array.
               while(col<=screen.columns && (theLine[col]&0xff)>32 && (theLine[col]&0xff)!=41) {
                   col++;
               }

               selEndCol=col-1;
               selecting=true;
	           hasSelection=true;

               refreshDisplay();
	       return;
           }

      // First press: both selection ends sit on the pressed cell, and the pixel is kept for the
      // second-press test.
      lastMouseX=x;
	      lastMouseY=y;
		  hasSelection=true;
		    
	       long cell;
		    cell=encodeCell(x,y);
   	        int col=(int)(cell&65535);
		    int row=(int)(cell>>16);
		    selEndRow=selStartRow=row;
	        selStartCol=selEndCol=col;
    }

    /**
     * A release on the press pixel with no word selection clears the selection to zeros; the
     * release also ends a word selection, so the next press acts again.
     */
    public final void mouseRelease(int x, int y) {
		    if(lastMouseX==x && lastMouseY==y && !selecting) {
			    hasSelection=false;
		        selEndRow=selStartRow=0;
 		        selEndCol=selStartCol=0;
			}
			selecting=false;
			refreshDisplay();
        }
   
    /**
     * Marks the old end row, the new end row and, when the end column moved, every row between
     * start and end as dirty, so only those rows are redrawn.
     */
    public final void mouseDrag(int x, int y) {
	     if(hasSelection) {
             screen.dirtyRows[selEndRow]=true;
      		 int oldEnd=selEndCol;
  		     long cell =encodeCell(x,y);
    	     selEndCol=(int)(cell&65535);
             selEndRow=(int)(cell>>16);
             screen.dirtyRows[selEndRow]=true;
			    if(selEndCol!=oldEnd) {
                      if(selStartRow<=selEndRow) {
                          for(int n=selStartRow;n<=selEndRow;n++) screen.dirtyRows[n]=true;
                      } else for(int n=selEndRow;n<=selStartRow;n++) screen.dirtyRows[n]=true;
	 	   	      }
		      refreshDisplay();
		      return;
		 }
	}

    public final void setLocalEcho(boolean enabled) {
    	localEcho=enabled;
    	terminal.setLocalEcho(localEcho);
    }

    /**
     * Marks rows ROWS down to 1; index 0 is never touched, since rows are numbered from 1.
     */
    public final void markAllRowsDirty(boolean reverse) {
	  reverseVideo = reverse;
         for(int i=ScreenBuffer.ROWS;i>0;i--) {
	       screen.dirtyRows[i] = true;
	   }
    }

     /**
      * Matches the exact, case-sensitive names; null or any other name gives 0, the plain style.
      */
     private static int fontStyleFromName(String sty) {
		int fontStyle = 0;

		if(sty!=null) {
			if(sty.equals("Bold")) fontStyle=Font.BOLD;
			if(sty.equals("Italic")) fontStyle=Font.ITALIC;
			if(sty.equals("Bold Italic")) fontStyle=(Font.BOLD+Font.ITALIC);
		}
		
		return fontStyle;
	}

    /**
     * Tries point sizes upward from 2 while columns plus one 'H' widths fit the width and 25 line
     * heights fit the height, and keeps the last size that fit. For example, width 800, padding 2
     * and scroll bar 15 give 783 pixels, so 80 columns need an 'H' width of 9 or less.
     */
    public final synchronized void recalcFontSize() {
    	int sbw,hh, ww, s; 
	int bestSize;
	boolean fits;
	if(scrollBar == null) return; 
       sbw=scrollBar.getWidth();
       // Before layout the scroll bar has width 0, so 15 pixels are assumed.
       if(sbw == 0 ) sbw=15;
    	    fits=true;
    	    s=1;
    	    bestSize=-1;
    	    ww=currentSize.width - (leftPadding + sbw);
    	    hh=currentSize.height;
    FontMetrics fm;
    	    while(fits) {
    	  		 s++;
    	         normalFont = new Font(fontName,fontStyleFromName(fontStyle), s);	
   	     		if((fm=getFontMetrics(normalFont)) != null) { 
                 	charWidth = fm.charWidth('H');
					charHeight = fm.getHeight();	
					if( ((1+screen.columns)* charWidth) <=ww
							    && (charHeight* 25)<=hh
					  ) {
							  fits=true;
					} else fits=false;    
                    if(fits) bestSize=s;					  
			    }
				// The search ends after size 51. If no size ever fits, bestSize stays -1.
				if(s>50) fits=false;
		}
		// If even size 2 does not fit, the loop stops at s equal to 2 and this falls back to size
		// 1.
		if(bestSize!=-1)  s=bestSize; else  s--;
    	        normalFont = new Font(fontName,fontStyleFromName(fontStyle), s); 
    	        boldFont = new Font(fontName,fontStyleFromName(fontStyle), s << 1);
   	     		fm=getFontMetrics(normalFont);
                 charWidth = fm.charWidth('H');
				charHeight = fm.getHeight();	
				fontAscent = fm.getAscent();
				// Ascent is kept positive for baseline arithmetic.
				if(fontAscent<0) fontAscent = -fontAscent;
				fontLineHeight=charHeight;
				// Spreads the spare height over 25 rows: with height 500 and a line height of 16,
				// each row becomes 16 + (500 - 400) / 25 = 20 pixels.
				charHeight = charHeight + ((hh-(charHeight*25)) / 25);
				maxAscent=fm.getMaxAscent();
				// The new cell size takes effect at the next layout.
				needsLayout=true;
    }

    /**
     * Copies each page parameter into its field, leaving the default when the parameter is absent
     * except where an else branch says otherwise. Then it builds the screen, the emulator and the
     * connection, and loads the key map; those objects exist only after this runs, so it must come
     * before connect or any drawing.
     */
    public final void readAppletParameters() {
        String propValue;

        if((propValue = getParameter("keylayout")) != null) {
            keyLayout = propValue;
        }

        // The license parameter replaces the demo banner text, which the license key check below
        // sums.
        if((propValue = getParameter("license")) != null) {
            demoBanner = propValue;
        }

        if((propValue = getParameter("termtype")) != null) {
            termType=propValue;
        }

        if((propValue = getParameter("font")) != null) {
            fontName=propValue;
        }

        if((propValue = getParameter("fontstyle")) != null) {
            fontStyle=propValue;
        }

        // A missing or empty user_ssh becomes null, which makes connect ask for credentials.
        if((propValue = getParameter("user_ssh")) != null) {
            if(propValue!=null) {

                if(propValue.length()!=0) {
                   sshUser = propValue;
                } else sshUser=null;
            } else sshUser = null;
        } else sshUser = null;

        // Only a non-empty password parameter is marked saved, so connect keeps it across
        // sessions.
        if((propValue = getParameter("password_ssh")) != null) {
            if(propValue!=null) {
                if(propValue.length()!=0) {
                    sshPassword = propValue;
                    sshPasswordSaved = true;
                } else sshPassword=null;
            } else sshPassword = null;
        } else sshPassword = null;

        // Format is trigger=text, split at the first '='; a newline is appended to the text.
        // "login:=guest" gives trigger "login:" and text "guest\n", while "login:=" leaves only
        // "\n", so the script is disabled.
        if((propValue = getParameter("script1")) != null) {
            int eq, len;
            if((eq = propValue.indexOf('=')) != -1) {
                script1Pending = true;
                script1Active  = true;
                script1Trigger = propValue.substring(0, eq);
                script1Text    = new String(propValue.substring(eq+1) + "\n");
                if(script1Text==null) {
                    script1Pending = false;
                    script1Active  = false;
                } else {
                    len = script1Text.length();
                    if(len<=1) {
                        script1Pending = false;
                        script1Active  = false;
                    }
                }
            }
        }

        if((propValue = getParameter("script2")) != null) {
            int eq, len;
            if((eq = propValue.indexOf('=')) != -1) {
                script2Pending = true;
               script2Active   = true;
                script2Trigger = propValue.substring(0, eq);
                script2Text    = new String(propValue.substring(eq+1) + "\n");
                if(script2Text==null) {
                    script2Pending = false;
                    script2Active = false;
                } else {
                    len = script2Text.length();
                    if(len<=1) {
                        script2Pending = false;
                        script2Active = false;
                    }
                }
            }
        }

        // The key must start with a letter from A to E and then either have '@' second or equal
        // that letter followed by a decimal number derived from the banner sum; any non-empty key
        // leaves demo mode, and an invalid one makes connect refuse.
        if((propValue = getParameter("license_key")) != null) {
            if(propValue.length()>0) {
                licenseKey = propValue;
                int sum=0;
                int i;
                for(i=0; i<demoBanner.length();i++) {
                    if(demoBanner.charAt(i)>' ') sum += ((int)(demoBanner.charAt(i))+27);
                }
                if(licenseKey.length()>0) {
                    switch(licenseKey.charAt(0)){
                       case 'A':
                       case 'B':
                       case 'C':
                       case 'D':
                       case 'E':
                           break;
                       default: licenseInvalid=true;
                    }
                    int sum4=sum * (int)licenseKey.charAt(0);
                    int sum3=sum4 * (int)(sum4&0xff);
                    int sum5=sum3&0xffff;
                    String sum6= new String(licenseKey.substring(0,1)+sum5);

                    if(licenseKey.charAt(1)=='@' || sum6.equals(licenseKey) ) { }
                    else licenseInvalid=true;
                    demoMode=false;
                }
             }
       }

       // The host parameter is assigned directly; when it is absent, the host of the page's
       // document base is used.
       if((host = getParameter("host")) == null) {
                host = getDocumentBase().getHost();
       }

        // A non-numeric margin makes the Integer constructor throw NumberFormatException.
        if((propValue = getParameter("margin")) == null) {
               printMargin = 36;
        } else printMargin = (new Integer(propValue)).intValue();

        if((propValue = getParameter("port")) == null) {
                port = "23";
        } else port = propValue;

        if((responseString = getParameter("response")) == null) {
                responseString = "KESTRELWARE_TELNET";
        }

        // Each boolean parameter is true only when its text is exactly "true"; any other value
        // sets false.
        if((propValue = getParameter("tool_bar")) != null) {
                showToolBar = propValue.equals("true");
        }

        if((propValue = getParameter("menu_bar")) != null) {
                showMenuBar = propValue.equals("true");
        }

        if((propValue = getParameter("nodialog")) != null) {
                noDialog = propValue.equals("true");
        }

        if((propValue = getParameter("show_fxx")) != null) {
                showFunctionKeys = propValue.equals("true");
        }

        if((propValue = getParameter("ssh2")) != null) {
                useSsh = propValue.equals("true");
        }

        if((propValue = getParameter("keepalive")) != null) {
                keepAlive = propValue.equals("true");
        }

        if((propValue = getParameter("negotiate")) != null) {
                negotiate = propValue.equals("true");
        }

        if((propValue = getParameter("debug")) != null) {
                debugLog = propValue.equals("true");
        }

        if((propValue = getParameter("autoconnect")) != null) {
                 autoConnect = propValue.equals("true");
        }

        if((propValue = getParameter("local_echo")) != null) {
                localEcho = propValue.equals("true");
        }

        if((propValue = getParameter("new_line")) != null) {
                 newLineMode = propValue.equals("true");
        }

       if((propValue = getParameter("scroll_wheel")) != null) {
                scrollWheelEnabled = propValue.equals("true");
        }

        if((propValue = getParameter("scroll_bar")) != null) {
                showScrollBar = propValue.equals("true");
        }

        // Colors use parseColor, so anything but "#rrggbb" becomes black.
        if((propValue = getParameter("color_bg")) != null) {
                bgColor = parseColor(propValue);
        }

        if((propValue = getParameter("color_fg")) != null) {
                fgColor = parseColor(propValue);
        }

        if((propValue = getParameter("color_bold")) != null) {
                boldColor = parseColor(propValue);
        }

        if((propValue = getParameter("color_cursor")) != null) {
                cursorColor = parseColor(propValue);
        }

        // Built after the parameters because connection.init takes negotiate and attachScreen
        // takes responseString; recalcFontSize then needs screen.columns.
        screen = new ScreenBuffer();
        screen.init(telnet.this,200);
        terminal = new TerminalEmulator();
        connection = new TelnetConnection();
        connection.init(terminal,telnet.this,negotiate);
		terminal.attachScreen(screen,responseString);
		recalcFontSize();
		terminal.setLocalEcho(localEcho);
        terminal.setAutoWrap(autoWrap);
        terminal.setNewLineMode(newLineMode);
        needsLayout = true;
		markAllRowsDirty(false);

        // "default" loads the resource "keys" beside the class; any other layout is a path
        // resolved against the page's document base.
        try {
            URL keyURL;
            if(keyLayout.equals("default")) {
                keyURL = getClass().getResource("keys");
            } else {
                keyURL = new URL(getDocumentBase(), keyLayout);
            }
               loadKeyMap(keyURL);
            } catch(Exception e) {
                      terminal.feed("Cannot load keyboard map file >" + keyLayout + "< from host. Missing files or access rights problem\n\r");
                      repaint();
        }
    }

    /**
     * Selects columns 1 to screen.columns on rows 1 to ROWS, matching the 1-based numbering of
     * encodeCell.
     */
    final void selectAll() {
    	selStartCol=selStartRow=1;
    	selEndCol=screen.columns;
        selEndRow=ScreenBuffer.ROWS;
    	hasSelection=true;
    	refreshDisplay();
    }

	/**
	 * Normalises the selection so it runs top to bottom and, on every row, left to right: each row
	 * is copied from the lower of the two columns to the higher.
	 */
	final void copySelection() {

	    // The clipboard is fetched inside the try, so a refused access lands in the
	    // SecurityException or Error handler, which return before the selection is cleared.
	    Clipboard systemClipboard;

   	   	try {
   	   		if(!hasSelection) return;
   	   	   int startRow,endRow;
   	   	   int startCol,endCol;
   	   	   // When the end row lies above the start, both rows and columns are swapped, so the text
   	   	   // runs top to bottom.
   	   	   if(selStartRow>selEndRow) {
   	   		   startRow=selEndRow;
   	   		   endRow=selStartRow;
   	   		   startCol=selEndCol;
   	   		   endCol=selStartCol;
   	   	   } else {
   	   		 if(selStartRow<selEndRow) {
    	   		   startRow=selStartRow;
    	   		   endRow=selEndRow;
    	   		   startCol=selStartCol;
    	   		   endCol=selEndCol;
    	   	   } else {
    	   		   startRow=endRow=selStartRow;
    	   		   if(selStartCol>selEndCol) {
    	   			   startCol=selEndCol;
    	   			   endCol=selStartCol;
    	   		   } else {
    	   			   startCol=selStartCol;
    	   			   endCol=selEndCol;
    	   		   }
    	   	   }
   	   	   }
   	   	   // On several rows too, the columns run left to right.
   	   	   if(startCol>endCol) {
   	   	   	   int col=startCol;
   	   	   	   startCol=endCol;
   	   	   	   endCol=col;
   	   	   }
   	   	   String s="";
   	   	   // Takes the low byte of each cell as a character and puts a newline between rows, with
   	   	   // none after the last row.
   	   	   for(int n=startRow;n<=endRow;n++) {
   	   		for(int m=startCol;m<=endCol;m++) {
   	   			s=s+ (char)(screen.getRow(n)[m]&255);
  	   		}
   	   		if(n!=endRow) s=s + "\n";
   	   	   }
   	       // Adds a trailing NUL, which pasteFromClipboard removes again.
   	       s=s+'\0';
   	       systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
   	       Transferable transferable = new StringSelection(s);
   	       systemClipboard.setContents(transferable, null);   	       
   	   } catch(SecurityException e) {
 	      showWarning("Your browser rejects access to the clipboard");
   	   	return;
   	   } catch(Error e) {
     	      showWarning("Your browser rejects access to the clipboard");
       	   	return;
       }
       // Only a successful copy clears the selection.
       selStartCol=selStartRow=0;
      	selEndCol=selEndRow=0;
      	hasSelection=false;
      	refreshDisplay();	    
	}

	/**
	 * True only when the clipboard holds a non-empty string; any failure, including a missing
	 * string flavor, gives false.
	 */
	final boolean clipboardHasText() {
		 Toolkit toolkit = getToolkit();
		 Clipboard systemClipboard;
		 try {
			 Transferable transferable = null;
		     systemClipboard =  toolkit.getSystemClipboard();
		     transferable = systemClipboard.getContents(this);

		     if(transferable != null) {
			   String b= (String)transferable.getTransferData(DataFlavor.stringFlavor);
			   if(b!=null) {
			      if(b.length()>0) return true;
			   }
		     }
		     return false;
		 } catch(IOException e) {
		 	    return false;	
		 } catch(Exception e) {
		  		return false;	
		}
	}

	/**
	 * Sends the clipboard text to the host as if typed, bytes unchanged, over telnet or SSH; on
	 * SSH without a session it returns silently.
	 */
	final void pasteFromClipboard() {

	    Toolkit toolkit = getToolkit();
	    try {
	       Clipboard systemClipboard;
		   Transferable transferable = null;
	       systemClipboard =  toolkit.getSystemClipboard();
	       transferable = systemClipboard.getContents(this);
	       
	       if(transferable == null) {
	    	   showWarning("Clipboard is empty");
	    	   return;
		 }
	       
	       String b= (String)transferable.getTransferData(DataFlavor.stringFlavor);
	       byte p[];
	       // getBytes uses the platform default charset.
	       p= b.getBytes();
	       // drop the terminating zero added by copySelection
	       if(p!=null && p.length>0 && p[p.length-1]==0) {
	    	   // Copies all bytes but the last into a shorter array.
	    	   byte r[];
	    	   r = new byte[p.length-1];
	    	   for(int n=0;n<r.length;n++) r[n]=p[n];
	    	   p=r;
	       }
	       
	       if(!useSsh) connection.writeEscaped(p,p.length);
	        else {
                  if(sshSession==null) return;
                  sshSession.sendChannelData(p, p.length);
	        }
	                
	    } catch(IOException e) {
	    	showWarning("Unknown type of data in clipboard (IO Error)");    
	    } catch(Exception e) {
	    	showWarning("Unknown type of data in clipboard (IO Error)");    	    	
	    } catch(Error e) {
	 	      showWarning("Your browser rejects access to the clipboard");
	 	   	return;
	 	   }
	  }

    // maps a pixel position to a screen cell, packed as (row << 16) + column
    private long encodeCell(int x, int y) {
            // The half-cell offset moves the boundaries to the middle of each cell: with charWidth
            // 10 and padding 2, x = 15 gives column 1 and x = 16 gives column 2.
            int ox = leftPadding+(charWidth/2);
            y=y-charHeight/2;
            x=x-ox;
            int row=(y+1)/charHeight+1;
            int col=(x+1)/charWidth+1;
	    
       // Clamps rows to 1 to 27 and columns to 1 to 132, so a drag outside the area still yields a
       // valid cell.
       if(row<=0) row=1;
       if(row>27) row=27;

       if(col<=0) col=1;
       if(col>132) col=132;
       return (row<<16)+col;
    }

    /**
     * Asks for a repaint only if none is pending, but always refreshes the status bar from the
     * emulator's cursor.
     */
    public final void refreshDisplay() {

		if(!needsRepaint) {
				needsRepaint = true;
   			    repaint();
            }
 		if(terminal!=null) {
			updateStatus(terminal.column, terminal.row);
		}
    }
    
    /**
     * Forces a new layout and a redraw of every row.
     */
    public final void invalidateScreen() {
 		needsLayout=true;
		for(int i=ScreenBuffer.ROWS;i>0;i--) {
	         screen.dirtyRows[i] = true;
     	}
	    refreshDisplay();
    }

    /**
     * Characters that are not hex digits count as 0.
     */
    private static int hexDigitValue(char c) {
    	if(c>='0' && c<='9') return c-'0'; else
    		if(c>='A' && c<='F') return 10+(c-'A'); else
    			if(c>='a' && c<='f') return 10+(c-'a'); else
        		return 0;
    }
    
	/**
	 * Only a seven-character "#rrggbb" is parsed: "#1A2b3C" gives 26, 43, 60. Any other length
	 * gives black, and an empty string makes charAt(0) throw.
	 */
	private Color parseColor(String s) {
	         int r=0, g=0, b=0;
		 int len = s.length();
                 if(s.charAt(0)=='#' && len==7) {
                        r= (hexDigitValue(s.charAt(1))<<4) + hexDigitValue(s.charAt(2));
                        g= (hexDigitValue(s.charAt(3))<<4) + hexDigitValue(s.charAt(4));
                        b= (hexDigitValue(s.charAt(5))<<4) + hexDigitValue(s.charAt(6));
                 }
		 return new Color(r,g,b);
	}
   
	/**
	 * Each line not starting with '#' is handed to defineKeySequence. An empty line makes
	 * charAt(0) throw, so reading stops there and the error message is shown; try-with-resources
	 * closes the stream either way.
	 */
	private void loadKeyMap(URL country) {
		
		try(DataInputStream d= new DataInputStream(country.openStream())) {
		   
		   String s;
		   while((s=d.readLine())!=null) {	   
	           if(s.charAt(0)!='#') {
	        	   terminal.defineKeySequence(s);
	           }
		   }
		} catch(Exception e) {
		    terminal.feed("Cannot load keyboard map file >"+keyLayout+"< from host. Missing files or access rights problem\n\r");
		    repaint();
		}
	}
  
	/**
	 * Opens tracetelnet.txt in the working directory on first use; if that fails, logging is
	 * turned off and the emulator shows why. Errors while writing are ignored.
	 */
	public final void logDebugData(byte[] b) {
		   if(debugStream==null) {
			   try {
		                 debugStream = new FileOutputStream("tracetelnet.txt");
			   } catch(Exception e) {
				   debugLog=false;
				   terminal.feed("Cannot save debug information as to security restrictions.\r\n\n");
                    repaint();
                    return;
			   }
			   terminal.feed("All data from host is saved in debug file: tracetelnet.txt\r\n\n");
               repaint();
		   }
		   try {
			   debugStream.write(b);
		   } catch(Exception e) { }
	}

  /**
   * Disconnects whenever the applet is stopped.
   */
  @Override
  public void stop() {
        disconnect();
  }

  @Override
  public void destroy() {
        // The trace file stays open over all sessions and is closed when the applet goes.
        if(debugStream!=null) {
            // Close errors are ignored, since the applet is going away.
            try {
                debugStream.close();
            } catch(IOException e) { }
        }
  }

  /**
   * Worker loop: starts the connection, then polls every 20 ms until it is connected or has
   * failed. When connected, each chunk read is fed to the emulator, or to the SSH packet builder,
   * and then the loop waits for the repaint. Any exception closes the socket, warns unless the
   * user disconnected, and ends this thread.
   */
  @Override
  public void run() {
		  connecting=true;
		  connectProgress=0;

                  connection.connect(host, port);

		// The label lets the inner branches go back to the outer loop, which checks workerThread
		// again.
		readLoop:
				while(workerThread!=null) {
				  try {
	                do {
	                   if(connection.isConnected()) {
 		  	             connected=true;
	                     connecting=false;
	                     byte[] data=connection.read(useSsh);
                         String vt100 = new String(data, 0);
					     
					     // Any received data clears the selection and redraws the whole screen,
					     // since the text under it may have changed.
					     if(data!=null && data.length>0) {
					        if(hasSelection) {
				            	hasSelection=false;
				            	invalidateScreen();
				            }
					        
                                                  if(useSsh) {
                                                     processSshData(data, data.length);
                                                  } else {
							     // Triggers are searched only within this one chunk, so a trigger
							     // split across two reads does not match.
							     if(script1Pending && vt100.lastIndexOf(script1Trigger)!=-1) {
							      for(int n=0;n<script1Text.length();n++) sendChar( script1Text.charAt(n));
							      script1Pending=false;
							     }

							     if(script2Pending && vt100.lastIndexOf(script2Trigger)!=-1) {
							     for(int n=0;n<script2Text.length();n++) sendChar( script2Text.charAt(n));
							     script2Pending=false;
							  }

							 // A true return from feed signals that takeResponse may hold bytes to
							 // answer the host with.
							 if(terminal.feed(vt100)) {
								byte[] response=terminal.takeResponse();
								if(response.length>0) {
								try {
								    connection.writeEscaped(response,response.length);
								} catch(IOException e) {
								   	    showWarning("Failed to send data to host.");
								}
							    }
					          }
                                                  }

						  if( terminal!=null) {
						      updateStatus(terminal.column, terminal.row);
					      }
						// Applies any pending scroll-bar offset and then resets the bar to its
						// resting value of 200.
						if(scrollValue!=200) {
							screen.scrollBy(200-scrollValue);
							scrollValue=200;
							for(int i=ScreenBuffer.ROWS;i>0;i--) {
							       screen.dirtyRows[i] = true;
							}
							scrollBar.setValue(200);
						}
	
						if(!needsRepaint) {
						    needsRepaint = true;
						    repaint();
                        }

						// wait for the paint to finish before reading more
						int toW=0;
						// Sleeps in 10 ms steps, about 2 seconds at most, until the paint code
						// clears needsRepaint, so the loop cannot read faster than the screen is
						// drawn.
						while(++toW<200 && needsRepaint) {
							try {
								 Thread.sleep(10);
								} catch(InterruptedException ex) {
							}
						}
						if(toW==200) {
						  System.out.println("WARNING: Timeout on paint");
					    }
						continue readLoop;
				   }
						// Connected but nothing read: waits 20 ms before trying again.
						try {
						      Thread.sleep(20);
						} catch(InterruptedException ex) { }	
						continue readLoop;
	                   }
		   		         // Not connected yet: polls every 20 ms; the do-while ends only when the
		   		         // connection reports failure.
		   		         try {
		   		             Thread.sleep(20);
		   		         } catch(InterruptedException ex) {}
	                } while(!connection.isFailed());

	                	   // A name lookup failure gets its own message; any other failure names
	                	   // the host and port.
	                	   if(connection.isLookupFailed()) {
	                		   showWarning("DNS name lookup for name : "+host+ " has failed. Wrong spelling?");
			   		   } else        showWarning("Failed to connect: "+ host + ":"+port);
	                	   connected=false;
	                	   connecting=false;
	                       return;
	            
				} catch(Exception ex) { try {
					   System.out.println("exception in run"+ex);
					   connection.closeSocket();
					   connected=false;
					   if(!userDisconnect) showWarning("Connection has been closed");
				   } catch(IOException exy) {
					   showWarning("Connection has been closed with error(s)");
				   }
				   updateTitle(false);
				   // Ends this worker thread from inside after the cleanup above.
				   workerThread.stop();
				}
			}
		}
	  
	  /**
	   * Characters below space go to translateKey as both key code and character; printable ones
	   * go with key code 0, so script text such as "guest\n" sends its newline as a control key.
	   * It sends and echoes the same way as sendFunctionKey.
	   */
	  private void sendChar(char c) {

	       byte[] hostCode;

           if(c<' ') {
              hostCode = terminal.translateKey(c,
                              c,
                                  false,
                                  false,
                                  false,
                                  false);
           } else {
               hostCode = terminal.translateKey(0,
                   c,
                       false,
                       false,
                       false,
                       false);
           }
		   if(hostCode.length>0 && hostCode[0]!=0) {

                if(terminal.getLocalEcho()) {
           		 terminal.feed(new String(hostCode,0,0,hostCode.length));
   				 refreshDisplay();
		   	    }

		   try {
		 	  if(useSsh)  {
                                if(sshSession!=null) {
                                 sshSession.sendChannelData(hostCode, hostCode.length);
				}
                           } else connection.writeEscaped(hostCode,hostCode.length);
		   } catch(IOException ex) {
			 terminal.feed("Failed to send data to host.\n\r");
			 refreshDisplay();
		   }		   				
	       }
		   
		   if( terminal!=null) {
			   updateStatus(terminal.column, terminal.row);
		   }  		
	   }
	  
	   /**
	    * Records a pending input on every mouse press and requests a repaint.
	    */
	   final void markInputPending() {
			  inputPending=true;
			  refreshDisplay();
	  }

	// the title text is built but not shown anywhere
	private synchronized void updateTitle(boolean set) {    
	  // Always ends with refreshDisplay, so the status bar is redrawn after connecting or
	  // disconnecting.
	  if(set) {
	     StringBuffer nt = new StringBuffer(" Kestrel Term - ");
	     new String(nt.append(host));
	  } else {
	     StringBuffer nt=new StringBuffer(" Kestrel Term");
	     new String(nt);
	   }
	     refreshDisplay();
	}
	
	/**
	 * Shows a message dialog owned by the enclosing Frame and then gives focus back to the applet.
	 */
	void showWarning(String err) {
        Container c=getParent();
        while(!(c instanceof Frame)) {
            c = c.getParent();
        }
	    MessageDialog dlg= new MessageDialog((Frame)c,"Warning",err);
	    dlg.setVisible(true);
	    requestFocusInWindow();
	}
	
	/**
	 * Closes the socket only while the worker is alive; the 500 ms sleep gives the worker time to
	 * leave its loop before the title is reset.
	 */
	private void disconnect() {
        connected=false;
	    userDisconnect=true;
				if(workerThread != null) {
					if(workerThread.isAlive()) {
						try {
								connection.closeSocket();
						} catch(IOException ex) {
								showWarning("Failed to disconnet");
						}
				   	}
					try {
				   	    Thread.sleep(500);
					} catch(InterruptedException ex) { }
	
					updateTitle(false);
			    }
	}

	public final void connect(String host, String portString) {
		// throws NumberFormatException for a non-numeric port
		new Integer(portString).intValue();

		// Each connect resets the SSH state; for SSH it builds a fresh session and asks for
		// credentials unless both user and password are set, and cancelling the dialog aborts the
		// connect.
		sshVersionSent = false;
		if(useSsh) {
			 sshSession = new SshSession(telnet.this);
			 sshSession.reset();
			 sshBufferLength = 0;
		     sshVersionSent = false;
		     sshPacketPending = false;    

			if(sshUser == null || sshUser.length() ==0 || sshPassword == null || sshPassword.length() == 0) {

				Container c=getParent();
				while(true) {				
					if(c instanceof Frame ) {
						break;
					} else {
						c = c.getParent();
					}
				}
				
				SshLoginDialog sshDlg= new SshLoginDialog((Frame)c,sshUser,sshPassword);
	            sshDlg.setVisible(true);
	            if(sshDlg.isConfirmed()) {
	            	requestFocusInWindow();
	            	sshSession.username =sshDlg.getUser();
	            	sshSession.password =sshDlg.getPassword();	            	
	            } else {
	            	requestFocusInWindow();
	            	return;
	            }
				
			} else {
				sshSession.username = sshUser;
				sshSession.password = sshPassword;
			}
		}

		// An unsaved password is dropped after being handed to the session, so the next connect
		// asks again.
		if(!sshPasswordSaved) sshPassword=null;

		demoCountdown = demoSeconds;                

		this.host=host;
		this.port=portString;
		// Checked after host and port are stored, so an invalid license still updates them but
		// starts no thread.
		if(licenseInvalid) {
			showWarning("License name/key pair is not valid!");
			return;
		}

      // The scroll bar goes back to its resting value, so no stale offset is applied to the new
      // session.
      scrollBar.setValue(200);

	  if(this.host==null) {
		showWarning("Missing the server address, cannot make a connection to nothing!");
		return;
	  }
		userDisconnect=false;
		// One worker thread per connect, at minimum priority, running run on this object.
		workerThread=new Thread(this);
                workerThread.setPriority(Thread.MIN_PRIORITY);
		workerThread.start();
		updateTitle(true);	
	}
	
	/**
	 * Works like recalcFontSize but needs columns plus 12 'H' widths across and 32 lines down.
	 * Spare height is spread as hh minus 36 lines over 32: with hh 720 and a line height of 18,
	 * that gives 18 + (720 - 648) / 32 = 20.
	 */
	private void computePrintFont(int ww,int hh) {
		int s=1;
		boolean fits=true;
		int bestSize=-1;
		FontMetrics fm;
    	while(fits) {
    		s++;
    	    printFont = new Font(fontName,fontStyleFromName(fontStyle), s);
    	    if((fm=getFontMetrics(printFont)) != null) {
                  	printCharWidth = fm.charWidth('H');
 					printLineHeight = fm.getHeight();	
 					if( ((12+screen.columns)* printCharWidth) <=ww
 							    && (printLineHeight<<5)<=hh
 					  ) {
 							  fits=true;
 					} else fits=false;
 					if(fits) bestSize=s;
 			}
 			if(s>50) {
 				fits=false;
 			}
		}
    	if(bestSize!=-1) s=bestSize; else s--;
    	printFont = new Font(fontName,fontStyleFromName(fontStyle), s);
   	    fm=getFontMetrics(printFont);
 	    printCharWidth = fm.charWidth('H');
		printLineHeight = fm.getHeight();
	    printLineHeight = printLineHeight + ((hh-(36*printLineHeight)) / 32);
	}
	
	private void printScreen() {
	      // The dialogs below are opened without this Frame.
	      Container c=getParent();
	      while(!(c instanceof Frame)) {
	        c = c.getParent();
	      }
	 try {
	      PrinterJob job = PrinterJob.getPrinterJob();
	  
	      PageFormat defaultFormat = job.defaultPage();
	      // pageDialog returns the same object it was given when the user cancels, so the identity
	      // test means nothing is printed on cancel.
	      PageFormat pageFormat=job.pageDialog(defaultFormat); 
           if (pageFormat != defaultFormat) {
        	   
                job.setJobName("Telnet");

                Paper p = pageFormat.getPaper();
               		// Shrinks the printable area by printMargin on every side.
               		p.setImageableArea(printMargin,printMargin,p.getWidth()-2.0*printMargin,p.getHeight()-2.0*printMargin);
                pageFormat.setPaper(p);

                job.setPrintable(new PagePrinter(telnet.this), pageFormat);

                System.out.println("print "+pageFormat.getWidth()+"  "+pageFormat.getHeight()+" orientation= "+pageFormat.getOrientation()+ " "+PageFormat.LANDSCAPE);

                // In landscape the paper's height and width are passed swapped, so the fit uses the
                // rotated page.
                boolean landscape=pageFormat.getOrientation()==PageFormat.LANDSCAPE;
                        // The width and height passed here are what computePrintFont fits the font
                        // to, before PagePrinter draws.
                        if(landscape) {
	          computePrintFont((int)p.getHeight(),(int)p.getWidth());
                        } else {
                          computePrintFont((int)pageFormat.getWidth(),(int)pageFormat.getHeight());
			}
                try {
                    job.print();                
                }
                catch(PrinterException e) {
                    showWarning("Print job failed : "+e);       
                }
           }	      
	 } catch(Exception e) {
	   	   showWarning("Your browser rejects access to the printer");
		   return;	       
	 } catch(Error e) {
	   	   showWarning("Your browser rejects access to the printer(2) ");
		   return;	       
	 }
	}

	/**
	 * Maps each byte to the char of the same value from 0 to 255, feeds it to the emulator and
	 * sends any response over SSH or telnet. It then applies the pending scroll and requests a
	 * repaint like the read loop, but does not wait for the paint.
	 */
	public final void receiveHostData(byte[] data, int start,int len) {
		
		char[] vt100=new char[len];
		
        for(int n=0;n<len;n++) {
			vt100[n]=(char)(data[n+start]&0xff);
        }
		
		String vt100S=new String(vt100);

		if(terminal.feed(vt100S)) {
			byte[] response=terminal.takeResponse();
			if(response.length>0) {
				try {
					    if(useSsh) {
                                               if(sshSession!=null) {
                                                 sshSession.sendChannelData(response, response.length);
                                               }
                                            } else connection.writeEscaped(response,response.length);
				} catch(IOException e) {
				   	    showWarning("Failed to send data to host.");
				}
			}
	    } 
		
		  if( terminal!=null) {
		      updateStatus(terminal.column, terminal.row);
	      }
		
		  if(scrollValue!=200) {
				screen.scrollBy((200-scrollValue));
				scrollValue=200;
				for(int i=ScreenBuffer.ROWS;i>0;i--) {
				   screen.dirtyRows[i] = true;
				}
				scrollBar.setValue(200);
		      }
				
				if(!needsRepaint) {
				    needsRepaint = true;
				    repaint();
	  	     }
	}

	/**
	 * With clearP, the stored SSH password is dropped as well, so the next connect asks again.
	 */
	final void failAndDisconnect(String err, boolean clearP) {
		showWarning(err);
		disconnect();
		if(clearP) sshPassword=null;
	}
	
	/**
	 * Writes SSH packets with writeRaw, unlike the telnet data, which goes through writeEscaped;
	 * without a connection the packet is dropped.
	 */
	public final void sendSsh2Data(byte[] packet, int len) {
		
		  if(connection==null) return;
		   try {
			  connection.writeRaw(packet,len);
		   } catch(Exception ex) {
			showWarning("Failed to send ssh2 data to host.");
		   }
	}
	
	/**
	 * Appends the chunk to sshBuffer and then takes out as many whole units as are present. The
	 * first unit is the peer's version line, answered with this side's line. After that come
	 * packets: a 4-byte length plus 4, plus 20 more once the session is connected. For example,
	 * length field 28 unencrypted gives 32 bytes, and in a 40-byte buffer 8 bytes remain for the
	 * next pass.
	 */
	private void processSshData(byte[] in, int len) {

	 // A chunk that would overflow the buffer ends the session instead of being partly stored.
	 if(len+sshBufferLength>65535) {
			 System.out.println("ssh overrun");
		     failAndDisconnect("SSH data overrun",false);	
		     return;
	 }
	 
	 for(int n=0; n<len; n++) {
		sshBuffer[sshBufferLength+n]=in[n];
	 }
	 sshBufferLength+=len;
	 
	 while(true) {
		boolean dataReady=true;
		int packetLen=0;
	 
		if(!sshVersionSent) {
			dataReady=false;
			// Only the first newline counts; packetLen is the length of the version line including
			// it.
			for(int n=0; n<sshBufferLength;n++) {
			  if(sshBuffer[n]=='\n' && !dataReady) {
			    dataReady=true;
			    packetLen=n+1;
			  }
			}
		}
	
		if(!sshVersionSent && dataReady) {
			String sshVersion="SSH-2.0-1.0.00\n";
			byte packet[] = sshVersion.getBytes();
			// The session receives both version strings, this side's and the buffered peer line.
			sshSession.setVersions(packet,sshBuffer,sshBufferLength);
			sendSsh2Data(packet,packet.length);
			sshVersionSent=true;
			// Bytes after the version line, such as the peer's first packet, stay for the next pass.
			sshBufferLength-=packetLen;
			for(int n=0;n<sshBufferLength;n++) sshBuffer[n] = sshBuffer[n+packetLen];
			continue;
		}

		// A length field needs at least 4 bytes; with less, the loop waits for the next chunk.
		if(sshBufferLength<4) return;

		if(sshSession.connected && !sshPacketPending) {
			// An encrypted header needs 8 bytes before decryptHeader can show the length.
			if(sshBufferLength<2*4) return;
			sshSession.decryptHeader(sshBuffer);
			packetLen=SshSession.readInt(sshBuffer,0);
			// A length outside 0 to 1048575 is treated as 0, so the packet shrinks to its fixed
			// overhead.
			if(packetLen<0 || packetLen>1048575) packetLen=0;			
			sshPacketPending=true;
		} else {
			packetLen=SshSession.readInt(sshBuffer,0);			
		}
		
		if(packetLen<0 || packetLen>1048575) packetLen=0;
		
		packetLen+=4;
		if(sshSession.connected) packetLen=packetLen+20;
		
                // The whole packet has not arrived; returning keeps the buffer and the pending
                // flag for the next chunk.
                if(sshBufferLength<packetLen) return;
		
		sshPacketPending=false;
		
		byte[] packet;
		packet=new byte[packetLen];
		for(int n=0; n<packetLen; n++) {
		  packet[n]=sshBuffer[n];
		}

		// Shifts the remaining bytes to the front, so the next packet's length field sits at
		// offset 0.
		if(sshBufferLength>packetLen) {
			sshBufferLength=sshBufferLength-packetLen;
	  		for(int n=0;n<sshBufferLength;n++) sshBuffer[n] = sshBuffer[n+packetLen];
		} else sshBufferLength=0;
		
		sshSession.receivePacket(packet,packetLen);
	 }
	}

	/**
	 * Connect, disconnect and print are always added; copy and paste only with showEditButtons,
	 * and the twenty text buttons F1 to F20 only with showFunctionKeys. The image name given to
	 * each button becomes its command.
	 */
	JToolBar createToolBar() {
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.setBackground(toolBarColor);
		toolBar.setMargin(new Insets(5,5,5,5));
		connectButton = addToolButton(toolBar,true, "", "connect", "open a session to a server");
		disconnectButton = addToolButton(toolBar,true, "", "disconnect", "close a session");
		if(showEditButtons) {
			toolBar.addSeparator();
			copyButton=addToolButton(toolBar,true, null,"copy", "Copy selection to the clipboard");
			pasteButton=addToolButton(toolBar,true, null,"paste", "Paste selection from the clipboard");
		}
		toolBar.addSeparator();
		addToolButton(toolBar,true, null, "print", "Send screen copy to a printer");
		if(showFunctionKeys) {
			toolBar.addSeparator();
			toolBar.addSeparator();
			addToolButton(toolBar,false, "f1","f1", "Function key F1");
			addToolButton(toolBar,false, "f2","f2", "Function key F2");
			addToolButton(toolBar,false, "f3","f3", "Function key F3");
			addToolButton(toolBar,false, "f4","f4", "Function key F4");
			addToolButton(toolBar,false, "f5","f5", "Function key F5");
			addToolButton(toolBar,false, "f6","f6", "Function key F6");
			addToolButton(toolBar,false, "f7","f7", "Function key F7");
			addToolButton(toolBar,false, "f8","f8", "Function key F8");
			addToolButton(toolBar,false, "f9","f9", "Function key F9");
			addToolButton(toolBar,false, "f10","f10", "Function key F10");
			addToolButton(toolBar,false, "f11","f11", "Function key F11");
			addToolButton(toolBar,false, "f12","f12", "Function key F12");
			addToolButton(toolBar,false, "f13","f13", "Function key F13");
			addToolButton(toolBar,false, "f14","f14", "Function key F14");
			addToolButton(toolBar,false, "f15","f15", "Function key F15");
			addToolButton(toolBar,false, "f16","f16", "Function key F16");
			addToolButton(toolBar,false, "f17","f17", "Function key F17");
			addToolButton(toolBar,false, "f18","f18", "Function key F18");
			addToolButton(toolBar,false, "f19","f19", "Function key F19");
			addToolButton(toolBar,false, "f20","f20", "Function key F20");
		}
		return toolBar;
	}

	/**
	 * The three labels are added in the order updateStatus reads them with getLabel 0, 1 and 2;
	 * the third label's spaces reserve its width.
	 */
	StatusPanel createStatusPanel() {
		statusText = new JLabel("Kestrel Term for Java", JLabel.LEFT);
		List list = new ArrayList();
		list.add(new JLabel("offline"));
		list.add(new JLabel("1,1"));
		list.add(new JLabel("                                      "));
		return new StatusPanel(statusText, list);
	}

	// binds F1..F12 in the whole window to the function key actions
	void bindFunctionKeys() {
		// WHEN_IN_FOCUSED_WINDOW makes F1 to F12 reach their actions whichever child has focus;
		// displayArea must already sit in a root pane when this runs.
		ActionMap actionMap = displayArea.getRootPane().getActionMap();
		InputMap inputMap = displayArea.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		for(int n=1;n<=12;n++) {
			inputMap.put(KeyStroke.getKeyStroke("F"+n), "functionKey"+n);
			actionMap.put("functionKey"+n, new FunctionKeyAction(this, n));
		}
		displayArea.getRootPane().setActionMap(actionMap);
		displayArea.getRootPane().setInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW, inputMap);
	}
}
