/*
 * Sends call detail records to a billing server over a length-framed TCP exchange, then adds the
 * reported byte count to a per-user usage total in Firebase Realtime Database. sendCdr picks the
 * key and the protocol marker. sendBilling builds a time-based UUID, encrypts the record, sends it
 * and reads the reply, whose OK or NOK payload carries the next key that replaces the key field.
 * After an OK reply with a nonzero customer rate, one read of the user's UserCharge node hands a
 * status string through UsageReadListener to updateUsage, which writes the new total. The key and
 * bytespersecond fields carry state from one exchange to the next.
 */
package app.platform.bridge;

import android.util.Log;

import app.core.TaggedDispatcher;
import app.crypto.CipherUtil;
import app.session.AppSession;
import app.session.UuidClockState;

import com.google.firebase.database.FirebaseDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class BillingReporter {

    public static BillingReporter instance;
    /**
     * Key that encrypts the next record and decrypts the next reply. It is null until the first
     * exchange, then replaced by the key each OK or NOK reply carries.
     */
    public String key;
    /**
     * Throughput of the previous exchange in bytes per second, sent as a field of the next record.
     */
    public long bytespersecond;
    public Socket connection;
    public long sequence;

    /**
     * Writes android_usage from a status string built by UsageReadListener. "yes-<n>" adds usage
     * to n, while "yes" and "yes-null" store usage as is. "no" creates the node, and any other
     * string, such as "cancel" or "error", writes nothing. For example, usage 500 with "yes-1500"
     * stores 2000.
     */
    public static void updateUsage(BillingReporter billing, long usage, String data) {
        try {
            if (data.startsWith("yes")) {
                String[] dataArr = data.split("-");
                // With no device child the string is plain "yes", so the split gives length 1; an
                // unset android_usage gives "yes-null".
                if (dataArr.length < 2 || dataArr[1].equals("null")) {
                    final Map<String, Object> updates = new HashMap<>();
                    updates.put("android_usage", usage);

                    // updateChildren changes only android_usage under device and keeps any other
                    // fields there.
                    FirebaseDatabase.getInstance().getReference().child("UserCharge").child(AppSession.get().userId).child("device").updateChildren(updates, new NullUsageListener());
                } else {
                    // A stored value that is not a whole number makes parseLong throw, and the
                    // catch below ends the call with no write.
                    long usagefinal = usage + Long.parseLong(dataArr[1]);
                    final Map<String, Object> updates = new HashMap<>();
                    updates.put("android_usage", usagefinal);

                    FirebaseDatabase.getInstance().getReference()
                            .child("UserCharge")
                            .child(AppSession.get().userId)
                            .child("device")
                            .updateChildren(updates, new UsageUpdateListener());
                }
            } else if (data.equals("no")) {

                final Map<String, Object> usageData = new HashMap<>();
                usageData.put("android_usage", usage);

                final Map<String, Object> allData = new HashMap<>();
                allData.put("device", usageData);

                // The user node was absent, so setValue creates it with device/android_usage as
                // its only content.
                FirebaseDatabase.getInstance().getReference().child("UserCharge").child(AppSession.get().userId).setValue(allData, new UsageSetListener());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Runs one request and reply exchange on a new socket to port 20868 and returns "OK", "NOK",
     * "INIT" or "ERROR". A FAIL reply also maps to "INIT", so sendCdr restarts with the session
     * token. isV1 picks the marker: true sends "v1,0,", which sendCdr pairs with the session
     * token, and false sends "v1,1," for a rolled key. IOExceptions are rethrown after notifying
     * the dispatcher.
     */
    public final String sendBilling(
            InetAddress addr,
            boolean isV1,
            String accountID,
            String productID,
            long sessionID,
            double agentRate,
            double customerRate,
            long nbrBytes,
            String callNumber,
            String calledNumber,
            String country,
            String customerCallId,
            int durationS
    ) throws IOException {
        Socket socket = null;
        try {
            socket = new Socket(addr, 20868);

            final UuidClockState clock = UuidClockState.instance;
            long timeBits;
            // Locking the shared clock stops two threads from reading the same lastTimestamp, so
            // each UUID made here gets a distinct time value.
            synchronized (clock) {
                // 100-ns intervals since the Gregorian calendar epoch, kept strictly increasing
                long timestamp = (System.currentTimeMillis() + 12219292800000L) * 10000L;
                if (timestamp > clock.lastTimestamp) {
                    clock.lastTimestamp = timestamp;
                } else {
                    // Same millisecond or a clock set back: step one 100-ns tick past the last
                    // value.
                    timestamp = clock.lastTimestamp + 1L;
                    clock.lastTimestamp = timestamp;
                }
                // time_low, time_mid and time_hi with version 1 bits
                timeBits = (timestamp & 0xffffffffL) << 32 | (timestamp & 0xffff00000000L) >>> 16
                        | (timestamp & ~0xffffffffffffL) >>> 48 | 0x1000L;
            }
            // The low 64 bits come unchanged from UuidClockState.clockSeqAndNode; only the time
            // half differs per record.
            final UUID uuid = new UUID(timeBits, UuidClockState.clockSeqAndNode);

            String bill;
            // Field order is fixed: account, UUID, product, session, called number, country,
            // calling number, both rates, byte count, last measured throughput, customer call id,
            // duration, then carrier and region from the session.
            bill = "CDRV3," + accountID + ","
                    + uuid + "," + productID + "," + sessionID + ","
                    + calledNumber + "," + country + "," + callNumber + "," + agentRate + "," + customerRate + "," + nbrBytes + "," + this.bytespersecond + ","
                    + customerCallId + "," + durationS + "," + AppSession.get().carrier + ","
                    + AppSession.get().region;

            Log.d("Simplify", "sendBilling =" + bill);
            // Encrypted with the current key, which on a first exchange is the session token set
            // by sendCdr.
            byte[] encrypted = CipherUtil.encrypt(bill, key.toCharArray());
            byte[] message;
            // The branches differ only in the digit after "v1,". Bytes 0 to 3 are left for the
            // length header, the prefix follows unencrypted, and the ciphertext comes last.
            if (isV1) {
                final String prefix = "v1,0," + accountID + ",";
                // Example: prefix "v1,0,42," (8 bytes) plus 32 bytes of ciphertext gives 44 bytes,
                // so the header written later holds 40.
                message = new byte[prefix.getBytes().length + encrypted.length + 4];

                for (int i = 4; i < prefix.getBytes().length + 4; i++) {
                    message[i] = prefix.getBytes()[i - 4];
                }
                for (int i = prefix.getBytes().length + 4; i < prefix.getBytes().length + encrypted.length + 4; i++) {
                    message[i] = encrypted[i - (prefix.getBytes().length + 4)];
                }

            } else {
                final String prefix = "v1,1," + accountID + ",";
                message = new byte[prefix.getBytes().length + encrypted.length + 4];

                for (int i = 4; i < prefix.getBytes().length + 4; i++) {
                    message[i] = prefix.getBytes()[i - 4];
                }
                for (int i = prefix.getBytes().length + 4; i < prefix.getBytes().length + encrypted.length + 4; i++) {
                    message[i] = encrypted[i - (prefix.getBytes().length + 4)];
                }
            }
            // 4-byte header holding the payload length (without the header itself)
            message[0] = (byte) (((message.length - 4) >> 24) & 0xFF);
            message[1] = (byte) (((message.length - 4) >> 16) & 0xFF);
            message[2] = (byte) (((message.length - 4) >> 8) & 0xFF);
            message[3] = (byte) (message.length - 4);
            // Timing starts before the write, so bytespersecond covers sending, server time and
            // the reply.
            long start = System.currentTimeMillis();
            socket.getOutputStream().write(message);
            InputStream in = socket.getInputStream();
            final byte[] lenBuf = new byte[4];
            int bytesRead = 0;
            // Loops because one read may return fewer bytes than asked; it stops once 4 bytes
            // arrive or the stream ends.
            int n = in.read(lenBuf, bytesRead, 4 - bytesRead);
            while (n != -1 && bytesRead < 4) {
                bytesRead += n;
                n = in.read(lenBuf, bytesRead, 4 - bytesRead);
            }

            if (bytesRead != 4) {
                TaggedDispatcher.getInstance().sendFirstRound();
                socket.close();
                return "ERROR";
            }

            // Rebuilds the big-endian reply length the same way the request header was written.
            int len = lenBuf[3] & 0xFF | (lenBuf[2] & 0xFF) << 8 | (lenBuf[1] & 0xFF) << 16;
            len = (lenBuf[0] & 0xFF) << 24 | len;
            // Replies of 2048 bytes or more are refused before the buffer is allocated.
            if (len >= 2048) {
                TaggedDispatcher.getInstance().sendFirstRound();
                Log.d("Simplify", "bytepersecond Failed=0");
                Log.d("Simplify", "sendBilling error length too big " + len);
                socket.close();
                return "ERROR";
            }
            byte[] resp = new byte[len];
            bytesRead = 0;
            n = in.read(resp, bytesRead, len - bytesRead);
            while (n != -1 && bytesRead < len) {
                bytesRead += n;
                n = in.read(resp, bytesRead, len - bytesRead);
            }

            // A short body returns ERROR without notifying the dispatcher, unlike the header
            // failures above.
            if (bytesRead != len) {
                socket.close();
                return "ERROR";
            }

            // Total bytes both ways times 1000 over elapsed milliseconds, with Math.max preventing
            // division by zero at 0 ms. For example, 44 + 20 bytes in 8 ms give 8000.
            bytespersecond = (message.length + bytesRead) * 1000 / Math.max(1, System.currentTimeMillis() - start);

            // Decoded only to test the leading status word; key bytes are copied from resp
            // directly.
            String respStr = new String(resp);
            if (respStr.startsWith("OK")) {
                // Everything after "OK" is the next key, encrypted under the current one. It
                // replaces key, so client and server must stay in step for the next exchange.
                byte[] encSessionKey = new byte[len - 2];
                for (int i = 0; i < encSessionKey.length; i++) {
                    encSessionKey[i] = resp[i + 2];
                }

                byte[] decSessionKeyTxt = CipherUtil.decrypt(key.toCharArray(), encSessionKey);
                key = new String(decSessionKeyTxt);
                socket.close();

                // A zero customer rate is still sent to the server but is not added to the
                // Firebase usage total.
                if (customerRate == 0) {
                    return "OK";
                }

                StringBuilder builder = new StringBuilder();
                try {
                    // The read is asynchronous: "OK" is returned before UsageReadListener fills
                    // builder and calls updateUsage.
                    FirebaseDatabase.getInstance().getReference().child("UserCharge").child(AppSession.get().userId).addListenerForSingleValueEvent(
                            new UsageReadListener(this, builder, nbrBytes));
                } catch (Exception e) {
                    builder.append("error");
                }
                return "OK";
            } else if (respStr.startsWith("NOK")) {
                // NOK also carries a next key, after a 3-byte marker, so the key rolls on this
                // result too.
                byte[] encSessionKey = new byte[len - 3];
                for (int i = 0; i < encSessionKey.length; i++) {
                    encSessionKey[i] = resp[i + 3];
                }

                byte[] decSessionKeyTxt = CipherUtil.decrypt(key.toCharArray(), encSessionKey);
                key = new String(decSessionKeyTxt);
                socket.close();
                TaggedDispatcher.getInstance().sendFirstRound();
                return "NOK";
            } else if (respStr.startsWith("INIT")) {
                socket.close();
                TaggedDispatcher.getInstance().sendFirstRound();
                return "INIT";
            } else if (respStr.startsWith("FAIL")) {
                socket.close();
                TaggedDispatcher.getInstance().sendFirstRound();
                return "INIT";
            } else {
                socket.close();
                return "ERROR";
            }
        } catch (IOException e) {
            TaggedDispatcher.getInstance().sendFirstRound();
            e.printStackTrace();
            Log.d("Simplify", "bytepersecond Failed IO=0");
            Log.d("Simplify", "sendBilling error=" + e.getMessage());
            throw e;
        }

    }

    /**
     * Synchronized so exchanges on one instance run one at a time and updates to key never
     * interleave. With no key it starts a first exchange using the session token; otherwise it
     * sends with the rolled key. Other results end the call with no further action, and
     * IOExceptions propagate.
     */
    public final synchronized void sendCdr(
            InetAddress addr,
            String accountID,
            String productID,
            long sessionID,
            double agentRate,
            double customerRate,
            long nbrBytes,
            String callNumber,
            String calledNumber,
            String country,
            String customerCallId,
            int durationS
    ) throws IOException {
        if (key == null) {
            key = AppSession.get().sessionToken;
            String ret = sendBilling(
                    addr,
                    true,
                    accountID,
                    productID,
                    sessionID,
                    agentRate,
                    customerRate,
                    nbrBytes,
                    callNumber,
                    calledNumber,
                    country,
                    customerCallId,
                    durationS
            );
            if (ret.equals("OK")) {
                Log.d("Simplify", "CDR OK");
            } else if (ret.equals("INIT")) {
            } else if (ret.equals("ERROR")) {
            } else if (ret.equals("NOK")) {
            }
        } else {
            String ret = sendBilling(
                    addr,
                    false,
                    accountID,
                    productID,
                    sessionID,
                    agentRate,
                    customerRate,
                    nbrBytes,
                    callNumber,
                    calledNumber,
                    country,
                    customerCallId,
                    durationS
            );
            if (ret.equals("OK")) {
            } else if (ret.equals("INIT")) {
                // On INIT, which also covers a FAIL reply, the key chain restarts from the session
                // token with the first-exchange marker. A second INIT is not retried.
                key = AppSession.get().sessionToken;
                ret = sendBilling(
                        addr,
                        true,
                        accountID,
                        productID,
                        sessionID,
                        agentRate,
                        customerRate,
                        nbrBytes,
                        callNumber,
                        calledNumber,
                        country,
                        customerCallId,
                        durationS
                );
                if (ret.equals("OK")) {
                } else if (ret.equals("INIT")) {
                } else if (ret.equals("ERROR")) {
                } else if (ret.equals("NOK")) {
                }
            } else if (ret.equals("ERROR")) {
            } else if (ret.equals("NOK")) {
            }
        }
    }
}
