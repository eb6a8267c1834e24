/*
 * UDP counterpart of TcpWorker on a shared UdpLatencyTest: mode 0 receives datagrams and any other
 * mode sends them. It uses the same little-endian 8-byte header, the same samples slots and the
 * same reorder and invalid counting. There is no reconnect; a failed send or receive adds to
 * errorCount and the loop goes on.
 */
package probe;

import com.bradania.android.sdk.Public.EDebug;

import app.debug.NetworkUtils;

import model.PingSample;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class UdpWorker extends Thread {
    public final UdpLatencyTest test;

    public final int mode;


    public UdpWorker(UdpLatencyTest testInstance, int mode) {
        super();
        this.mode = mode;
        this.test = testInstance;
    }

    @Override
    public final void run() {

        if (this.mode != 0) {
            EDebug.l("SenderThread working...");
            UdpLatencyTest test = this.test;
            short size = test.packetSize;
            try {
                // The host is resolved once, before any packet is sent.
                InetAddress address = InetAddress.getByName(test.host);

                // Same layout as the TCP packets: sequence number, two marker bytes, size, then
                // packetSize zero bytes.
                ByteBuffer buffer = ByteBuffer.allocate(size + 8);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                ((Buffer) buffer).position(4);
                buffer.put(new byte[]{'N', 'Q'});
                ((Buffer) buffer).position(6);
                buffer.putShort(test.packetSize);
                long endtime = System.currentTimeMillis() + test.durationSeconds * 1000;
                int sequenceNumber = 0;

                while (System.currentTimeMillis() < endtime) {
                    ++sequenceNumber;
                    // Numbering starts at 1 and stops before samples.length, so slot 0 is never
                    // used.
                    if (sequenceNumber >= test.samples.length) {
                        break;
                    } else {
                        ((Buffer) buffer).position(0);
                        buffer.putInt(sequenceNumber);
                        // The same array is handed to each packet; only its first four bytes
                        // change between sends.
                        byte[] bytes = buffer.array();
                        DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, test.port);
                        PingSample sample = new PingSample();
                        sample.sendTimeMillis = System.currentTimeMillis();
                        sample.sendNanoTime = System.nanoTime();

                        test.samples[sequenceNumber] = sample;

                        try {
                            // A failed send leaves the sample with send times and no receive time.
                            test.socket.send(packet);
                        } catch (Exception e) {
                            EDebug.l(e, "@ UDP Exception");
                            ++test.errorCount;
                        }
                        NetworkUtils.sleepSafely(test.sendInterval);
                    }
                }
                // Waits one timeout for late replies before the sender ends.
                NetworkUtils.sleepSafely(test.timeout);
            } catch (Exception e) {
                EDebug.l(e);
            }
        } else {
            EDebug.l("ReceiverThread working...");

            try {
                byte[] buffer = new byte[1024];
                // One packet object and one 1024-byte buffer are reused for every receive.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                int lastId = 0;

                while (test.running) {
                    long receiveNanoTime;
                    try {
                        test.socket.receive(packet);
                        // Taken right after receive returns, so the round trip does not include
                        // header parsing.
                        receiveNanoTime = System.nanoTime();
                    } catch (Exception e) {

                        EDebug.l(e, "@ UDP Exception");
                        // Failures count as errors only while the test runs; once running is
                        // cleared, the loop exits on its next check.
                        if (test.running) {
                            ++test.errorCount;
                        }
                        continue;
                    }

                    // getData is the whole reused buffer, and the header is parsed from its start.
                    ByteBuffer buffer0 = ByteBuffer.wrap(packet.getData());
                    buffer0.order(ByteOrder.LITTLE_ENDIAN);
                    int id = buffer0.getInt();
                    short magic = buffer0.getShort();
                    short size = buffer0.getShort();

                    // Any other magic value, an id outside samples, or an id whose slot is empty
                    // counts as invalid.
                    if (magic != 16718 || id < 0 || id >= test.samples.length) {
                        test.invalidCount++;
                    } else {
                        PingSample sample = test.samples[id];
                        if (sample != null) {
                            sample.size = size;
                            sample.receiveNanoTime = receiveNanoTime;
                            test.samples[id] = sample;

                            // The slot is updated before this check, so a reordered reply keeps
                            // its timing while lastId stays at the highest id seen.
                            if (lastId > id) {
                                test.reorderedCount++;
                                continue;
                            }
                            lastId = id;
                        } else {
                            test.invalidCount++;
                        }
                    }
                }
            } catch (Exception e) {
                EDebug.l(e);
            }

        }

    }

}
