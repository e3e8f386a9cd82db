/*
 * Runs a Telnet session over a socket that ConnectThread opens in the background. connect resets
 * the option state and starts that thread; callers then poll isConnected, isFailed and
 * isLookupFailed until the shared socket and streams appear. read pulls up to 200 available bytes
 * and, unless raw is requested, passes them through processTelnet, which strips IAC sequences,
 * answers option negotiation, replies to terminal-type requests and toggles the client's local
 * echo. Parser state lives in fields, so a sequence split across reads resumes where it stopped.
 * writeEscaped sends user data, while writeRaw sends protocol bytes as given.
 */
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;

public final class TelnetConnection {
   private static boolean debug = false;
   private ConnectThread connectThread = null;
   Socket socket = null;
   BufferedInputStream input;
   PrintStream output;
   boolean connected = false;
   boolean failed = false;
   boolean lookupFailed = false;
   /**
    * The Telnet command byte seen after the last IAC, or 0 when none is pending; processTelnet
    * uses it to interpret the option byte that follows.
    */
   private byte lastCommand = 0;
   private boolean iacPending = false;
   /**
    * Options the host has agreed to perform, indexed by option code: set on WILL and cleared on
    * WONT.
    */
   private boolean[] hostOptions = new boolean[250];
   /**
    * Options this side performs: set on DO and cleared on DONT. connect marks echo (option 1) as
    * on.
    */
   private boolean[] localOptions = new boolean[250];
   private boolean trace = false;
   private boolean inSubnegotiation = false;
   /**
    * Holds the option code and up to 79 following payload bytes of the current subnegotiation;
    * subLength counts the bytes stored.
    */
   private byte[] subBuffer = new byte[81];
   private int subLength = 0;
   private TerminalEmulator terminal;
   private telnet client;

   public final void init(TerminalEmulator terminal, telnet client, boolean trace) {
      this.terminal = terminal;
      this.client = client;
      this.trace = trace;
   }

   /**
    * Sends IAC NOP (255, 241), a two-byte command that the Telnet protocol defines to carry no
    * action.
    */
   public final void sendNop() {
      byte[] packet = new byte[2];
      packet[0] = -1;
      packet[1] = -15;

      this.writeRaw(packet, 2);
   }

   private static String optionName(byte option) {
      switch(option) {
      case -6:
         return "TELNET_NOPTIONS";
      case 0:
         return "TN_TRANSBIT_BINARY";
      case 1:
         return "TN_ECHO";
      case 3:
         return "TN_SUPPRESS_GA";
      case 5:
         return "TN_STATUS";
      case 6:
         return "TN_TIMING_MARK";
      case 24:
         return "TN_TERMTYPE";
      default:
         return " " + option;
      }
   }

   /**
    * processTelnet passes only WILL, WONT, DO or DONT, so the three-byte form IAC command option
    * is what goes out. The trace line names the command.
    */
   private void sendOption(byte command, byte option) {
      byte[] packet = new byte[6];
      packet[0] = -1;
      packet[1] = command;
      packet[2] = option;
      packet[3] = 32;
      packet[4] = 32;
      packet[5] = 0;

      if (command == 24) {
         this.writeRaw(packet, 6);
      } else {
         this.writeRaw(packet, 3);
      }

      if (this.trace) {
          terminal.feed("CLIENT: IAC " + (command == -5 ? " WILL" : (command == -4 ? " WONT" : (command == -3 ? " DO" : (command == -2 ? " DONT" : " BUG")))) + " " + optionName(option) + "\n\r");
      }

   }

   public final void connect(String host, String port) {
      // Throws NumberFormatException if port is not a decimal integer, before any state is
      // touched.
      int portNumber = (new Integer(port)).intValue();

      int option;
      // Clears both option tables so that a reconnect starts a fresh negotiation.
      for(option = 0; option < 250; ++option) {
         this.hostOptions[option] = false;
         this.localOptions[option] = false;
         this.localOptions[1] = true;
      }

      // Returns at once. The thread fills in socket, input and output later; until then read
      // returns null and the write methods send nothing.
      this.connectThread = new ConnectThread(this, host, portNumber);
      this.connectThread.start();
   }

   public final void closeSocket() throws IOException {
      if (this.socket != null) {
         this.socket.close();
      }
   }

   // Strips telnet commands from the data and answers option negotiation.
   private byte[] processTelnet(byte[] data, int length) {
      // Each byte goes to the first matching case: subnegotiation capture, plain data, a command
      // after IAC, an escaped IAC, a new IAC, Data Mark, or an option for the remembered command.
      // Example: FF FB 01 first sets iacPending, then sets lastCommand to WILL. The option byte
      // then reaches the WILL branch, which turns local echo off, records option 1 and replies IAC
      // DO 01.
      byte[] out = new byte[length + 200];
      int outLen = 0;

      for(int pos = 0; pos < length; ++pos) {
         byte b;
         int unsigned;
         if ((b = data[pos]) < 0) {
            unsigned = b + 256;
         } else {
            unsigned = data[pos];
         }

         int value;
         if (this.inSubnegotiation) {
            // SE ends the subnegotiation. The IAC before it was stored as the last subBuffer byte,
            // so the trace loop stops before subLength - 1.
            if (b == -16) {
               this.inSubnegotiation = false;
               if (this.trace) {
                   terminal.feed("HOST: IAC SB " + optionName(this.subBuffer[0]));

                  for(value = 1; value < this.subLength - 1; ++value) {
                      terminal.feed(" " + this.subBuffer[value]);
                  }

                  terminal.feed(" SE\n\r");
               }

               // A second byte of 1 is a SEND request; only the terminal-type option gets a reply.
               if (this.subBuffer[1] == 1) {
                  byte[] packet;
                  switch(this.subBuffer[0]) {
                  case 24:
                      value = this.client.termType.length();
                     // The reply is IAC SB TERMTYPE IS, then the name, then IAC SE; for the name
                     // vt100 that is 4 + 5 + 2 = 11 bytes. Each char is cast to a byte, which
                     // keeps only its low 8 bits.
                     packet = new byte[value + 4 + 2];
                     packet[0] = -1;
                     packet[1] = -6;
                     packet[2] = 24;
                     packet[3] = 0;

                     for(int idx = 0; idx < value; ++idx) {
                        packet[idx + 4] = (byte)this.client.termType.charAt(idx);
                     }

                     packet[value + 4] = -1;
                     packet[value + 4 + 1] = -16;

                     this.writeRaw(packet, value + 6);

                     if (this.trace) {
                         terminal.feed("CLIENT: IAC SB TERMTYPE IS " + this.client.termType + " IAC SE\n\r");
                     }
                  }
               }
            } else if (this.subLength < 80) {
               // Payload beyond 80 stored bytes is dropped, but an SE still ends the
               // subnegotiation.
               this.subBuffer[this.subLength++] = b;
            }
         } else if (b != -1 && !this.iacPending) {
            out[outLen++] = b;
         } else if (b >= -6 && b < -1) {
            this.lastCommand = b;
         } else if (b == -1 && this.iacPending && this.lastCommand == 0) {
            // IAC IAC stands for one 0xFF data byte.
            out[outLen++] = b;
            this.iacPending = false;
         } else if (b == -1) {
            this.iacPending = true;
            this.lastCommand = 0;
         } else if (b == -14) {
            if (this.trace) {
                terminal.feed("HOST: IAC DM\n\r");
            }

            outLen = 0;
            this.iacPending = false;
         } else {
            // With lastCommand still 0, for example after IAC NOP, the byte is dropped with no
            // reply.
            this.iacPending = false;
            if (this.lastCommand == -5) {
               if (this.trace) {
                   terminal.feed("HOST: IAC WILL " + optionName(b) + "\n\r");
               }

               // Binary, suppress go-ahead, terminal type and echo are accepted with DO, and
               // anything else is refused with DONT. An accepted option is answered only when its
               // recorded state changes, so a host that repeats WILL does not start a reply loop.
               switch(b) {
               case 0:
               case 3:
               case 24:
                  if (this.hostOptions[b]) {
                     continue;
                  }

                  this.hostOptions[b] = true;
                  value = -3;
                  break;
               case 1:
                  // The host echoing means this side must stop echoing locally.
                  this.client.setLocalEcho(false);
                  this.localOptions[b] = false;
                  if (this.hostOptions[b]) {
                     continue;
                  }

                  this.hostOptions[b] = true;
                  value = -3;
                  break;
               default:
                  value = -2;
               }

               this.sendOption((byte)value, b);
            } else if (this.lastCommand == -4) {
               if (this.trace) {
                   terminal.feed("HOST: IAC WONT " + optionName(b) + "\n\r");
               }

               // The reply is DONT, and it goes out only if the option was recorded as on; options
               // above the table's range are answered every time.
               switch(b) {
               case 1:
                  this.client.setLocalEcho(true);
                  if (!this.hostOptions[b]) {
                     continue;
                  }

                  this.hostOptions[b] = false;
                  break;
               default:
                  if (unsigned <= 250) {
                     if (!this.hostOptions[unsigned]) {
                        continue;
                     }

                     this.hostOptions[unsigned] = false;
                  }
               }

               this.sendOption((byte)-2, b);
            } else if (this.lastCommand == -3) {
               if (this.trace) {
                   terminal.feed("HOST: IAC DO " + optionName(b) + "\n\r");
               }

               // Echo, suppress go-ahead and terminal type are agreed with WILL and others refused
               // with WONT. As with WILL, an option already enabled gets no repeated reply.
               switch(b) {
               case 1:
                  this.client.setLocalEcho(true);
                  if (this.localOptions[b]) {
                     continue;
                  }

                  this.localOptions[b] = true;
                  value = -5;
                  break;
               case 3:
               case 24:
                  if (this.localOptions[b]) {
                     continue;
                  }

                  this.localOptions[b] = true;
                  value = -5;
                  break;
               default:
                  value = -4;
               }

               this.sendOption((byte)value, b);
            } else if (this.lastCommand == -2) {
               if (this.trace) {
                   terminal.feed("HOST: IAC DONT " + optionName(b) + "\n\r");
               }

               // DONT for echo turns local echo off. WONT is sent back only if the option was
               // recorded as on.
               switch(b) {
               case 1:
                  this.client.setLocalEcho(false);
                  if (!this.localOptions[b]) {
                     continue;
                  }

                  this.localOptions[b] = false;
                  break;
               default:
                  if (unsigned <= 250) {
                     if (!this.localOptions[unsigned]) {
                        continue;
                     }

                     this.localOptions[unsigned] = false;
                  }
               }

               this.sendOption((byte)-4, b);
            } else if (this.lastCommand == -6) {
               this.subLength = 1;
               this.subBuffer[0] = b;
               this.inSubnegotiation = true;
            }
         }
      }

      // Copies the result to an exact-length array, or returns an empty one when every byte was
      // protocol data.
      if (outLen > 0) {
         byte[] trimmed = new byte[outLen];
         System.arraycopy(out, 0, trimmed, 0, outLen);
         out = trimmed;
      } else {
         out = new byte[0];
      }

      return out;
   }

   /**
    * Returns null before ConnectThread has created the input stream. Only what available reports
    * is read, capped at 200 bytes, so the call does not block; with nothing available it returns
    * an empty array.
    */
   public final byte[] read(boolean raw) throws IOException {
      if (this.input == null) {
         return null;
      } else {
         int count;
         if ((count = this.input.available()) > 200) {
            count = 200;
         }

         byte[] data = new byte[count];

         // Any sign of a closed or half-closed socket, or an error on the output stream, falls
         // through to the IOException below.
         if (this.input != null && this.socket != null && this.socket.isConnected() && !this.socket.isInputShutdown() && !this.socket.isOutputShutdown() && !this.socket.isClosed() && !this.output.checkError()) {
            if ((count = this.input.read(data, 0, count)) < 0) {
               throw new IOException("Connection closed from host side.");
            } else if (count == -1) {
               throw new IOException("Connection closed from host side.");
            } else {
               if (data.length != count) {
                  byte[] trimmed = new byte[count];
                  System.arraycopy(data, 0, trimmed, 0, count);
                  data = trimmed;
               }

               if (this.client.debugLog) {
                  this.client.logDebugData(data);
               }

               if (raw) {
                  return data;
               } else {
                  int pos;
                  // Scans for an IAC. Data with none, and with no sequence carried over, is
                  // returned unchanged.
                  for(pos = 0; pos < count && data[pos] != -1; ++pos) {
                  }

                  // A command or subnegotiation begun in the last read goes on in this one.
                  if (pos == count && !this.iacPending && !this.inSubnegotiation) {
                     return data;
                  } else {
                     return this.processTelnet(data, count);
                  }
               }
            }
         }

         throw new IOException("Connection closed from host side.");
      }
   }

   /**
    * Sends the bytes unescaped and flushes at once; before the connection exists it does nothing.
    */
   public final void writeRaw(byte[] data, int length) {
      if (this.output != null && this.socket != null) {
         this.output.write(data, 0, length);
         this.output.flush();
      }

   }

   // Doubles every IAC byte before sending.
   public final void writeEscaped(byte[] data, int length) throws IOException {
      // Works in two passes: first it counts the IAC bytes to size the array, then it copies with
      // each IAC written twice. Example: 41 FF 42 becomes the four bytes 41 FF FF 42.
      if (this.output != null && this.socket != null && data.length > 0 && length > 0) {
         int escapedLength = length;

         int pos;
         for(pos = 0; pos < length; ++pos) {
            if (data[pos] == -1) {
               ++escapedLength;
            }
         }

         byte[] escaped = new byte[escapedLength];
         pos = 0;

         for(int src = 0; src < length; ++src) {
            if (data[src] == -1) {
               escaped[pos++] = -1;
            }

            escaped[pos++] = data[src];
         }

         this.output.write(escaped, 0, pos);
         this.output.flush();
      }

   }

   /**
    * Setting failed lets code polling isFailed stop waiting. The socket is closed only if connect
    * was called, and errors from closing are ignored.
    */
   public final void close() {
      this.failed = true;
      if (this.connectThread != null) {
         try {
            if (this.socket != null) {
               this.socket.close();
            }
         } catch (Exception e) {
         }

      }
   }

   public final boolean isConnected() {
      return this.connected;
   }

   public final boolean isFailed() {
      return this.failed;
   }

   public final boolean isLookupFailed() {
      return this.lookupFailed;
   }

   static boolean debugEnabled() {
      return debug;
   }
}
