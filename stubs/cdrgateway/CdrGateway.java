// Stand-in for the CDR gateway that the Flutter variant's billing meter (BillingReporter) reports
// to: a TCP server on loopback that speaks its protocol. Each message is a 4-byte big-endian
// length, then "v1,<0|1>,<account>," and a CDR line encrypted with the current key (mode 0: the
// account's session token; mode 1: the key this gateway last handed out). It answers "OK" or
// "NOK" with the next key encrypted under the current one, "INIT" when it holds no key for a
// mode-1 message, and "FAIL" when the CDR does not decrypt. It keeps every CDR it accepts.
package cdrgateway;

import app.crypto.CipherUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class CdrGateway implements Runnable {

    private final List<String> cdrs = new ArrayList<>();
    private final Map<String, String> tokens;
    private final Map<String, String> keys = new HashMap<>();
    private final ServerSocket server;

    /** host: a loopback address; tokens: account id to its session token. */
    public CdrGateway(String host, int port, Map<String, String> tokens) throws IOException {
        this.tokens = tokens;
        server = new ServerSocket(port, 5, InetAddress.getByName(host));
        Thread thread = new Thread(this, "cdr-gateway");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] message = new byte[in.readInt()];
                in.readFully(message);
                byte[] reply = answer(message);
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeInt(reply.length);
                out.write(reply);
                out.flush();
            } catch (IOException e) {
                // closed, or a client that went away
            }
        }
    }

    private synchronized byte[] answer(byte[] message) {
        int at = 0;
        for (int commas = 0; commas < 3 && at < message.length; at++)
            if (message[at] == ',')
                commas++;
        String[] prefix = new String(message, 0, at, StandardCharsets.UTF_8).split(",");
        if (prefix.length < 3)
            return ascii("FAIL");
        String account = prefix[2];
        String key = "0".equals(prefix[1]) ? tokens.get(account) : keys.get(account);
        if (key == null)
            return ascii("0".equals(prefix[1]) ? "FAIL" : "INIT");
        String cdr;
        try {
            cdr = new String(CipherUtil.decrypt(key.toCharArray(), Arrays.copyOfRange(message, at, message.length)), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return ascii("FAIL");
        }
        String[] fields = cdr.split(",", -1);
        boolean ok = fields.length == 16 && fields[0].equals("CDRV3") && fields[1].equals(account);
        if (ok)
            cdrs.add(cdr);
        String next = UUID.randomUUID().toString();
        keys.put(account, next);
        byte[] status = ascii(ok ? "OK" : "NOK");
        byte[] sealed = CipherUtil.encrypt(next, key.toCharArray());
        byte[] reply = Arrays.copyOf(status, status.length + sealed.length);
        System.arraycopy(sealed, 0, reply, status.length, sealed.length);
        return reply;
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    public synchronized List<String> received() {
        return new ArrayList<>(cdrs);
    }

    public void close() throws IOException {
        server.close();
    }
}
