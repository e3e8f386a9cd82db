/**
 * Holds one RC4 keystream state: the 256-byte permutation and its two running indices.
 */
public final class Rc4State {
   public byte[] sbox;
   public int sboxIndex;
   public int sboxOffset;

   public Rc4State() {
      this.sbox = new byte[256];
      this.sboxIndex = 0;
      this.sboxOffset = 0;
   }
}
