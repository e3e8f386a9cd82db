import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.DSAPublicKeySpec;
import java.util.Arrays;
import java.util.Random;

public final class SshSession
{
   private telnet owner;

   private boolean closed = false;

   private Random random;

   // SSH packet data
   private Packet inPacket;
   private Packet outPacket;

   private BigInteger privateExponent;
   private BigInteger publicExponent;
   private BigInteger sharedSecret;
   private BigInteger dhGroup1Prime;
   private BigInteger dhGroup14Prime;
   private long sendSequence;
   private long receiveCount;
   private long windowSize;
   public boolean connected;
   private boolean ptyRequested;
   private boolean sessionIdPending;
   private boolean shellPending;
   private boolean authRequestPending;
   private int cipherType;

   private boolean authPending;
   private String savedPassword;

   private int macLength;
   private int remoteChan;
   private long localChannel;

   private byte[] sessionId;
   private byte[] sessionIdCopy;
   private byte[] keyMaterial;

   private Sha1Hash sessionHash;
   private Sha1Hash versionHash;
   private Sha1Hash ivHashClient;
   private Sha1Hash ivHashServer;
   private Sha1Hash keyHashClient;
   private Sha1Hash keyHashServer;

   private AesCipher aesCipher;
   private TripleDesCipher arcfourCipher;

   static final int SSHCIPHER_BLOWFISH = 2;

   static final int SSHCIPHER_ARCFOUR = 3;

   static final int SSHCIPHER_AES = 4;
   static final long SSH_PACKET_WINDOW_SIZE = 8000;
   static final int SSH_MAX_PACKET_SIZE = 16384;
   static final int SSH_MAX_BUFFER_SIZE = 196607;

   static final int SSHMSG_SERVICE_REQUEST = 5;

   static final int SSHMSG_USERAUTH_REQUEST = 50;
   static final int SSHMSG_USERAUTH_INFO_REQUEST = 60;
   static final int SSHMSG_USERAUTH_INFO_RESPONSE = 61;
   static final int SSHMSG_CHANNEL_OPEN = 90;
   static final int SSHMSG_CHANNEL_OPEN_CONFIRMATION = 91;
   static final int SSHMSG_CHANNEL_OPEN_FAILURE = 92;
   static final int SSHMSG_CHANNEL_WINDOW_ADJUST = 93;
   static final int SSHMSG_CHANNEL_DATA = 94;
   static final int SSHMSG_CHANNEL_EXTENDED_DATA = 95;
   static final int SSHMSG_CHANNEL_EOF = 96;
   static final int SSHMSG_CHANNEL_CLOSE = 97;
   static final int SSHMSG_CHANNEL_REQUEST = 98;
   static final int SSHMSG_CHANNEL_REQUEST_SUCCESS = 99;

   static final int SSHMSG_CHANNEL_REQUEST_FAILURE = 0x64;

   public String password = null;
   public String username = null;

   public SshSession(telnet p_owner)
   {
      owner = p_owner;

      random = new SecureRandom();

      sendSequence = 0;
      receiveCount = 0;
      windowSize = 16000;
      connected = false;
      ptyRequested = false;
      sessionIdPending = false;
      authPending = true;
      shellPending = false;
      authRequestPending = false;
      macLength = 0;
      localChannel = 27;
      cipherType = SSHCIPHER_ARCFOUR;

      sessionHash = new Sha1Hash();
      versionHash = new Sha1Hash();
      ivHashClient = new Sha1Hash();
      ivHashServer = new Sha1Hash();
      keyHashClient = new Sha1Hash();
      keyHashServer = new Sha1Hash();
      aesCipher = new AesCipher();
      arcfourCipher = new TripleDesCipher();

      // 2048-bit prime for diffie-hellman-group14-sha1
      String p2 =
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD1"
            + "29024E088A67CC74020BBEA63B139B22514A08798E3404DD" + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245"
            + "E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3D"
            + "C2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F" + "83655D23DCA3AD961C62F356208552BB9ED529077096966D"
            + "670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B" + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9"
            + "DE2BCBF6955817183995497CEA956AE515D2261898FA0510" + "15728E5A8AACAA68FFFFFFFFFFFFFFFF";
      dhGroup14Prime = new BigInteger(p2, 16);

      // 1024-bit prime for diffie-hellman-group1-sha1
      String p1 =
            "ffffffffffffffffc90fdaa22168c234c4c6628b80dc1cd1"
            + "29024e088a67cc74020bbea63b139b22514a08798e3404dd" + "ef9519b3cd3a431b302b0a6df25f14374fe1356d6d51c245"
            + "e485b576625e7ec6f44c42e9a637ed6b0bff5cb6f406b7ed" + "ee386bfb5a899fa5ae9f24117c4b1fe649286651ece65381"
            + "ffffffffffffffff";
      dhGroup1Prime = new BigInteger(p1, 16);

      sessionId = new byte[20];

      inPacket = new Packet(this);
      outPacket = new Packet(this);

      inPacket.buffer = new byte[SSH_MAX_BUFFER_SIZE];
      outPacket.buffer = new byte[SSH_MAX_BUFFER_SIZE];
   }

   private void disconnect(boolean logoff)
   {
      owner.failAndDisconnect("SSH session has been closed", logoff);
   }

   public final void reset()
   {
      sendSequence = 0;
      connected = false;
      windowSize = 16000;
      shellPending = false;
      authRequestPending = false;
   }

   /**
    * Only the first 8 bytes, enough to read the length field. Before keys are in use the packet
    * arrives in the clear, so nothing is done.
    */
   public final void decryptHeader(byte[] buffer)
   {
      // Reverse ssh crypto
      if (!connected)
         return;

      if (cipherType == SSHCIPHER_AES)
         aesCipher.decrypt(buffer, 0, 8);
      else
         arcfourCipher.decrypt(buffer, 0, 8);
   }

   /**
    * clientVersion is read to its end or first CR/LF. serverVersion is read only up to
    * serverVersionLength.
    */
   public final void setVersions(byte[] clientVersion, byte[] serverVersion, int serverVersionLength)
   {
      // Start the exchange hash with both version lines, without their line endings.
      versionHash = new Sha1Hash();

      int i;
      for (i = 0; i < clientVersion.length && clientVersion[i] != 13 && clientVersion[i] != 10; ++i)
         ;
      versionHash.update(clientVersion, 0, i);

      for (i = 0; i < serverVersionLength && i < serverVersion.length && serverVersion[i] != 13
            && serverVersion[i] != 10; ++i)
         ;
      versionHash.update(serverVersion, 0, i);

      // A new version exchange restarts both sequence counters. It also marks the next key
      // exchange as the one whose hash becomes the session id.
      receiveCount = 0;
      sendSequence = 0;
      sessionIdPending = true;
      reset();
      ptyRequested = false;
      connected = false;
   }

   /**
    * Expects data to hold one whole packet whose first 8 bytes were already passed through
    * decryptHeader.
    */
   public final synchronized void receivePacket(byte[] data, int p_length)
   {
      // Event from the software to handle ssh encryption.
      // parameters:
      // - data: the packet buffer
      // - p_length: number of bytes in the buffer

      long length;
      int i;

      // Four bytes or fewer cannot hold the length field.
      if (data.length <= 4)
         return;

      for (i = 0; i < p_length; ++i)
         inPacket.buffer[i] = data[i];

      // Decrypt packet 4 bytes for the length - 20 bytes for the mac header
      if (p_length > 32 - 4 && connected)
      {
         // Bytes 0 to 7 were decrypted by decryptHeader. This covers the rest up to the 20-byte
         // mac. For example, 60 bytes read decrypts 32 bytes starting at offset 8.
         if (cipherType == SSHCIPHER_AES)
            aesCipher.decrypt(inPacket.buffer, 8, p_length - 28);
         else
            arcfourCipher.decrypt(inPacket.buffer, 8, p_length - 28);
      }

      // The packet length field plus its own 4 bytes gives the offset where the mac starts.
      length = readInt(data, 0);
      length += 4;

      inPacket.length = (int) length;
      if (length >= SSH_MAX_BUFFER_SIZE)
      {
         disconnect(false);
         return;
      }

      // Once keys are in use, the trailing mac must match the one computed over the receive
      // sequence number and the decrypted packet.
      if (connected && !MessageDigest.isEqual(digest(inPacket.buffer, (int) length, receiveCount, keyHashClient, keyHashServer),
            Arrays.copyOfRange(inPacket.buffer, (int) length, (int) length + 20)))
      {
         disconnect(false);
         return;
      }

      // The type sits after the 4-byte length and the padding-length byte. The body starts at 6.
      inPacket.type = inPacket.buffer[4 + 1];
      inPacket.position = 4 + 1 + 1;

      // Counts every packet, including those before keys are in use, because the mac sequence
      // number counts from the first packet.
      receiveCount++;

      switch (inPacket.type)
      {
         case 6:
         {
            // Service accepted, start a keyboard-interactive login.
            owner.terminal.feed("Sign on\n\r");
            owner.invalidateScreen();

            // A length of 0 here only places the type byte. The second call, once the body is
            // written, sets the real length.
            startPacket(SSHMSG_USERAUTH_REQUEST, 0);
            int offset = outPacket.position + 1;
            offset = putString(outPacket.buffer, offset, username);
            offset = putString(outPacket.buffer, offset, "ssh-connection");
            offset = putString(outPacket.buffer, offset, "keyboard-interactive");
            // Empty language tag. The next string is the empty submethods list.
            offset = putString(outPacket.buffer, offset, "");

            startPacket(SSHMSG_USERAUTH_REQUEST, putString(outPacket.buffer, offset, "") - outPacket.position);
            sendPacket();
         }
         break;

         case 20:
         {
            // Message key exchange init

            owner.terminal.feed("SSH negotiation\n\r");
            owner.invalidateScreen();

            shellPending = false;

            // Compare the list of supported algorithms with what the host
            // sent.
            boolean supported = false;
            int p, q;
            // Matches "aes128-ctr" anywhere in the raw server packet, not only in its cipher
            // lists. A match selects AES and the 2048-bit group.
            for (p = 0; p < inPacket.length - "aes128-ctr".length(); ++p)
            {
               for (q = 0; q < "aes128-ctr".length() && q + p < inPacket.buffer.length; ++q)
               {
                  if ("aes128-ctr".getBytes()[q] != inPacket.buffer[q + p])
                     break;
               }
               if (q == "aes128-ctr".length())
               {
                  supported = true;
                  break;
               }
            }

            // Choose the algorithm
            if (supported)
               cipherType = SSHCIPHER_AES;

            // Build the message with the list of algorithms
            startPacket(20, 0);
            // The body starts after the type byte at 5. Its first field is the 16-byte cookie.
            int offset = outPacket.position + 1;

            // 16 random bytes
            for (i = 0; i < 16; ++i)
               outPacket.buffer[offset + i] = randomByte();

            offset += 16;

            // List of kex algorithms
            if (cipherType == SSHCIPHER_AES)
               offset = putString(outPacket.buffer, offset, kex_group14_name);
            else
               offset = putString(outPacket.buffer, offset, kex_group1_name);

            // List of host key algorithms
            offset = putString(outPacket.buffer, offset, hostKeyAlgorithm);

            // List of encription algorithms
            for (i = 0; i < 2; i++)
            {
               // Written twice: client-to-server, then server-to-client. The mac and compression
               // names below follow the same pairing.
               switch (cipherType)
               {
                  case 0:
                  case 1:
                     offset = putString(outPacket.buffer, offset, cipherName3des);
                     break;

                  case SSHCIPHER_BLOWFISH:
                     offset = putString(outPacket.buffer, offset, cipherNameBlowfish);
                     break;

                  case SSHCIPHER_ARCFOUR:
                     offset = putString(outPacket.buffer, offset, cipherNameArcfour);
                     break;

                  case SSHCIPHER_AES:
                     offset = putString(outPacket.buffer, offset, cipherNameAes);
                     break;
               }
            }

            // List of macs
            offset = putString(outPacket.buffer, offset, macName);

            offset = putString(outPacket.buffer, offset, macName);

            // List of compressors
            offset = putString(outPacket.buffer, offset, compressionName);

            offset = putString(outPacket.buffer, offset, compressionName);

            // No languages, no guessed kex packet and the reserved word
            for (i = 0; i < 13; ++i)
               outPacket.buffer[offset + i] = 0;

            // 13 = two empty name-lists (4 bytes each), the guess flag (1) and the reserved uint32
            // (4).
            offset += 13;
            // Cleared so that a new-keys message arriving before the host signature is checked
            // leads to a disconnect.
            authRequestPending = false;

            // Compute the key exchange hash code.  This gets used to encrypt
            // the conversation.
            sessionHash.copyFrom(versionHash);

            // Add client payload
            sessionHash.update(outPacket.buffer, 4 + 1, offset - outPacket.position);

            // Add server payload
            sessionHash.update(inPacket.buffer, 4 + 1, inPacket.length - (4 + 1 + inPacket.buffer[4]));

            // Send message
            startPacket(20, offset - outPacket.position);
            // Both payloads must be hashed before this call. Once keys are in use, sendPacket
            // encrypts the buffer in place. The server payload length is the packet length minus
            // the 4-byte length field, the pad-length byte and the padding.
            sendPacket();

            // Configure the decryption context

            int numBytes = 32;
            // 32 random bytes give a 256-bit private exponent.
            byte[] privateExponentBytes = new byte[numBytes];
            for (i = 0; i < numBytes; ++i)
               privateExponentBytes[i] = randomByte();

            // The generator is 2 for both groups.
            BigInteger g = new BigInteger("2", 16);

            privateExponent = new BigInteger(1, privateExponentBytes);

            if (cipherType == SSHCIPHER_AES)
               publicExponent = g.modPow(privateExponent, dhGroup14Prime);
            else
               publicExponent = g.modPow(privateExponent, dhGroup1Prime);

            startPacket(30, 0);

            byte[] eb = publicExponent.toByteArray();
            writeInt(outPacket.buffer, outPacket.position + 1, eb.length);
            for (i = 0; i < eb.length; ++i)
               outPacket.buffer[outPacket.position + 1 + 4 + i] = eb[i];
            // Length covers the type byte, the mpint length and its bytes. toByteArray already
            // yields the two's-complement form an mpint needs.
            startPacket(30, 4 + 1 + eb.length);

            sendPacket();
		} break;

         case 31:
         {
            // Message diffie-hellman-group-exchange-reply

            owner.invalidateScreen();

            // Reading starts at the first body byte.
            readOffset = 4 + 1 + 1;

            // Get the host key
            byte[] k_s;
            // Null only when the length field reads negative.
            if ((k_s = readLengthPrefixed()) == null)
               break;

            // Get dh exchange number from the server
            byte[] fb = readLengthPrefixed();

            BigInteger f = new BigInteger(1, fb);

            // The host's signature of the exchange hash
            byte[] signature = readLengthPrefixed();

            // Compute the shared secret
            if (cipherType == SSHCIPHER_AES)
               sharedSecret = f.modPow(privateExponent, dhGroup14Prime);
            else
               sharedSecret = f.modPow(privateExponent, dhGroup1Prime);

            // These inputs are hashed in a fixed order after the versions and both key exchange
            // payloads. Any other order gives a hash the host signature will not match.
            sessionHash.update(k_s, 0, k_s.length);
            hashMpint(sessionHash, publicExponent);
            hashMpint(sessionHash, f);
            hashMpint(sessionHash, sharedSecret);

            sessionId = sessionHash.digest();

            byte[] keyType = extractPayload(k_s, 0);
            // Only an ssh-dss key is accepted, and its signature over the new hash must verify
            // before the keys may be switched.
            if (keyType == null || compareBytes(keyType, "ssh-dss".getBytes()) != 0
                  || !verifySignature(k_s, signature, sessionId))
            {
               disconnect(false);
               break;
            }

            authRequestPending = true;
         }
         break;

         case 21:
            if (authRequestPending)
            {
               authRequestPending = false;

               // Time to generate the key information. Our new keys message goes out just before
               // the keys change, under the lock that typed keys take, so none goes out between.
               startPacket(21, 1);
               sendPacket();
               // deriveKeys sets connected. Sending new-keys first sends it with the old
               // protection. Swapping the two lines would send it under keys the server has not
               // switched to yet.
               deriveKeys();

               // If we are not already logged on then ask the server to validate
               // our user imformation by sending a service request packet.
               if (!ptyRequested)
               {
                  // Allows exactly one retry with the password method when case 51 sees a failure.
                  authPending = true;

                  // Kept aside because the password field is cleared once a prompt is answered.
                  if (password != null)
                     savedPassword = new String(password);
                  else
                     savedPassword = null;

                  // Send a service request
                  startPacket(SSHMSG_SERVICE_REQUEST, 1 + 4 + "ssh-userauth".length());
                  // Length 17 = type byte, 4-byte string length and the 12 bytes of
                  // "ssh-userauth".
                  putString(outPacket.buffer, outPacket.position + 1, "ssh-userauth");
                  sendPacket();
               }
               break;
            }
            disconnect(false);
            break;

         case 51:
         {
            // Authentication failed.  Retry once with the password method.

            if (!authPending)
            {
               // Auth failed.  Use a normal message and not an alert.
               owner.terminal.feed("User name and/or password is not valid\n\r");
               owner.invalidateScreen();
               disconnect(true);
               break;
            }
            // A second failure reaches the branch above and disconnects.
            authPending = false;

            // Restores the password that the keyboard-interactive answer cleared.
            password = savedPassword;

            String un = null;
            if (username != null)
               un = new String(username);

            startPacket(SSHMSG_USERAUTH_REQUEST, 0);

            String pw = null;
            if (password != null)
               pw = new String(password);

            // Clear the password
            password = null;

            int offset = outPacket.position + 1;
            offset = putString(outPacket.buffer, offset, un);
            offset = putString(outPacket.buffer, offset, "ssh-connection");
            offset = putString(outPacket.buffer, offset, "password");
            // A boolean false, meaning no new password follows.
            outPacket.buffer[offset] = 0;
            ++offset;

            // Send the packet off to the server
            startPacket(SSHMSG_USERAUTH_REQUEST, putString(outPacket.buffer, offset, pw) - outPacket.position);
            sendPacket();
         }
         break;

         case 52:
         {
            // Logged in.  Open a channel for reading and writing
            startPacket(SSHMSG_CHANNEL_OPEN, 2);

            // Channel type, then the local channel, the initial window and the maximum packet
            // size.
            int offset = putString(outPacket.buffer, outPacket.position + 1, "session");

            offset = putInt(outPacket.buffer, offset, (int) localChannel);

            // Tracks how much the server may still send. It is topped up in the data case.
            windowSize = SSH_PACKET_WINDOW_SIZE;

            // How big the window is we're using.
            offset = putInt(outPacket.buffer, offset, (int) windowSize);

            // Max packet size
            offset = putInt(outPacket.buffer, offset, SSH_MAX_PACKET_SIZE);

            startPacket(SSHMSG_CHANNEL_OPEN, offset - outPacket.position);
            sendPacket();
         }
         break;

         case 53:
         case SSHMSG_CHANNEL_EOF:
            break;

         case SSHMSG_USERAUTH_INFO_REQUEST:
         {
            // Keyboard-interactive prompt.  Answer it with the password.
            readOffset = 4 + 1 + 1;

            // name
            readLengthPrefixed();

            // instruction
            readLengthPrefixed();

            // language tag
            readLengthPrefixed();

            // Number of prompts
            int numPrompts = readInt(inPacket.buffer, readOffset);
            readOffset += 4;

            startPacket(SSHMSG_USERAUTH_INFO_RESPONSE, 0);

            String pw = null;
            if (password != null)
               pw = new String(password);

            // Clear the password
            password = null;

            int offset = outPacket.position + 1;
            // One response per prompt. A null password is written as an empty string.
            writeInt(outPacket.buffer, offset, numPrompts);
            offset += 4;

            // The password answers the first prompt, and an empty response each further one.
            for (i = 0; i < numPrompts; ++i)
               offset = putString(outPacket.buffer, offset, i == 0 ? pw : "");

            startPacket(SSHMSG_USERAUTH_INFO_RESPONSE, offset - outPacket.position);
            sendPacket();
         }
         break;

         case SSHMSG_CHANNEL_OPEN_CONFIRMATION:
         {
            // Channel is open, request a pty.
            ptyRequested = true;

            // Recipient channel at 6, sender channel at 10. The sender number is the recipient in
            // every later channel packet.
            remoteChan = readInt(inPacket.buffer, 10);
            startPacket(SSHMSG_CHANNEL_REQUEST, 2);

            int offset = putInt(outPacket.buffer, outPacket.position + 1, remoteChan);

            offset = putString(outPacket.buffer, offset, "pty-req");

            // Want-reply true. The success reply triggers the shell request.
            outPacket.buffer[offset] = 1;
            ++offset;

            String termType = owner.termType;
            offset = putString(outPacket.buffer, offset, termType);

            // 80 columns, 24 rows, then 0 pixel width and height. The modes string that follows is
            // a single zero byte, the end-of-modes marker.
            offset = putInt(outPacket.buffer, offset, 80);
            offset = putInt(outPacket.buffer, offset, 24);
            offset = putInt(outPacket.buffer, offset, 0);
            offset = putInt(outPacket.buffer, offset, 0);

            // Nothing following.  Blank string.
            offset = putString(outPacket.buffer, offset, "\0");

            startPacket(SSHMSG_CHANNEL_REQUEST, offset - outPacket.position);
            sendPacket();

            // Makes only the next request success send the shell request.
            shellPending = true;
            break;
         }

         case SSHMSG_CHANNEL_OPEN_FAILURE:
            disconnect(true);
            break;

         case SSHMSG_CHANNEL_WINDOW_ADJUST:
            break;

         case SSHMSG_CHANNEL_DATA:
         case SSHMSG_CHANNEL_EXTENDED_DATA:
         {
            // Incoming data on the server data channel, extended data
            // included.  Pass it on to the software.

            long bytes;
            int offset;
            // Data: recipient at 6, length at 10, bytes from 14. Extended data has a 4-byte type
            // code at 10, so its length is at 14 and its bytes start at 18.
            if (inPacket.type == SSHMSG_CHANNEL_EXTENDED_DATA)
            {
               bytes = readInt(inPacket.buffer, 14);
               offset = 18;
            }
            else
            {
               bytes = readInt(inPacket.buffer, 10);
               offset = 14;
            }

            // Send data on to the software.
            owner.receiveHostData(inPacket.buffer, offset, (int) bytes);

            windowSize -= bytes;

            // Time to reset the window size.
            if (windowSize < SSH_PACKET_WINDOW_SIZE / 2)
            {
               // Sent once under half the window is left. For example, 8000 minus 5000 received
               // leaves 3000, so 5000 is granted and the window returns to 8000.
               startPacket(SSHMSG_CHANNEL_WINDOW_ADJUST, 2);

               offset = putInt(outPacket.buffer, outPacket.position + 1, remoteChan);
               offset =
                     putInt(outPacket.buffer, offset, (int) (SSH_PACKET_WINDOW_SIZE - windowSize));

               windowSize = SSH_PACKET_WINDOW_SIZE;

               startPacket(SSHMSG_CHANNEL_WINDOW_ADJUST, offset - outPacket.position);
               sendPacket();
            }
         }
         break;

         case SSHMSG_CHANNEL_CLOSE:
            disconnect(false);
            break;

         case SSHMSG_CHANNEL_REQUEST_FAILURE:
            disconnect(false);
            break;

         case SSHMSG_CHANNEL_REQUEST_SUCCESS:
            // Ignored unless a pty request is awaiting its reply, so the shell is requested once.
            if (shellPending)
            {
               shellPending = false;

               startPacket(SSHMSG_CHANNEL_REQUEST, 2);
               int offset = putInt(outPacket.buffer, outPacket.position + 1, remoteChan);
               offset = putString(outPacket.buffer, offset, "shell");
               // Want-reply true. A failure reply disconnects through case 0x64.
               outPacket.buffer[offset] = 1;
               ++offset;

               startPacket(SSHMSG_CHANNEL_REQUEST, offset - outPacket.position);
               sendPacket();
            }
            break;
      }
   }

   /**
    * Reads at readOffset and advances it past the length field and the bytes. Returns null for a
    * negative length.
    */
   private byte[] readLengthPrefixed()
   {
      // Grab a chunk of bytes (first is the size), create a buffer and copy them
      // out.

      int length = readInt(inPacket.buffer, readOffset);
      if (length < 0)
         return null;

      readOffset += 4;
      byte[] result = new byte[length];

      for (int i = 0; i < length; ++i)
         result[i] = inPacket.buffer[readOffset + i];

      readOffset += length;
      return result;
   }

   /**
    * Returns the first length-prefixed field of data, or null unless its length is 1 to 32768.
    */
   private byte[] extractPayload(byte[] data, int offset)
   {
      // Pull out the payload into a buffer and return it.
      if (data.length <= 4)
         return null;

      final int MAX_SIZE = 32768;

      int length;
      byte[] result;

      result = null;
      if ((length = readInt(data, 0)) > 0 && length <= MAX_SIZE)
      {
         result = new byte[length];
         for (int i = 0; i < length; ++i)
            result[i] = data[i + 4];
      }

      return result;
   }

   private static boolean verifySignature(byte[] hostKey, byte[] signature, byte[] hash)
   {
      // The ssh-dss host key holds the name and the mpints p, q, g and y; the signature holds the
      // name and r and s, 20 bytes each.
      try
      {
         BigInteger[] values = new BigInteger[4];
         int offset = 4 + readInt(hostKey, 0);
         for (int i = 0; i < values.length; ++i)
         {
            int length = readInt(hostKey, offset);
            values[i] = new BigInteger(1, Arrays.copyOfRange(hostKey, offset + 4, offset + 4 + length));
            offset += 4 + length;
         }

         // P1363 format takes r and s as raw concatenated 20-byte values, which is how ssh-dss
         // carries them.
         Signature verifier = Signature.getInstance("SHA1withDSAinP1363Format");
         // The spec takes y, p, q, g, while the key lists p, q, g, y.
         verifier.initVerify(KeyFactory.getInstance("DSA").generatePublic(
               new DSAPublicKeySpec(values[3], values[0], values[1], values[2])));
         verifier.update(hash);

         offset = 4 + readInt(signature, 0);
         return verifier.verify(Arrays.copyOfRange(signature, offset + 4, offset + 4 + readInt(signature, offset)));
      }
      catch (Exception e)
      {
         // Any parse or crypto failure counts as not verified, which leads the caller to
         // disconnect.
         return false;
      }
   }

   /**
    * Compares only a.length bytes, so b must be at least as long. Returns 0 when a matches the
    * start of b.
    */
   private static int compareBytes(byte[] a, byte[] b)
   {
      for (int i = 0; i < a.length; ++i)
      {
         if (a[i] != b[i])
            return b[i] - a[i];
      }
      return 0;
   }

   private String kex_group1_name = "diffie-hellman-group1-sha1";
   private String kex_group14_name = "diffie-hellman-group14-sha1";
   private String hostKeyAlgorithm = "ssh-dss";
   private String cipherName3des = "3des-cbc";
   private String cipherNameBlowfish = "blowfish-cbc";
   private String cipherNameArcfour = "arcfour";
   private String macName = "hmac-sha1";
   private String compressionName = "none";

   private String cipherNameAes = "aes128-ctr";

   private void deriveKeys()
   {
      //  Called to generate the key exchange and validate the password.
      if (sessionIdPending)
      {
         // Only the first exchange after setVersions fixes the session id. Later exchanges derive
         // keys from their own hash but keep this copy.
         sessionIdPending = false;
         sessionIdCopy = new byte[20];
         for (int i = 0; i < 20 && i < sessionId.length; ++i)
            sessionIdCopy[i] = sessionId[i];
      }

      // Mark the connection as secure
      connected = true;

      // Do the ssh keys meat and potatoes
      keyMaterial = new byte[20 * 2];

      if (cipherType == SSHCIPHER_AES)
      {
         // A and B are the client and server IVs. C and D are the client and server cipher keys.
         keyMaterial = deriveKey(sharedSecret, sessionId, sessionIdCopy, (byte) 'A');
         aesCipher.setEncryptIv(keyMaterial);
         keyMaterial = deriveKey(sharedSecret, sessionId, sessionIdCopy, (byte) 'B');
         aesCipher.setDecryptIv(keyMaterial);

         keyMaterial = deriveKey(sharedSecret, sessionId, sessionIdCopy, (byte) 'C');
         aesCipher.setEncryptKey(keyMaterial);
         keyMaterial = deriveKey(sharedSecret, sessionId, sessionIdCopy, (byte) 'D');
         aesCipher.setDecryptKey(keyMaterial);
      }

      if (cipherType == SSHCIPHER_ARCFOUR)
      {
         byte[] encryptionKey = deriveKey(sharedSecret, sessionId, sessionIdCopy, (byte) 'C');
         byte[] decryptionKey = deriveKey(sharedSecret, sessionId, sessionIdCopy, (byte) 'D');

         byte[] encKey = new byte[16];
         for (int i = 0; i < encKey.length && i < keyMaterial.length; ++i)
            encKey[i] = encryptionKey[i];

         byte[] decKey = new byte[16];
         for (int i = 0; i < decKey.length && i < keyMaterial.length; ++i)
            decKey[i] = decryptionKey[i];

         arcfourCipher.setKeys(encKey, decKey);
      }

      if (cipherType == SSHCIPHER_BLOWFISH)
      {
         keyMaterial = deriveKey(sharedSecret, sessionId, sessionIdCopy, (byte) 'C');
         keyMaterial = deriveKey(sharedSecret, sessionId, sessionIdCopy, (byte) 'D');
         keyMaterial = deriveKey(sharedSecret, sessionId, sessionIdCopy, (byte) 'A');
         keyMaterial = deriveKey(sharedSecret, sessionId, sessionIdCopy, (byte) 'B');
      }

      // Derive IVs and keys for the mac code.
      keyMaterial = deriveKey(sharedSecret, sessionId, sessionIdCopy, (byte) 'E');
      // E is the client-to-server mac key and F the server-to-client one. Sent packets use the iv
      // hashes, received ones the key hashes.
      initHmacKeys(keyMaterial);

      keyMaterial = deriveKey(sharedSecret, sessionId, sessionIdCopy, (byte) 'F');

      hmac(keyHashClient, keyHashServer, keyMaterial, 20);
   }

   /**
    * 40 bytes: hash of shared key, exchange hash, letter and session id, then hash of shared key,
    * exchange hash and that first 20 bytes.
    */
   private byte[] deriveKey(BigInteger sharedKey, byte[] helloHash, byte[] sessionIdCopy, byte id)
   {
      // Generate a key
      Sha1Hash s1 = new Sha1Hash();
      byte[] k1 = new byte[1];
      k1[0] = id;

      hashMpint(s1, sharedKey);
      s1.append(helloHash, 0, 20);
      s1.append(k1, 0, 1);
      s1.append(sessionIdCopy, 0, 20);

      byte[] k2 = s1.digest();

      s1 = new Sha1Hash();
      hashMpint(s1, sharedKey);
      s1.append(helloHash, 0, 20);
      s1.append(k2, 0, 20);
      byte[] k3 = s1.digest();

      byte[] keyData = new byte[20 * 2];
      for (int i = 0; i < 20; ++i)
         keyData[i] = k2[i];
      for (int i = 0; i < 20; ++i)
         keyData[i + 20] = k3[i];

      return keyData;
   }

   /**
    * Hashes the number as a 4-byte length followed by its two's-complement bytes.
    */
   private void hashMpint(Sha1Hash hasher, BigInteger number)
   {
      int length;
      int offset;
      byte[] b = number.toByteArray();

      // Length-prefixed copy of the number that gets hashed
      byte[] buffer;

      length = b.length;

      offset = 0;
      if (b[0] >= 0x80)
      {
         buffer = new byte[4 + 1 + length];
         writeInt(buffer, 0, length + 1);
         buffer[4] = 0;
         offset = 4 + 1;
      }
      else
      {
         buffer = new byte[4 + length];
         writeInt(buffer, 0, length);
         offset = 4;
      }

      for (int i = 0; i < length; ++i)
         buffer[i + offset] = b[i];

      hasher.append(buffer, 0, buffer.length);
   }

   /**
    * Leaves clientHash as the inner state and serverHash as the outer state. digest copies them
    * per packet.
    */
   private static void hmac(Sha1Hash clientHash, Sha1Hash serverHash, byte[] key, int keySize)
   {
      // Build hmac from two hashes: the inner one gets the key xor'ed with
      // 0x36, the outer one the key xor'ed with 0x5c.
      final int BLOCK_SIZE = 64;

      // Both hashes start afresh, so a later key exchange does not add to the earlier pads.
      clientHash.copyFrom(new Sha1Hash());
      serverHash.copyFrom(new Sha1Hash());

      byte[] buffer = new byte[BLOCK_SIZE];

      for (int i = 0; i < BLOCK_SIZE; ++i)
         buffer[i] = 0x36;
      // Only the first 20 bytes of the 40-byte key are used.
      for (int i = 0; i < 20 && i < BLOCK_SIZE; ++i)
         buffer[i] = (byte) (buffer[i] ^ key[i]);

      clientHash.append(buffer, 0, BLOCK_SIZE);

      for (int i = 0; i < BLOCK_SIZE; ++i)
         buffer[i] = 0x5c;

      for (int i = 0; i < 20 && i < BLOCK_SIZE; ++i)
         buffer[i] = (byte) (buffer[i] ^ key[i]);

      serverHash.append(buffer, 0, BLOCK_SIZE);

      // Get rid of this thar partial buffer of data.
      for (int i = 0; i < BLOCK_SIZE; ++i)
         buffer[i] = 0;
   }

   private void initHmacKeys(byte[] newKeys)
   {
      hmac(ivHashClient, ivHashServer, newKeys, 20);
   }

   private int readOffset = 0;

   /**
    * A set top bit yields a negative result. readLengthPrefixed relies on this.
    */
   public static int readInt(byte[] buf, int offset)
   {
      // Read an integer (big-endian)
      return (buf[offset] & 0xFF) << 24 | (buf[offset + 1] & 0xFF) << 16 | (buf[offset + 2] & 0xFF) << 8
            | buf[offset + 3] & 0xFF;
   }

   private static void writeInt(byte[] buf, int offset, int value)
   {
      // Write an integer (big-endian)
      buf[offset] = (byte) (value >> 24);
      buf[offset + 1] = (byte) ((value >> 16) & 0xFF);
      buf[offset + 2] = (byte) ((value >> 8) & 0xFF);
      buf[offset + 3] = (byte) (value & 0xFF);
   }

   private int putInt(byte[] buf, int offset, int value)
   {
      // Write an integer (big-endian) into buf and return the offset advanced
      // past it.

      writeInt(buf, offset, value);
      return offset + 4;
   }

   /**
    * A null string is written as length 0 with no bytes. Bytes use the platform default charset.
    */
   private int putString(byte[] buffer, int offset, String data)
   {
      int length = 0;
      byte[] b = null;

      // Write an ssh string into buffer at offset.  Length of string will be
      // records, obviously.
      if (data != null)
         length = (b = data.getBytes()).length;

      offset = putInt(buffer, offset, length);
      for (int i = 0; i < length; ++i)
         buffer[i + offset] = b[i];

      return offset + length;
   }

   private byte randomByte()
   {
      // Uniform over 0 to 255, cast to a signed byte.
      int b = random.nextInt(0xFF + 1);
      return (byte) b;
   }

   /**
    * Expects startPacket and the body to be written. outPacket.length counts the type byte and
    * body.
    */
   private void sendPacket()
   {
      // Called after the packet has been initialized it's time to send
      // it off.  Pads, signs and encrypts the packet before sending it.

      int p;
      int offset;
      int length;

      // Calculate the padding length. 4 bytes for the length, 1 bytes for
      // the pad length, add on the packet length.  Leading 4 bytes
      // (length) aren't encrypted, will be in multiple of the cipher's
      // block size.
      if (cipherType == SSHCIPHER_AES)
      {
         // Padding brings the total to a multiple of 16, is at least 4 bytes, and the packet is at
         // least 16 bytes. For length 10: 15 % 16 = 15, p = 1, raised to 17, total 32.
         p = 16 - (4 + 1 + outPacket.length) % 16;
         if (p < 4)
            p += 16;
         if (4 + 1 + p + outPacket.length < 16)
            p += 16;
      }
      else
      {
         // With 8-byte blocks, length 10 gives 15 % 8 = 7, p = 1, raised to 9, total 24.
         p = 8 - (4 + 1 + outPacket.length) % 8;
         if (p < 4)
            p += 8;
         if (4 + 1 + p + outPacket.length < 16)
            p += 8;
      }

      // Fill in random pad bytes.  Not terrible clean looking.
      outPacket.buffer[4] = (byte) p;
      for (int count = 0; count < p; ++count)
         outPacket.buffer[4 + 1 + outPacket.length + count] = randomByte();

      // Calculate message digest location
      offset = 4 + 1 + outPacket.length + p;

      // Packet size.  Pad length + length of pad, in network byte order.
      length = 1 + outPacket.length + p;
      outPacket.buffer[0] = (byte) (length >>> 24);
      outPacket.buffer[1] = (byte) (length >> 16);
      outPacket.buffer[2] = (byte) (length >> 8);
      outPacket.buffer[3] = (byte) length;

      // mac length
      macLength = 0;

      // The mac is computed over the plaintext, including the length field, before encryption.
      if (connected)
      {
         macLength = 20;

         // Hmac over the send sequence number and the packet
         byte[] mac = digest(outPacket.buffer, offset, sendSequence, ivHashClient, ivHashServer);
         for (int count = 0; count < 20; ++count)
            outPacket.buffer[offset + count] = mac[count];
      }

      // Incremented for every packet, with or without keys, to stay in step with the server's
      // count.
      sendSequence++;

      // Encrypt packet 4 bytes for the length - 20 bytes for the mac header
      if (connected)
      {
         // Encrypts everything but the trailing mac.
         if (cipherType == SSHCIPHER_AES)
            aesCipher.encrypt(outPacket.buffer, 0, length + 4);
         else
            arcfourCipher.encrypt(outPacket.buffer, 0, length + 4);
      }

      owner.sendSsh2Data(outPacket.buffer, 4 + length + macLength);
   }

   private byte[] digest(byte[] data, int length, long sequence, Sha1Hash innerHash, Sha1Hash outerHash)
   {
      // Mac of the first length bytes of data, prefixed by the sequence number
      byte[] sequenceBytes = new byte[4];
      // Only the low 32 bits of the sequence number enter the mac.
      sequenceBytes[0] = (byte) (sequence >> 24 & 0xFFL);
      sequenceBytes[1] = (byte) (sequence >> 16 & 0xFFL);
      sequenceBytes[2] = (byte) (sequence >> 8 & 0xFFL);
      sequenceBytes[3] = (byte) (sequence & 0xFFL);

      Sha1Hash inner = new Sha1Hash();
      inner.copyFrom(innerHash);
      inner.append(sequenceBytes, 0, 4);
      inner.append(data, 0, length);
      byte[] innerDigest = inner.digest();

      Sha1Hash outer = new Sha1Hash();
      outer.copyFrom(outerHash);
      outer.append(innerDigest, 0, 20);
      return outer.digest();
   }

   /**
    * Callers write the body from position + 1. length counts the type byte plus the body.
    */
   private void startPacket(int type, int length)
   {
      // Set up a new packet to be sent off to the server.
      outPacket.length = length;
      outPacket.type = type;

      outPacket.position = 4 + 1;
      outPacket.buffer[outPacket.position] = (byte) type;
   }

   public final synchronized boolean sendChannelData(byte[] data, int p_length)
   {
      // Called from the app to send data to the connected host.  It
      // bundles up the data into a channel data packet and sends it off.

      startPacket(SSHMSG_CHANNEL_DATA,
                  1 + 4 + 4 + p_length);

      // Recipient channel
      int offset = putInt(outPacket.buffer, outPacket.position + 1, remoteChan);

      // Pump in the data.
      writeInt(outPacket.buffer, offset, p_length);
      offset += 4;
      for (int i = 0; i < p_length; ++i)
         outPacket.buffer[offset + i] = data[i];

      // Send the packet off to the server
      sendPacket();
      return true;
   }
}
