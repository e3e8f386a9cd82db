/**
 * The applet's timer. Every tick it advances the connect progress, flips the blink phase and
 * redraws; once a second it counts the demo session down and closes the session when it ends;
 * now and then it sends a telnet NOP so an idle session stays open.
 */
final class PendingConnection extends Thread {

    // a NOP every 5 seconds
    private static final int KEEPALIVE_MILLIS = 5000;

    private final telnet client;
    private final int interval;

    PendingConnection(telnet client, int interval) {
        this.client = client;
        this.interval = interval;
        // A daemon thread, so the timer never keeps the JVM alive.
        setDaemon(true);
    }

    @Override
    public final void run() {
        int elapsed = 0;
        while (true) {
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                // An interrupt is the only way out of the loop.
                return;
            }
            elapsed += interval;
            if (client.connecting) {
                client.connectProgress++;
            }
            client.blinkPhase = !client.blinkPhase;
            // With interval up to 1000 ms this is true on the one tick that crosses each second.
            // For example, at interval 300, elapsed 1200 gives 200 < 300. Above 1000 ms it is true
            // on every tick.
            if (elapsed % 1000 < interval && client.demoMode && client.connected) {
                client.demoCountdown--;
                if (client.demoCountdown <= 0) {
                    client.stop();
                }
            }
            // Keepalives go over telnet only, never over SSH.
            if (elapsed % KEEPALIVE_MILLIS < interval && client.keepAlive && client.connected && !client.useSsh) {
                client.connection.sendNop();
            }
            client.refreshDisplay();
        }
    }
}
