/*
 * Pings the Wi-Fi gateway with the system ping command while a probe runs. Each stdout line is
 * stored by run and each stderr line by a WorkerTask in mode 0, both into one map. The constructor
 * takes the gateway from DHCP and the settings from a Bundle. run converts the settings to ping's
 * units and reads output until the deadline passes, the output ends or running is cleared.
 */
package probe;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;

import com.bradania.android.sdk.Public.EDebug;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class PingTest extends Thread {

  /**
   * Shared with the stderr reader, so keys from both streams are unique and follow arrival order,
   * starting at 1.
   */
  public final AtomicInteger idCounter;
  public final String gatewayAddress;
  public Thread helperThread;
  public final int pingCount;
  public double pingSleep;
  public int pingDeadline;
  public volatile boolean running = true;
  public final boolean routerPing;
  /**
   * Integer keys from idCounter, each mapped to "epochMillis|line".
   */
  public TreeMap results;
  public int pingTimeout;

    public PingTest(Context context, Bundle configurations) {


        this.idCounter = new AtomicInteger(0);

        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        int gateway = dhcp.gateway;
        // formatIpAddress turns the int gateway from DhcpInfo into dotted text.
        gatewayAddress = Formatter.formatIpAddress(gateway);

        pingCount = configurations.getInt("pingCount", 370);
        pingTimeout = configurations.getInt("pingTimeout", 5000);
        pingDeadline = configurations.getInt("pingDeadline", 370000);
        pingSleep = configurations.getInt("pingSleep", 1000);
        routerPing = configurations.getBoolean("routerPing", true);

    }

    @Override
    public final void run() {
            if (this.routerPing) {
                // Bundle values are in milliseconds and ping takes seconds; integer division drops
                // fractions, so 5000 becomes 5 and 1500 becomes 1. The fields change in place.
                this.pingTimeout = this.pingTimeout / 1000;
                this.pingDeadline = this.pingDeadline / 1000;
                this.pingSleep = this.pingSleep / 1000.0;

                // Sets a floor of 0.2 s, the shortest interval ping commonly allows without root;
                // for example 100 ms becomes 0.1 and then 0.2.
                if(this.pingSleep < 0.2) this.pingSleep = 0.2;

                this.results = new TreeMap();

                try {

                    // With the defaults this builds "ping -c 370 -i 1.0 -n -s 32 -t 128 -w 370 -W
                    // 5 -v" followed by the gateway address.
                    String pingCommand = "ping -c " + this.pingCount
                            + " -i " + this.pingSleep
                            + " -n -s 32 -t 128 -w " + this.pingDeadline
                            + " -W " + this.pingTimeout
                            + " -v " + this.gatewayAddress;

                    EDebug.l("ProbeCommands:GetPing: %s", pingCommand);
                    Process p = Runtime.getRuntime().exec(pingCommand);
                    EDebug.l("Ping process after exec() | " + p.toString());

                    // Turns the deadline back into milliseconds from now, so the default 370 s
                    // ends 370000 ms after this line.
                    long endtime = System.currentTimeMillis() + this.pingDeadline * 1000;
                    BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));

                    String line;
                    EDebug.l("Ping process after process.getInputStream()");

                    helperThread = new Thread(new WorkerTask(this, p, endtime, 0));
                    helperThread.start();

                    // readLine blocks, so the deadline and running are checked only when a line
                    // arrives or the output ends.
                    while ((line = in.readLine()) != null && System.currentTimeMillis() < endtime && this.running) {
                        this.results.put(this.idCounter.incrementAndGet(), System.currentTimeMillis() + "|" + line);
                        EDebug.l("RESULT -> ID: " + this.idCounter.get() + " | " + line);
                        EDebug.l("---------------");
                    }
                    // Destroying the process also ends the stderr reader's stream.
                    helperThread.interrupt();
                    p.destroy();
                    in.close();
                } catch (Exception e) {
                    EDebug.l(e);
                } finally {
                    if(helperThread != null) helperThread.interrupt();
                }
            }
            else {
                EDebug.l("PING test not allow!");
            }

    }

}
