/*
 * Paints the terminal screen from the client's ScreenBuffer and passes menu commands and mouse
 * events back to the telnet client. paintComponent marks every row dirty and forces a full
 * background fill. paintScreen then redraws only rows that are dirty, that follow a double-height
 * top row, or that hold the cursor now or held it on the last paint. Within a row, cells with the
 * same attribute byte are merged into a single drawChars run. Colours come from the reverse video,
 * blink, bold, inverse, selection and cursor bits, and line graphics are drawn with drawLine.
 * actionPerformed dispatches on command strings to dialogs, colour and font choices, clipboard
 * actions, scroll options, and connect or disconnect. Mouse handlers forward pixel coordinates to
 * the client.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.JColorChooser;
import javax.swing.JPanel;

final class TerminalPanel extends JPanel implements ActionListener, MouseListener, MouseMotionListener {

	/**
	 * Shared client state. Colours, fonts, metrics, the screen buffer and the connection all live
	 * there.
	 */
	private  telnet client;

	TerminalPanel(telnet client)
	{
		super();
		this.client=client;
		setBackground(Color.black);
		// The panel is its own mouse listener, and every mouse callback forwards to the client.
		addMouseListener(this);
		addMouseMotionListener(this);

	}

	/**
	 * Returning true lets the panel take keyboard focus.
	 */
	public final boolean isFocusable()
	{
		return true;
	}

	public final void paint(Graphics g)
	{
		// paint goes straight to paintComponent, so the usual border and child painting of
		// JComponent.paint does not run.
		paintComponent(g);
	}

	public final void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		
		// The size is stored first so that paintScreen can compare it with the last painted width
		// and height.
		client.currentSize = getSize();
		if(g != null && client.screen!=null)
		{
			// A system paint may have cleared anything, so the whole background is filled and rows
			// 1 to ROWS are redrawn. Rows are indexed from 1.
			client.needsLayout = true;
			for(int i=1;i<=ScreenBuffer.ROWS;i++)
				client.screen.dirtyRows[i] = true;

			client.needsRepaint = false;
			paintScreen(g);
		}
		else
		{
			if(telnet.DEBUG){System.out.println("Strange Paint event");}
		}
	}


	/**
	 * Thin wrapper so the line-graphics cases read as plotting one segment each.
	 */
	private static void plot(Graphics g, int startX,int startY,int endX,int endY)
	{
		g.drawLine(startX,startY,endX,endY);
	}

	private synchronized void paintScreen(Graphics g)
	{
		// One extra slot because columns are indexed from 1. Index 0 stays unused.
		char[] buff = new char[client.screen.columns + 1];
		// set for a wide bold row, forces the following row to be redrawn
        	int fontshift = 0;
		// The cursor is drawn only when the terminal reports it visible, input is pending, the
		// client is connected, and scrollValue is exactly 200.
		boolean showCursor = client.terminal.getCursorVisible();
		if(client.inputPending == false || client.connected == false) showCursor = false;
		if(client.scrollValue != 200) showCursor = false;
		// When the width or the height differs from the last painted size, the scroll, the font and
		// the layout are rebuilt once, then the new size is stored.
		if(client.paintedWidth != client.currentSize.width || client.paintedHeight != client.currentSize.height )
		{
			// recalcFontSize rebuilds the font and metrics for the new size before any coordinate
			// below is computed.
			client.recalcFontSize();
			client.paintedWidth = client.currentSize.width;
			client.paintedHeight = client.currentSize.height;
			if(client.mainPanel!=null)
				client.mainPanel.revalidate();
		}

		// Cell origins are shifted half a character right of the padding and half a character
		// down. The text for column i on row y goes at x=(i-1)*cwidth+cx with baseline
		// y*charHeight+cy. For example, charWidth 8 and leftPadding 4 give cx 8, so column 3
		// starts at x 24.
		int cx = client.leftPadding + client.charWidth / 2;
		int cy = client.charHeight / 2;

		if(client.needsLayout)
		{
			// Clears the full area and draws the border strip leftPadding wide down the left edge.
			client.needsLayout = false;
			g.setColor(client.bgColor);
			g.fillRect(0, 0, client.currentSize.width, client.currentSize.height);
			g.setColor(client.borderColor);
			g.fillRect(0, 0, client.leftPadding, client.currentSize.height);
		}

		int cursrow = client.terminal.row;
		int curscol = client.terminal.column;
		for(int y = 1; y <= ScreenBuffer.ROWS; y++)
		{
			// lastCursorRow forces the row the cursor has just left to be redrawn so the old block
			// is erased.
			if(client.screen.dirtyRows[y] || fontshift == 1 || client.lastCursorRow == y || cursrow==y)
			{
				client.screen.dirtyRows[y] = false;
				// wide bold or blink rows are drawn character by character
				int wideLine = 0;
				int firstColumn = 1;
				int lastColumn = client.screen.columns;
                        	int cwidth = client.charWidth;
                        	fontshift = 0;
				boolean single = true;
				// A double-width row shows half as many cells, each twice as wide. With 80
				// columns, that is 40 cells of 2*charWidth.
				if(client.screen.isDoubleWidth(y))
				{
					single=false;
					lastColumn=client.screen.columns/2;
					cwidth = client.charWidth << 1;
					// For double-height rows, wideLine selects the special drawing branch below.
					// Because single is false, drawCounter stays 1 and each cell is drawn alone.
					if(client.screen.isDoubleHeightTop(y) || client.screen.isDoubleHeightBottom(y)) 
                            			wideLine = 1;
					if(client.screen.isDoubleHeightTop(y) )
                            			fontshift = 1;
				}
				if(client.screen.isDoubleHeightBottom(y) || client.screen.isDoubleHeightTop(y))
				{
					if(client.boldFont != null)
               					g.setFont(client.boldFont);
				}
				else
				{
					if(client.normalFont != null)
               					g.setFont(client.normalFont);
				}
				// The 0x1000 bit marks the cursor cell so the colour logic can see it. It is
				// cleared again once the row has been drawn.
				short[] arr = client.screen.getRow(y);
				if(y == cursrow)
					arr[curscol] |= 0x1000;
				for(int i = 1; i <= lastColumn; i++)
				{
					// The low byte holds the character and the high byte the attributes. 0x80 is
					// shown as the euro sign.
					buff[i] = (char) (arr[i] & 255);
					if(buff[i] == '\u0080')
						buff[i] = '\u20ac';
				}
				int drawCounter = 0;
				// i advances by drawCounter, so each merged run is painted exactly once.
				for(int i=firstColumn; i<=lastColumn; i+= drawCounter)
				{
					short attribute = (short)(arr[i] & 0xFF00);
					drawCounter=1;
					if(single)
					{
						// Line graphics cells are drawn one at a time; otherwise
						// neighbours with the same attribute byte are merged into one drawChars
						// run.
						if((attribute & ScreenBuffer.GRAPHICS) != ScreenBuffer.GRAPHICS)
						{
							//ok, might draw more in one go
							for(int ibuf = i+1; ibuf < lastColumn; ibuf++)
							{
								// The run scan stops before lastColumn, so the last column is
								// always painted on its own. With 80 same-attribute cells, one run
								// covers 1 to 79 and column 80 follows. The cursor bit is part of
								// the attribute, so it splits runs.
								if(attribute == (arr[ibuf] & 0xFF00)) drawCounter++;
								else break;	
							}
						}
					}
					// choose the colors from the attributes
					Color chosenFG;
					Color chosenBG;
					// When reverseVideo is set the colours are swapped, so the text shows in
					// reverse.
					if(client.reverseVideo)
					{
						// Blinking cells, while blinkPhase is on, get the same
						// foreground and background, so their text is hidden.
						if((attribute & ScreenBuffer.BLINK) == ScreenBuffer.BLINK && client.blinkPhase)
						{
							// In reverse video, a blinking cell in its hidden phase gets
							// foreground equal to background, so the text vanishes.
							chosenFG=client.fgColor;
							chosenBG=chosenFG;
						}
						else
						{
							chosenFG=client.bgColor;
							chosenBG=client.fgColor;
						}
					}
					else
					{
						// Without reverse video, blinking text is hidden by drawing it in the
						// background colour.
						if((attribute & ScreenBuffer.BLINK) == ScreenBuffer.BLINK && client.blinkPhase)
							chosenFG=client.bgColor;
						else
							chosenFG = client.fgColor;
						chosenBG=client.bgColor;
					}
					// Bold replaces whatever foreground was chosen above, in reverse video too,
					// unless the cell is in its hidden blink phase.
					if((attribute & ScreenBuffer.BOLD) == ScreenBuffer.BOLD)
					{
						if((attribute & ScreenBuffer.BLINK) == ScreenBuffer.BLINK && client.blinkPhase)
							chosenFG=client.bgColor;
						else
							chosenFG = client.boldColor;
					}
					// An inverse cell is filled with the foreground colour and the text is
					// drawn in the background colour. The cursor overrides this fill with
					// cursorColor.
					if((attribute & ScreenBuffer.INVERSE) == ScreenBuffer.INVERSE)
					{
						// The cursor block is fontLineHeight tall. Ordinary cell fills use
						// charHeight.
						if((attribute & 0x1000) == 0x1000 && showCursor)
                                    		{
                                    			g.setColor(client.cursorColor);
                                    			g.fillRect((i - 1) * cwidth + cx, y * client.charHeight + cy - client.maxAscent, drawCounter * cwidth, client.fontLineHeight );
                                    		}
                                    		else
						{
							g.setColor(chosenFG);
							if((attribute & ScreenBuffer.SELECTED) == ScreenBuffer.SELECTED) 
								g.setColor(client.cursorColor);
                                    			g.fillRect((i - 1) * cwidth + cx, y * client.charHeight + cy - client.maxAscent, drawCounter * cwidth, client.charHeight );
						}
                                    		// Inverse text is drawn in the background colour on
                                    		// top of the foreground fill.
                                    		g.setColor(chosenBG);
					}
					else
					{
						// Non-inverse cells are filled with the background colour, the selection
						// colour, or the cursor colour, and the text is then drawn in the
						// foreground.
						if((attribute & 0x1000) == 0x1000 && showCursor)
						{
							g.setColor(client.cursorColor);
							g.fillRect((i - 1) * cwidth + cx, y * client.charHeight + cy - client.maxAscent, drawCounter * cwidth, client.fontLineHeight );
						}
						else
						{
							g.setColor(chosenBG);
							if((attribute & ScreenBuffer.SELECTED) == ScreenBuffer.SELECTED) g.setColor(client.cursorColor);
							g.fillRect((i - 1) * cwidth + cx, y * client.charHeight + cy - client.maxAscent, drawCounter * cwidth, client.charHeight);
						}
						g.setColor(chosenFG);
					} // end if
					//recognize the start of a underline or a blockgrafix
					if((attribute & ScreenBuffer.UNDERLINE) == ScreenBuffer.UNDERLINE)
						g.drawLine((i - 1) * cwidth + cx, y * client.charHeight + cy, (i + (drawCounter-1)) * cwidth + cx - 1, y * client.charHeight + cy);
					// In line graphics, characters from '_' up to 126 are drawn as line graphics
					// rather than font glyphs. Characters outside that range fall through to
					// normal text drawing.
					if( ((attribute & ScreenBuffer.GRAPHICS) == ScreenBuffer.GRAPHICS) && (buff[i] >= '_') && (buff[i] < 127))
					{
						
						// These give the cell's left, middle and right x positions and its top,
						// middle and bottom y positions. With charWidth 8, charHeight 16, cx 8 and
						// cy 8, column 1 on row 2 spans x 8, 12, 16 and y 24, 32, 40.
						int startx = (i - 1) * cwidth + cx;
                                    		int endx = (i - 1) * cwidth + cwidth /2  + cx;
                                    		int endx2 = i * cwidth + cx ;
                                    		int starty = (y - 1) * client.charHeight + cy;
                                    		int endy = (y - 1) * client.charHeight + client.charHeight /2 + cy;
                                    		int endy2 = y * client.charHeight + cy;
						switch(buff[i])
                                        	{
							case '_': // blank
								break;
                                            		case 'a': // checkboard
								// The checkerboard is drawn as one vertical line per pixel column,
								// which fills the whole cell.
								for(int dx=0;dx<cwidth;dx++)
									plot(g,startx+dx,starty ,startx+dx,endy2);
                                                	break;
                                            		case 'j': // down to up left
                                                	plot(g,startx,endy,endx,endy);
                                                	plot(g,endx,starty,endx,endy);
                                                	break;
                                            		case 'k': // down to down left
                                                	plot(g,startx,endy,endx,endy);
                                                	plot(g,endx,endy,endx,endy2);
                                                	break;
                                            		case 'l': // down to down right
                                                	plot(g,endx,endy,endx2,endy);
                                                	plot(g,endx,endy,endx,endy2);
                                                	break;
                                            		case 'm': // down to up right
                                                	plot(g,endx,starty,endx,endy);
                                                	plot(g,endx,endy,endx2,endy);
                                                	break;
                                            		case 'n': // Cross
                                                	plot(g,startx,endy,endx2,endy);
                                                	plot(g,endx,starty,endx,endy2);
                                                	break;
                                            		case 'o': // top line
                                                	plot(g,startx,starty,endx2,starty);
                                                	break;
                                            		case 'p': // strich 1
                                            		case 'q': // strich 1
                                            		case 'r': // strich 1
                                                	plot(g,startx,endy,endx2,endy);
                                                	break;
                                            		case 's': // strich 1
                                                	// This level is drawn two pixels above the cell's
                                                	// bottom edge.
                                                	plot(g,startx,endy2-2,endx2,endy2-2);
                                                	break;
                                            		case 't': // right t
                                                	plot(g,endx,starty,endx,endy2);
                                                	plot(g,endx,endy,endx2,endy);
                                                	break;
                                            		case 'u': // left t
                                                	plot(g,endx,starty,endx,endy2);
                                                	plot(g,startx,endy,endx,endy);
                                                	break;
                                            		case 'v': // down t
                                                	plot(g,startx,endy,endx2,endy);
                                                	plot(g,endx,starty,endx,endy);
                                                	break;
                                            		case 'w': // above t
                                                	plot(g,startx,endy,endx2,endy);
                                                	plot(g,endx,endy,endx,endy2);
                                                	break;
                                            		case 'x': // strich 3
                                                	plot(g,endx,starty,endx,endy2);
                                                	break;
                                        	}
					} 
					else if(wideLine == 1) // now handle specialties of the wide fonts
					{
						// Double-height bottom rows draw each character at the normal baseline. A
						// double-height top row draws text here only when it is the last screen
						// row: the text is shifted half a character down and the row below is
						// filled with background. On any other row, a top half draws no text.
						if(client.screen.isDoubleHeightBottom(y) && y > 1)
                                	                g.drawChars(buff, i, 1, (i - 1) * cwidth + cx, y * client.charHeight + cy);
                                        	if(y==ScreenBuffer.ROWS  && client.screen.isDoubleHeightTop(y))
                                       		{
							g.drawChars(buff, i, 1, (i - 1) * cwidth + cx, y * client.charHeight + client.charHeight / 2 + cy);
                                                	g.setColor(chosenBG);
                                            		g.fillRect((i - 1) * cwidth + cx, (y+1) * client.charHeight + cy - client.maxAscent, drawCounter * cwidth, client.charHeight);
                                        	}
					}
					else // draw the run of characters
					{
						// Draws the whole run of drawCounter characters from buff in one call.
						g.drawChars(buff, i, drawCounter, (i - 1) * cwidth + cx, y * client.charHeight + cy);
					}
				} // for
				if(y == cursrow) arr[curscol] &= ~0x1000;
			} //outer dirty
		}
		// Saved so the next paint redraws this row and erases the cursor if it moves.
		client.lastCursorRow = cursrow;
	}

	public final void actionPerformed(ActionEvent e)
	{
		String actionCommand = e.getActionCommand();
		if(telnet.DEBUG)System.out.println("actionPerformed "+actionCommand);
		if(actionCommand.equals("Help"))
		{
			Container parent = this.getParent();
			// The parent chain is followed until a Frame is found, because the dialogs need a
			// Frame owner.
			while(parent instanceof Frame == false)
				parent = parent.getParent();
			Frame referenceFrame = (Frame) parent;
			try
			{
				// user.htm is looked up next to this class. Any exception from the lookup or the
				// dialog is swallowed and printed only in debug mode.
				URL thefileURL = this.getClass().getResource("user.htm");
	
				HelpDialog hd = new HelpDialog(referenceFrame, thefileURL);
				hd.setVisible(true);
	
			}
			catch(Exception ex){if(telnet.DEBUG){System.out.println("user.htm url failed"+ex);}}
			client.requestFocusInWindow();
			return;
		}
		if(actionCommand.equals("About"))
		{
			Container parent = getParent();
			while(parent instanceof Frame == false)
				parent = parent.getParent();
			Frame referenceFrame = (Frame) parent;
			// The About dialog receives the client's demo banner, demo mode flag and license flag.
			AboutDialog ad = new AboutDialog(referenceFrame,client.demoBanner,client.demoMode,client.licenseInvalid);
			ad.setVisible(true);
			client.requestFocusInWindow();
			return;
		}
		if(actionCommand.equals("Scroll wheel"))
		{
			if(client.scrollWheelEnabled)
			{
				client.scrollWheelEnabled = false;
			}
			else
			{
				client.scrollWheelEnabled = true;
			}
			// The scroll wheel state is mirrored on scrollWheelItem, and the scroll bar state on
			// scrollBarItem.
			client.scrollWheelItem.setSelected(client.scrollWheelEnabled);
			return;
		}
		if(actionCommand.equals("Scroll bar"))
		{
			if(client.showScrollBar)
			{
				client.showScrollBar = false;
			}
			else
			{
				client.showScrollBar = true;
			}
			client.scrollBarItem.setSelected(client.showScrollBar);
			if(client.showScrollBar == false)
			{
				if(telnet.DEBUG)System.out.println("remove scrollbar");
				// The scroll bar is removed from, or added back to, the east side of mainPanel.
				// revalidate then lays the panel out again.
				client.mainPanel.remove(client.scrollBar);
				client.mainPanel.setBackground(client.bgColor);
				client.refreshDisplay(); 
				client.mainPanel.revalidate();
			}
			else
			{
				client.mainPanel.add(client.scrollBar, "East");
				client.refreshDisplay();
				client.mainPanel.revalidate();
			}
		}
		if(actionCommand.equals("Background color"))
		{
			Container parent = getParent();
			while(parent instanceof Frame == false)
				parent = parent.getParent();
			Frame referenceFrame = (Frame) parent;

			Color chosen = JColorChooser.showDialog(referenceFrame, "Choose a Background color", client.bgColor);
			// A cancelled chooser returns null and leaves the colour unchanged. The screen is
			// invalidated either way.
			if(chosen != null)
			{
				client.bgColor = chosen;
			}
			client.invalidateScreen();
			return;
		}
		if(actionCommand.equals("Text color"))
		{
			Container parent = this.getParent();
			while(parent instanceof Frame == false)
				parent = parent.getParent();
			Frame referenceFrame = (Frame) parent;

			Color chosen = JColorChooser.showDialog(referenceFrame, "Choose the text color", client.fgColor);
			if(chosen != null)
			{
				client.fgColor = chosen;
			}
			client.invalidateScreen();
			return;
		}
		if(actionCommand.equals("Bold text color"))
		{
			Container parent = this.getParent();
			while(parent instanceof Frame == false)
				parent = parent.getParent();
			Frame referenceFrame = (Frame) parent;
	
			Color chosen = JColorChooser.showDialog(referenceFrame, "Choose the bold color", client.boldColor);
			if(chosen != null)
			{
				client.boldColor = chosen;
			}
			client.invalidateScreen();
			return;
		}
		if(actionCommand.equals("Cursor color"))
		{
			Container parent = this.getParent();
			while(parent instanceof Frame == false)
				parent = parent.getParent();
			Frame referenceFrame = (Frame) parent;
			Color chosen = JColorChooser.showDialog(referenceFrame, "Choose the cursor color", client.cursorColor);
			if(chosen != null)
			{
				client.cursorColor = chosen;
			}
			client.invalidateScreen();
			return;
		}
		if (actionCommand.equals("Font"))
		{
			FontChooser choosebox = new FontChooser(client.fontName, client.fontStyle);
			Container parent = this.getParent();
			while(parent instanceof Frame == false)
				parent = parent.getParent();
			Frame referenceFrame = (Frame) parent;

			int result = choosebox.show(referenceFrame);
			// A result of 0 is taken as confirmation. A style outside the four cases leaves
			// fontStyle as it was. The font is recalculated even when the dialog is cancelled.
			if(result == 0)
			{
				String selectedfont = choosebox.selectedFont();
				if(selectedfont != null) client.fontName = selectedfont;

				choosebox.dispose();

				int sty = choosebox.selectedStyle();
				switch(sty)
				{
					case Font.PLAIN :
						client.fontStyle = "Plain";
						break;
					case Font.BOLD :
						client.fontStyle = "Bold";
						break;
					case Font.ITALIC :
						client.fontStyle = "Italic";
						break;
					case Font.BOLD | Font.ITALIC :
						client.fontStyle = "Bold Italic";
						break;
				}
				if(telnet.DEBUG) System.out.println("Selected Font : " + client.fontName + " " + client.fontStyle);
			}
			client.recalcFontSize();
			client.invalidateScreen();
			return;
		}
		if (actionCommand.equals("Copy"))
		{
			client.copySelection();
			client.requestFocusInWindow();
			return;
		}
		if (actionCommand.equals("Paste"))
		{
			client.pasteFromClipboard();
			client.requestFocusInWindow();
			return;
		}
		if (actionCommand.equals("Select All"))
		{
			client.selectAll();
			client.requestFocusInWindow();
			return;
		}
		if (actionCommand.equals("Disconnect"))
		{
			// userDisconnect is set before the socket is closed. A close failure is ignored, and
			// connected ends up false either way.
			client.userDisconnect = true;
			try
			{
				client.connection.closeSocket();
				client.connected = false;
			} 
			catch (IOException ee) {}
			client.connected = false;
			client.requestFocusInWindow();
			return;
		}
		if(actionCommand.equals("Connect"))
		{

			// Each connect copies the active script flags into the pending ones.
			client.script1Pending=client.script1Active;
			client.script2Pending=client.script2Active;
			// In noDialog mode, the client connects straight to the stored host and port.
			if(client.noDialog)
			{
				client.connect(client.host, client.port);
				return;
			}
			// search parent frame
			Container parent = this.getParent();
			while((parent instanceof Frame) == false) parent = parent.getParent();
			Frame referenceFrame = (Frame) parent;
			ConnectDialog dia = new ConnectDialog(referenceFrame, client.host, client.port,client.useSsh);
			dia.setVisible(true);
			if(dia.isConfirmed() == false)
			{
				if(telnet.DEBUG) System.out.println("User cancelled connect");
				client.requestFocusInWindow();
			}
			else
			{
				client.requestFocusInWindow();
				// The SSH choice is taken from the dialog before connecting, so connect sees it.
				client.useSsh=dia.isSshSelected();
				client.connect(dia.getHost(), dia.getPort());
			}
			repaint();
			client.displayArea.repaint();
			client.displayArea.invalidate();
		}
		// Reached by the Scroll bar and Connect branches and by any unknown command.
		repaint();
	}

	public final void mousePressed(MouseEvent e)
	{
		int mx, my;
		mx = e.getX();
		my = e.getY();
		if(telnet.DEBUG) System.out.println("mousePressed " + mx + "  " + my);
		// Raw pixel coordinates are passed on. Mapping them to screen cells is left to the client.
		client.mousePress(mx, my);
	}

	public final void mouseDragged(MouseEvent e)
	{
		int mx, my;
		mx = e.getX();
		my = e.getY();
		if(telnet.DEBUG) System.out.println("mouseDragged " + mx + "  " + my);
		client.mouseDrag(mx, my);
	}

	public final void mouseReleased(MouseEvent e)
	{
		int mx, my;
		mx = e.getX();
		my = e.getY();
		if(telnet.DEBUG) System.out.println("mousereleased " + mx + "  " + my);
		client.mouseRelease(mx, my);
	}

	// unused methods required by the MouseListener and MouseMotionListener interfaces
	public final void mouseClicked(MouseEvent e){}
	public final void mouseEntered(MouseEvent e){}
	public final void mouseExited(MouseEvent e){}
	public final void mouseMoved(MouseEvent e){}


}
