/*
 * Runs one side of the TCP probe, chosen by mode: 0 reads replies and any other value sends
 * numbered packets. Both sides work on the shared AkamaiTcpTest. The sender puts a PingSample with
 * send times into samples[id] before each write. The receiver adds the size and receive time to
 * that same slot when a packet with that id comes back. When a send fails, the sender reconnects
 * and starts a fresh receiver on the new socket, and the old receiver ends when its socket closes.
 */
package probe;

import com.bradania.android.sdk.Public.EDebug;

import app.debug.NetworkUtils;

import model.PingSample;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class TcpWorker extends Thread {
    public final AkamaiTcpTest test;

    public final int mode;


    public TcpWorker(AkamaiTcpTest testInstance, int mode) {
        super();
        this.mode = mode;
        this.test = testInstance;
    }

    @Override
    public final void run() {
        if (this.mode != 0) {
            EDebug.l("SenderThread working...");
            AkamaiTcpTest test = this.test;
            short size = test.packetSize;
            try {
                // Little-endian packet layout: bytes 0 to 3 hold the sequence number, bytes 4 and
                // 5 the two marker bytes, bytes 6 and 7 the packetSize, followed by packetSize
                // zero bytes. Calling position through Buffer keeps the call bound to Buffer's
                // method, which older runtimes also provide.
                ByteBuffer buffer = ByteBuffer.allocate(size + 8);
                buffer.order(ByteOrder.LITTLE_ENDIAN);

                ((Buffer) buffer).position(4);
                buffer.put(new byte[] {'N', 'Q'}); // MAGIC
                ((Buffer) buffer).position(6);
                buffer.putShort(test.packetSize);
                test.outputStream = test.socket.getOutputStream();

                // Both the time limit and the samples length bound the run, whichever comes first.
                long endtime = System.currentTimeMillis() + test.durationSeconds * 1000;
                int sequenceNumber = 0;


                while (System.currentTimeMillis() < endtime) {
                    ++sequenceNumber;
                    try {
                        // Sequence numbers start at 1, so slot 0 is never filled.
                        if (sequenceNumber >= test.samples.length) {
                            break;
                        }

                        ((Buffer) buffer).position(0);
                        // Only the sequence field changes between packets; the marker and size
                        // bytes written above stay in the reused buffer.
                        buffer.putInt(sequenceNumber);
                        PingSample sample = new PingSample();
                        sample.sendTimeMillis = System.currentTimeMillis();
                        sample.sendNanoTime = System.nanoTime();
                        test.samples[sequenceNumber] = sample;
                        test.outputStream.write(buffer.array());
                    } catch (Exception e) {
                        // Any exception in the try lands here, not only a failed write. Each pass
                        // counts one attempt, drops the old socket and connects a new one with the
                        // same options. It repeats until a connect succeeds or endtime passes, and
                        // the packet that failed is not sent again.
                        do {
                            EDebug.l("@ TCP ERROR: " + e.getMessage());
                            ++test.reconnectCount;
                            try {
                                if (test.socket != null) {
                                    test.socket.close();
                                }
                            } catch (Exception e0) {
                                EDebug.l(e0.getMessage());
                            }
                            test.socket = null;

                            try {
                                EDebug.l("Reconnecting...");
                                test.socket = new Socket();
                                Boolean tcpNoDelay = test.tcpNoDelay;
                                if (tcpNoDelay != null) {
                                    test.socket.setTcpNoDelay(tcpNoDelay);
                                }
                                test.socket.setSoLinger(true, 0);
                                test.socket.setSoTimeout(test.timeout);
                                test.socket.connect(new InetSocketAddress(test.host, test.port), test.timeout);
                                test.outputStream = test.socket.getOutputStream();
                                test.inputStream = test.socket.getInputStream();

                                // The new socket needs its own receiver, because the old one read
                                // from the closed socket and ends.
                                Thread receiver = new TcpWorker(test, 0); //receiver
                                receiver.start();
                                while (!receiver.isAlive() && receiver.getState() != Thread.State.TERMINATED) {
                                    EDebug.l("Waiting for ReceiverThread...");
                                    NetworkUtils.sleepSafely(100L);
                                }
                                EDebug.l("Reconnecting...done");
                            } catch (UnknownHostException ex0) {
                                EDebug.l(ex0);
                                // A name that does not resolve waits test.timeout before the next
                                // try; other failures retry at once.
                                NetworkUtils.sleepSafely(test.timeout);
                                test.socket = null;
                            } catch (Exception ex1) {
                                EDebug.l(ex1);
                                test.socket = null;
                            }
                        } while(test.socket == null && System.currentTimeMillis() < endtime);
                    }
                    // Paces sends by sendInterval milliseconds, including after a reconnect.
                    NetworkUtils.sleepSafely(test.sendInterval);
                }

                // Keeps the sender alive for one timeout so late replies can still arrive before
                // run clears running.
                NetworkUtils.sleepSafely(test.timeout);
            } catch (Exception e) {
                EDebug.l(e);
            }
        } else {
            EDebug.l("ReceiverThread working...");
            // Kept so that the catch closes the socket this receiver read from, even after a
            // reconnect has put a new socket in test.socket.
            Socket ownSocket = test.socket;

            try {
                test.inputStream = test.socket.getInputStream();
                byte[] buffer = new byte[1024];
                int bytesReaded = 0;

                int lastId = 0;
                while (test.running) {
                    int startPosition = 0;
                    // Reads exactly the 8-byte header, since one read may return fewer bytes; -1
                    // means the peer closed and ends this receiver.
                    while (startPosition < 8) {
                        int received = test.inputStream.read(buffer, startPosition, 8 - startPosition);
                        if (received == -1) {
                            bytesReaded = -1;
                            break;
                        }
                        startPosition += received;
                    }

                    if (bytesReaded == -1) { break; }

                    ByteBuffer buffer0 = ByteBuffer.wrap(buffer);
                    buffer0.order(ByteOrder.LITTLE_ENDIAN);
                    // Header fields are read in the same order and byte order the sender writes
                    // them.
                    int id = buffer0.getInt();
                    short magic = buffer0.getShort();
                    short size = buffer0.getShort();
                    startPosition = 0;
                    // Skips the payload in chunks of at most 1024 bytes, reusing the buffer from
                    // offset 0 since the header is already parsed; a zero or negative size skips
                    // nothing.
                    while (startPosition < size) {
                        int received = test.inputStream.read(buffer, 0, Math.min(size - startPosition, buffer.length));
                        if (received == -1) {
                            bytesReaded = -1;
                            break;
                        }
                        startPosition += received;
                    }

                    if (bytesReaded == -1) {
                        break;
                    }
                    // Taken after the whole payload has arrived, so the measured round trip
                    // includes the payload transfer.
                    long nanoTime = System.nanoTime();
                    // A packet with any other magic value, or with an id outside samples, counts
                    // as invalid; an id whose slot was never sent, such as 0, is counted as
                    // invalid below.
                    if (magic != 16718 || id < 0 || id >= test.samples.length) {
                        test.invalidCount++;
                    } else {
                        PingSample sample = test.samples[id];
                        if (sample != null) {
                            sample.size = size;
                            sample.receiveNanoTime = nanoTime;
                            test.samples[id] = sample;

                            // The slot is updated first, so late replies keep their timing. lastId
                            // holds the highest id seen: for ids 1, 2, 4, 3, the 3 counts as
                            // reordered and lastId stays at 4. A repeated id is not counted and
                            // overwrites the receive time.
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
                    // A read timeout or a closed stream also ends here. Closing this receiver's
                    // socket makes the sender's next write on it fail and reconnect.
                    EDebug.l(e.getMessage());
                try {
                    if (ownSocket != null) {
                        ownSocket.close();
                    }
                } catch (Exception e0) {
                    EDebug.l(e0.getMessage());
                }
            }

            EDebug.l("ReceiverThread stopped");

        }



    }

}
