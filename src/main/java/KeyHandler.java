/*
 * Turns keyboard events into host byte sequences, echoes them locally when the terminal asks for
 * it, and sends them over the SSH session or the plain connection. The work is split across the
 * three AWT callbacks so that each key goes out once: keyPressed sends action keys and DEL,
 * keyTyped sends ordinary characters, and keyReleased sends Print Screen. keyPressed also runs the
 * Alt+C, Alt+A and Alt+V clipboard shortcuts and clears any selection. While a connection is being
 * made, any key press closes it. Shift and Control set cursorKeysApp and keypadApp while they are
 * held.
 */
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;

final class KeyHandler extends KeyAdapter {

	/**
	 * The owning client. Every method reads and writes its terminal, connection, session and
	 * display fields directly.
	 */
	private telnet client;

	public KeyHandler(telnet client)
	{
		super();
		this.client=client;
	}
	public final void keyReleased(KeyEvent e)
	{
		super.keyReleased(e);
		if(telnet.DEBUG){System.out.println("keyReleased");}
		int keyCode = e.getKeyCode();
		// Print Screen fires only on release, so it is translated and sent here
		// rather than in keyPressed.
		if( keyCode == KeyEvent.VK_PRINTSCREEN && e.isActionKey())
		{
			if(telnet.DEBUG) System.out.println("do prt key");
			// A null result, an empty array or a leading zero byte means the key has no host code,
			// and nothing is echoed or sent.
			byte[] hostCode = client.terminal.translateKeyEvent(e);
			if(hostCode != null && hostCode.length > 0 && hostCode[0] != 0)
			{
				if(client.terminal.getLocalEcho())
				{
					System.out.println("echo");
					try
					{
						// ISO-8859-1 maps each byte to exactly one char, so the echo shows the
						// same sequence that is sent. A decoding failure is only printed, and the
						// send still goes ahead.
						String echoText = new String(hostCode, "ISO-8859-1");

                                		client.terminal.feed(echoText);
                            		} 
					catch(Exception ec){System.out.println("ISO-8859-1 failed");}
					client.refreshDisplay();
				}
				try
				{
					// With useSsh set but no session, the bytes are dropped without any message.
					// Otherwise they go through the connection's writeEscaped.
					if (client.useSsh)
					{
						if (client.sshSession != null)
						{
							client.sshSession.sendChannelData(hostCode,hostCode.length);
						}
					}
					else
					{
						client.connection.writeEscaped(hostCode, hostCode.length);
					}
				} 
				catch(IOException ie) 
				{
					// A send failure is shown on the terminal screen rather than thrown to the
					// event thread.
					client.terminal.feed("Failed to send data to host.\n\r");
					client.refreshDisplay();
				}
			}
			// The status line is given the cursor position after the key has been sent.
			if(client.terminal != null)
				client.updateStatus(client.terminal.column, client.terminal.row);
			client.refreshDisplay();
			return;
		}
		// These undo the flags that keyPressed sets when Shift or Control goes down.
		if(keyCode == KeyEvent.VK_SHIFT)
			client.cursorKeysApp = false;
		if(keyCode == KeyEvent.VK_CONTROL)
			client.keypadApp = false;
	}

	public final void keyTyped(KeyEvent e)
	{
		super.keyTyped(e);
		if(telnet.DEBUG){System.out.println("keyTyped: " + e.getKeyCode() + " " + e.getKeyChar());}
		// DEL (127) is sent from keyPressed
		if(e.getKeyChar() == 127)
		{
			if(telnet.DEBUG) System.out.println("igore 127");
			return;
		}
		// Alt+C, Alt+A and Alt+V are handled in keyPressed, so their letters are not sent either.
		if((e.getModifiers() & InputEvent.ALT_MASK) == InputEvent.ALT_MASK && "cavCAV".indexOf(e.getKeyChar()) >= 0)
			return;
		// Action keys are left to keyPressed, so only the remaining characters are translated and
		// sent here.
		if(e.isActionKey() == false)
		{
			byte[] hostCode = client.terminal.translateKeyEvent(e);
			if(hostCode != null && hostCode.length > 0 && hostCode[0] != 0)
			{
				if(client.terminal.getLocalEcho())
				{
					System.out.println("echo");
					try
					{
						String echoText = new String(hostCode, "ISO-8859-1");
						client.terminal.feed(echoText);
					}
					catch(Exception ec){System.out.println("ISO-8859-1 failed");}
					client.refreshDisplay();
				}
				try
				{
					if (client.useSsh)
					{
						
						if (client.sshSession != null)
						{
							client.sshSession.sendChannelData(hostCode,hostCode.length);
						}
					}
					else
					{
						client.connection.writeEscaped(hostCode, hostCode.length);
					}
				} 
				catch(IOException ie) 
				{
					client.terminal.feed("Failed to send data to host.\n\r");
					client.refreshDisplay();
				}
			}
			if(client.terminal != null)
				client.updateStatus(client.terminal.column, client.terminal.row);
		}
	}

	public final void keyPressed(KeyEvent e)
	{
		super.keyPressed(e);
		int keyCode = e.getKeyCode();
		int modifiers = e.getModifiers();
		boolean keypad = false;
		if(e.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD) keypad = true;
		if(telnet.DEBUG)
			System.out.println("You pressed: " + keyCode + " " + e.getKeyChar() + " ac " + e.isActionKey() + "pad " + keypad);
		// here we react when we are connecting
		if(client.connecting)
		{
			if(client.connection != null)
			{
				client.connection.close();
			}
			return;
		}
		// Modifier keys skip all of this and only set the flags at the end of the method.
		if(keyCode != KeyEvent.VK_SHIFT && keyCode != KeyEvent.VK_CONTROL && keyCode != KeyEvent.VK_ALT && keyCode != KeyEvent.VK_META)
		{
			// ignore keys without a usable key code
			if(keyCode == KeyEvent.VK_UNDEFINED)
				return;
			if(keyCode == 1022)
				return;
	    		// The first real key press marks input as pending. paintScreen keeps the cursor
	    		// hidden until this happens.
	    		if(client.inputPending == false) 
				client.markInputPending();
	    		// The Alt shortcuts act only while the menu bar is hidden, but they return in
	    		// either case, so the key never reaches the host. keyTyped drops the matching
	    		// letter.
	    		if(keyCode == KeyEvent.VK_C && (modifiers & InputEvent.ALT_MASK) == InputEvent.ALT_MASK)
			{
				if(client.showMenuBar == false)
				{
					client.copySelection();
					client.hasSelection = false;
					client.invalidateScreen();
					client.refreshDisplay();
				}
				return;
	    		}
	    		if(keyCode == KeyEvent.VK_A && (modifiers & InputEvent.ALT_MASK) == InputEvent.ALT_MASK)
			{
				if(client.showMenuBar == false)
				{
					client.selectAll();
					client.invalidateScreen();
					client.refreshDisplay();
				}
				return;
	   		}
			if(keyCode == KeyEvent.VK_V && (modifiers & InputEvent.ALT_MASK) == InputEvent.ALT_MASK)
			{
				if(client.showMenuBar == false)
				{
		    			client.pasteFromClipboard();
					client.hasSelection = false;
					client.invalidateScreen();
					client.refreshDisplay();
				}
				return;
			}
			// Any other key ends a selection, and the screen is invalidated so the highlight is
			// removed.
			if(client.hasSelection)
			{
				client.hasSelection = false;
				client.invalidateScreen();
			}
			// action keys and DEL are sent from here
			if((e.isActionKey() || e.getKeyChar() == 127))
			{
				byte[] hostCode = client.terminal.translateKeyEvent(e);
				if(hostCode != null && hostCode.length > 0 && hostCode[0] != 0)
				{
					if(client.terminal.getLocalEcho())
					{
						System.out.println("echo");
						try
						{
							String echoText = new String(hostCode, "ISO-8859-1");
							client.terminal.feed(echoText);
						} 
						catch(Exception  ec) {System.out.println("ISO-8859-1 failed");}
						client.refreshDisplay();
					}
					try
					{
						if (client.useSsh)
						{
							if (client.sshSession != null)
							{
								client.sshSession.sendChannelData(hostCode,hostCode.length);
							}
						}
						else
						{
							client.connection.writeEscaped(hostCode, hostCode.length);
						}
					}
					catch(IOException ie) 
					{
						client.terminal.feed("Failed to send data to host.\n\r");
						client.refreshDisplay();
					}
				}
				if(client.terminal != null)
					client.updateStatus(client.terminal.column, client.terminal.row);
			}
			// Every non-modifier key returns here. Ordinary characters are sent later from
			// keyTyped.
			return;
		}
		if(keyCode == KeyEvent.VK_SHIFT)
			client.cursorKeysApp = true;
		if(keyCode == KeyEvent.VK_CONTROL)
			client.keypadApp = true;
	// end keyPressed
	}
	// end of KeyHandler class
}
