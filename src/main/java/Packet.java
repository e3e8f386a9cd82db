/**
 * Mutable holder for one SSH message: buffer, length, type and current offset.
 */
final class Packet
{
   public int length;
   public int type;
   public byte[] buffer;
   public int position;

   Packet(SshSession session)
   {
   }
}
