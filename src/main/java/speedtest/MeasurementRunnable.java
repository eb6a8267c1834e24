/*
 * Runs one of four background measurement loops for a SpeedTestRunner, chosen by mode, and writes
 * samples and flags into that runner. Mode 0 pings the Wi-Fi gateway for the length of the test.
 * Mode 1 registers a telephony listener on a new looper and blocks until that looper quits. Mode 2
 * counts stronger neighbour cells every second until the thread is interrupted, and any other mode
 * samples Wi-Fi link speed and RSSI every second. Mode 0 and the default mode stop when the runner
 * clears pingActive or rssiActive.
 */
package speedtest;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.text.format.Formatter;

import app.metrics.CellStateModule;
import app.platform.bridge.TelephonyStateListener;
import app.probe.ProbeCommands;

import com.bradania.android.sdk.Models.Passive.PCellInfo;
import com.bradania.android.sdk.Public.EDebug;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public final class MeasurementRunnable implements Runnable {
    public final int mode;
    public final SpeedTestRunner owner;

    public MeasurementRunnable(SpeedTestRunner speedTestRunner, int mode) {
        this.mode = mode;
        this.owner = speedTestRunner;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int mode = this.mode;
        SpeedTestRunner speedTestRunner = this.owner;
        switch (mode) {
            case 0:
                speedTestRunner.pingActive = true;
                // Ping lasts for the download time plus the upload time plus 2 s; for example
                // 10000 + 10000 + 2000 = 22000 ms, which integer division turns into
                // durationSeconds 22.
                int t = speedTestRunner.options.getDownloadTimeMs() + speedTestRunner.options.getUploadTimeMs() + 2000;
                int durationSeconds = t / 1000;
                WifiManager wm = (WifiManager) speedTestRunner.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // The gateway address comes from the Wi-Fi DHCP info and is converted from its int
                // form to dotted notation.
                String host = Formatter.formatIpAddress(wm.getDhcpInfo().gateway);
                Process exec = null;
                try {
                    // Пинг шлюза: -i 1 — раз в секунду, -n — без DNS-резолва, -s 32 — маленькие пакеты,
                    // -t 128 — TTL, -v — подробный вывод.
                    // -w и -W задают суммарное и до-ответа время ожидания
                    String command = "ping -i 1 -n -s 32 -t 128 -w " + durationSeconds + " -W 10 -v " + host;
                    EDebug.logFormatted("SpeedTest:startPingThread: %s", command);
                    exec = Runtime.getRuntime().exec(command);
                    EDebug.log("Ping process after exec() | " + exec.toString());
                    // Deadline for reading output; because readLine blocks, it is checked only
                    // after each line arrives.
                    long currentTimeMillis = System.currentTimeMillis() + (durationSeconds * 1000);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(exec.getInputStream()));
                    EDebug.log("Ping process after process.getInputStream()");
                    while (true) {
                        String readLine = reader.readLine();
                        // Reading also stops when the process closes its output or when pingActive
                        // is cleared elsewhere.
                        if (readLine == null || System.currentTimeMillis() >= currentTimeMillis || !speedTestRunner.pingActive) {
                            break;
                        }
                        try {
                            // Header, summary and blank lines carry no per-reply time, so they are
                            // skipped.
                            if (readLine.isEmpty() || readLine.contains("statistics") || readLine.contains("min/avg/max/mdev") || readLine.contains("bytes of data.") || readLine.contains(" packets transmitted, ")) {
                                continue;
                            }
                            if (readLine.contains("time=")) {
                                // Takes the text between the last "time=" and the last "ms". For
                                // "... ttl=64 time=3.21 ms" that is "3.21 ", which Double.valueOf
                                // accepts because it trims whitespace. A malformed number throws,
                                // is logged for that line and does not end the loop.
                                int lastIndexOf = readLine.lastIndexOf("time=");
                                int lastIndexOf2 = readLine.lastIndexOf("ms");
                                if (lastIndexOf >= 0 && lastIndexOf2 >= 0) {
                                    speedTestRunner.pingToRouterSamples.add(Double.valueOf(readLine.substring(lastIndexOf + 5, lastIndexOf2)));
                                }
                            }
                        } catch (Exception e) {
                            EDebug.logThrowable(e);
                        }
                    }
                    reader.close();
                } catch (Exception e) {
                    EDebug.logThrowable(e);
                } finally {
                    // Cleared in finally so the flag reads false however pinging ends; the process
                    // is destroyed because the deadline or the flag may have ended reading while
                    // ping still runs.
                    speedTestRunner.pingActive = false;
                    if (exec != null) {
                        exec.destroy();
                    }
                }
                return;
            case 1:
                // Gives this thread a looper so the listener's callbacks are delivered here; the
                // looper is stored in looperHolder[0], which is the handle through which
                // Looper.loop below can be ended.
                Looper.prepare();
                speedTestRunner.looperHolder[0] = Looper.myLooper();
                TelephonyStateListener listener = new TelephonyStateListener(this, 2);
                speedTestRunner.phoneStateCallback = listener;
                speedTestRunner.telephonyManager.listen(listener, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                // Blocks until this looper quits; the runnable returns only after that.
                Looper.loop();
                return;
            case 2:
                try {
                    // Thread.interrupted clears the flag; an interrupt during sleep arrives
                    // instead as InterruptedException, and either way the loop ends quietly.
                    while (!Thread.interrupted()) {
                        // poorDominanceMap is passed in to receive the counts from the current
                        // cell list each second.
                        CellStateModule.countStrongerNeighbors(PCellInfo.getCellListSupportBGAndroid10(speedTestRunner.context, speedTestRunner.telephonyManager), speedTestRunner.poorDominanceMap);
                        Thread.sleep(1000L);
                    }
                    return;
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    EDebug.logThrowable(e);
                    return;
                }
            default:
                try {
                    // Раз в секунду сэмплируем link speed и RSSI Wi-Fi.
                    speedTestRunner.rssiActive = true;
                    WifiManager wifiManager = (WifiManager) speedTestRunner.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo info = wifiManager.getConnectionInfo();
                    // The loop ends only when rssiActive is cleared or an exception is thrown. A
                    // null link speed skips that sample, but RSSI is still recorded.
                    while (speedTestRunner.rssiActive) {
                        Integer linkSpeed = ProbeCommands.getWifiLinkSpeed(speedTestRunner.context);
                        if (linkSpeed != null) {
                            speedTestRunner.linkSpeedSamples.add((double)linkSpeed.intValue());
                        }
                        info = wifiManager.getConnectionInfo();
                        // Connection info is re-read each second because a WifiInfo is a snapshot.
                        speedTestRunner.rssiSamples.add(info.getRssi());
                        Thread.sleep(1000L);
                    }
                } catch (Exception e) {
                    EDebug.logThrowable(e);
                }
                return;
        }
    }
}
