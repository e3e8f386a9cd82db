// RC4 stream cipher with one keystream per direction.
public final class TripleDesCipher {
   private Rc4State encryptState = new Rc4State();
   private Rc4State decryptState = new Rc4State();

   /**
    * RC4 key scheduling: starts from the identity permutation, then swaps each entry with the one
    * chosen by the running sum of j, the key byte and the entry, masked to 0 to 255. The key
    * repeats cyclically.
    */
   private static void keySchedule(byte[] key, Rc4State state) {
       for (int i = 0; i < 256; ++i){ state.sbox[i] = (byte)i; }

      int j = 0;
      int keyIndex = 0;

      for(int i = 0; i < 256; ++i) {
         byte si = state.sbox[i];
         j = j + key[keyIndex] + si & 255;
         byte sj = state.sbox[j];
         state.sbox[j] = si;
         state.sbox[i] = sj;
         ++keyIndex;
         if (keyIndex >= key.length) {
            keyIndex = 0;
         }
      }

   }

   /**
    * Must run before encrypt or decrypt is used.
    */
   public final void setKeys(byte[] encryptKey, byte[] decryptKey) {
       System.out.println(" sesskey_rc4 16 16");
       keySchedule(encryptKey, this.encryptState);
       keySchedule(decryptKey, this.decryptState);
   }  

   /**
    * One RC4 output step: advance i, add S[i] to j, swap the two entries and return S[(S[i] +
    * S[j]) mod 256]. Masking with 255 turns the signed byte sums into valid indices.
    */
   private static int nextByte(Rc4State state) {
      int i = state.sboxIndex + 1 & 255;
      byte si = state.sbox[i];
      int j = si + state.sboxOffset & 255;
      byte sj = state.sbox[j];
      state.sboxIndex = i;
      state.sboxOffset = j;
      state.sbox[j] = si;
      state.sbox[i] = sj;
      return state.sbox[si + sj & 255];
   }

   /**
    * Works in place. The keystream position carries over between calls, so chunks must be passed
    * in stream order.
    */
   public final void encrypt(byte[] data, int offset, int length) {
      int end = offset + length;

      for(int pos = offset; pos < end; ++pos) {
         data[pos] = (byte)(data[pos] ^ nextByte(this.encryptState));
      }

   }

   public final void decrypt(byte[] data, int offset, int length) {
      int end = offset + length;

      for(int pos = offset; pos < end; ++pos) {
         data[pos] = (byte)(data[pos] ^ nextByte(this.decryptState));
      }

   }
}
