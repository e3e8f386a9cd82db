/*
 * Opens the TCP connection for a TelnetConnection on a background daemon thread and reports the
 * result only through that connection's shared fields. The constructor clears connected, failed
 * and lookupFailed before the thread starts, so a caller polling them sees fresh values. run
 * resolves the host and connects with a timeout. It then stores the socket and its buffered input
 * and print output streams on the connection, where the connection's read and write methods use
 * them.
 */
import java.io.BufferedInputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

final class ConnectThread extends Thread {
   private String host;
   private int port;
   private TelnetConnection connection;

   public ConnectThread(TelnetConnection connection, String host, int port) {
      this.connection = connection;
      this.host = host;
      this.port = port;
      connection.connected = false;
      connection.failed = false;
      connection.lookupFailed = false;
      // Daemon status keeps a connect that is still blocked in DNS or in the socket timeout from
      // holding the JVM open.
      this.setDaemon(true);
   }

   @Override
   public final void run() {
      try {
         this.connection.socket = new Socket();
         this.connection.socket.setSoLinger(false, 0);
         this.connection.socket.setTcpNoDelay(true);
         InetAddress hostAddress;
         
         try {
            hostAddress = InetAddress.getByName(this.host);
         } catch (Exception e) {
            this.connection.failed = true;
            this.connection.lookupFailed = true;
            if (TelnetConnection.debugEnabled()) {
               System.out.println("sock dns lookup failed");
            }

            // Returns before any connect attempt, so connected stays false while failed and
            // lookupFailed report the DNS error.
            return;
         }

         InetSocketAddress inetSockAddr = new InetSocketAddress(hostAddress, this.port);
         // Blocks for at most 20000 ms. A timeout or a refusal lands in the catch below, which
         // sets failed.
         this.connection.socket.connect(inetSockAddr, 20000);
         this.connection.input = new BufferedInputStream(this.connection.socket.getInputStream());
         this.connection.output = new PrintStream(this.connection.socket.getOutputStream());
         if (this.connection.socket != null) {
            this.connection.socket.setKeepAlive(true);
         }

         if (TelnetConnection.debugEnabled()) {
            System.out.println(" getKeepAlive " + this.connection.socket.getKeepAlive());
         }
      } catch (Exception e) {
         if (TelnetConnection.debugEnabled()) {
            System.out.println("connect failed " + e);
         }

         this.connection.failed = true;
      }

      if (TelnetConnection.debugEnabled()) {
         System.out.println("connect ok");
      }

      this.connection.connected = true;
   }
}
