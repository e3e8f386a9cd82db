/*
 * Holds two AES counter-mode ciphers, one per direction, and transforms caller buffers in place.
 * Each direction's Cipher is created when its key is set and then reused, so successive calls
 * continue one keystream. Buffers must therefore be passed in the order they occur in that
 * direction's stream.
 */
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// aes128-ctr with one keystream per direction; each keystream runs on across calls. The IVs are
// set before the keys, and both take the first 16 bytes of the derived material.
public final class AesCipher {
   private byte[] encryptIv;
   private byte[] decryptIv;
   private Cipher encryptor;
   private Cipher decryptor;

   /**
    * Only the first 16 bytes of key and iv are used. Longer arrays are accepted, while shorter
    * ones or any provider error come out as an IllegalStateException wrapping the cause.
    */
   private static Cipher start(int mode, byte[] key, byte[] iv) {
      try {
         Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
         cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv, 0, 16));
         return cipher;
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }

   public final void setEncryptIv(byte[] iv) {
      // The array is stored by reference and read only when setEncryptKey runs.
      this.encryptIv = iv;
   }

   public final void setDecryptIv(byte[] iv) {
      this.decryptIv = iv;
   }

   public final void setEncryptKey(byte[] key) {
      this.encryptor = start(Cipher.ENCRYPT_MODE, key, this.encryptIv);
   }

   public final void setDecryptKey(byte[] key) {
      this.decryptor = start(Cipher.DECRYPT_MODE, key, this.decryptIv);
   }

   private static void run(Cipher cipher, byte[] data, int offset, int length) {
      try {
         // Input and output are the same array and offset, so the bytes are replaced in place. CTR
         // without padding yields one output byte for each input byte.
         cipher.update(data, offset, length, data, offset);
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }

   public final void encrypt(byte[] data, int offset, int length) {
      run(this.encryptor, data, offset, length);
   }

   public final void decrypt(byte[] data, int offset, int length) {
      run(this.decryptor, data, offset, length);
   }
}
