/**
 * Computes SHA-1 digests incrementally. append feeds bytes; digest pads the message, finishes the
 * last block, returns 20 bytes and then resets, so the object can be reused. Bytes are packed
 * big-endian four at a time into words, and every sixteenth word triggers processBlock, which
 * expands the schedule and folds the block into the five chaining values. update hashes each chunk
 * as a length-prefixed string. copyFrom clones a running state, so a shared prefix can be finished
 * more than once.
 */
public final class Sha1Hash {
   private int hash0;
   private int hash1;
   private int hash2;
   private int hash3;
   private int hash4;
   private int[] words;
   private int wordCount;
   private byte[] buffer;
   private int bufferLen;
   private long byteCount;

   /**
    * Prefixes the data with its length as a 4-byte big-endian integer. For length 5 the hash sees
    * 00 00 00 05 followed by the five bytes.
    */
   public final void update(byte[] data, int offset, int length) {
      byte[] lengthBytes = new byte[4];
      lengthBytes[0] = (byte)(length >> 24);
      lengthBytes[1] = (byte)(length >> 16 & 255);
      lengthBytes[2] = (byte)(length >> 8 & 255);
      lengthBytes[3] = (byte)length;
      this.append(lengthBytes, 0, 4);
      this.append(data, offset, length);
   }

   public final void copyFrom(Sha1Hash other) {
      this.reset();
      this.hash0 = other.hash0;
      this.hash1 = other.hash1;
      this.hash2 = other.hash2;
      this.hash3 = other.hash3;
      this.hash4 = other.hash4;

      // Copies all 80 schedule words and all 4 pending bytes, so the clone continues exactly where
      // other stopped.
      for(int i = 0; i < 80; ++i) {
         this.words[i] = other.words[i];
      }

      this.wordCount = other.wordCount;

      for(int i = 0; i < 4; ++i) {
         this.buffer[i] = other.buffer[i];
      }

      this.bufferLen = other.bufferLen;
      this.byteCount = other.byteCount;
   }

   public Sha1Hash() {
      this.words = new int[80];
      this.buffer = new byte[4];
      this.bufferLen = 0;
      this.reset();
   }

   private void loadWord(byte[] bb, int idx) {
      // Packs big-endian, so bytes 01 02 03 04 become 0x01020304; masking with 255 keeps signed
      // bytes from spreading sign bits.
      this.words[this.wordCount++] = (bb[idx] & 255) << 24 | (bb[idx + 1] & 255) << 16 | (bb[idx + 2] & 255) << 8 | bb[idx + 3] & 255;
      if (this.wordCount == 16) {
         this.processBlock();
      }

   }

   private static void writeInt(int value, byte[] bytes, int offset) {
      bytes[offset] = (byte)(value >> 24);
      bytes[offset + 1] = (byte)(value >>> 16);
      bytes[offset + 2] = (byte)(value >>> 8);
      bytes[offset + 3] = (byte)value;
   }

   public final byte[] digest() {
      byte[] bytes = new byte[20];
      // Captured before padding, so the 0x80 and zero bytes do not count toward the encoded
      // length.
      long bitLength = byteCount * 8L;
      updateByte((byte) 128);

      // Padding only reaches a word boundary because words past wordCount are already zero after
      // reset or processBlock. Example: three bytes give bitLength 24, the 0x80 byte completes
      // word 0, and 0 and 24 go into words 14 and 15.
      while(bufferLen != 0) {
    	  updateByte((byte) 0);
      }

      // With more than 14 words in use, the 64-bit length cannot fit in words 14 and 15, so a
      // zero-filled block is processed first and the length goes into a fresh one.
      if (wordCount > 14) {
         processBlock();
      }

      words[14] = (int)(bitLength >>> 32);
      words[15] = (int)bitLength;
      processBlock();
      writeInt(hash0, bytes, 0);
      writeInt(hash1, bytes, 4);
      writeInt(hash2, bytes, 8);
      writeInt(hash3, bytes, 12);
      writeInt(hash4, bytes, 16);
      reset();
      return bytes;
   }

   private void reset() {
      this.byteCount = 0L;
      this.bufferLen = 0;

      int i;
      for(i = 0; i < this.buffer.length; ++i) {
         this.buffer[i] = 0;
      }

      // The five standard SHA-1 initial chaining values, written as signed ints.
      this.hash0 = 1732584193;
      this.hash1 = -271733879;
      this.hash2 = -1732584194;
      this.hash3 = 271733878;
      this.hash4 = -1009589776;
      this.wordCount = 0;

      for(i = 0; i != this.words.length; ++i) {
         this.words[i] = 0;
      }

   }

   private void updateByte(byte bb) {
	   buffer[bufferLen++] = bb;
      if (bufferLen == buffer.length) {
         loadWord(buffer, 0);
         bufferLen = 0;
      }

      ++byteCount;
   }

   public final void append(byte[] bytes, int offset, int length) {
      while(this.bufferLen != 0 && length > 0) {
         this.updateByte(bytes[offset]);
         ++offset;
         --length;
      }

      // Fast path: once no partial word is pending, whole words are loaded straight from the
      // caller's array. The strict comparison leaves 1 to 4 trailing bytes for the byte loop.
      // byteCount is added here because loadWord does not count bytes.
      while(length > this.buffer.length) {
         this.loadWord(bytes, offset);
         offset += this.buffer.length;
         length -= this.buffer.length;
         this.byteCount += this.buffer.length;
      }

      while(length > 0) {
         this.updateByte(bytes[offset]);
         ++offset;
         --length;
      }

   }

   private static int rotateLeft(int num, int pos) {
      return num << pos | num >>> 32 - pos;
   }

   private void processBlock() {
      // Expands the 16 input words into 80 by XORing four earlier words and rotating left by one.
      for(int i = 16; i <= 79; ++i) {
         this.words[i] = rotateLeft(this.words[i - 3] ^ this.words[i - 8] ^ this.words[i - 14] ^ this.words[i - 16], 1);
      }

      int a = this.hash0;
      int b = this.hash1;
      int c = this.hash2;
      int d = this.hash3;
      int e = this.hash4;

      for(int i = 0; i <= 19; ++i) {
         int temp = rotateLeft(a, 5) + (b & c | ~b & d) + e + this.words[i] + 1518500249;
         e = d;
         d = c;
         c = rotateLeft(b, 30);
         b = a;
         a = temp;
      }

      for(int i = 20; i <= 39; ++i) {
         int temp = rotateLeft(a, 5) + (b ^ c ^ d) + e + this.words[i] + 1859775393;
         e = d;
         d = c;
         c = rotateLeft(b, 30);
         b = a;
         a = temp;
      }

      for(int i = 40; i <= 59; ++i) {
         // Majority function of b, c and d. This constant and the last round's are the standard
         // round constants written as negative signed ints.
         int temp = rotateLeft(a, 5) + (b & c | b & d | c & d) + e + this.words[i] - 1894007588;
         e = d;
         d = c;
         c = rotateLeft(b, 30);
         b = a;
         a = temp;
      }

      for(int i = 60; i <= 79; ++i) {
         int temp = rotateLeft(a, 5) + (b ^ c ^ d) + e + this.words[i] - 899497514;
         e = d;
         d = c;
         c = rotateLeft(b, 30);
         b = a;
         a = temp;
      }

      this.hash0 += a;
      this.hash1 += b;
      this.hash2 += c;
      this.hash3 += d;
      this.hash4 += e;
      // Clearing the words is what lets digest treat unfilled words as zero padding.
      this.wordCount = 0;

      for(int i = 0; i != this.words.length; ++i) {
         this.words[i] = 0;
      }

   }
}
