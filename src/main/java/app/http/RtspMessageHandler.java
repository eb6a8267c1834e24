/*
 * One class serves several unrelated roles, and its constructors fill owner, payload and index
 * with different types for each. Each method casts those fields to the types its role expects, so
 * calling it on an instance built for another role throws ClassCastException. The roles include
 * seeking by two-byte sync markers (a with findSyncPosition) and a SparseArray of values with a
 * moving cursor (appendOutput with getValueAtTime). Others build and send RTSP requests with a
 * running CSeq counter, or copy camera Image planes into maps. Only toString reads kind.
 */
package app.http;

import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.util.SparseArray;

import androidx.media3.common.ParserException;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;

import b2.i0_2;
import b2.j0_2;
import b2.k0_2;
import b2.q_2;
import b2.r_2;
import b2.s0;

import app.dispatch.x0_2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import l7.b2_2;
import l7.m2_2;
import l7.o0_2;
import l7.q0_2;
import l7.w1_2;
import l7.z1_2;

import n2.w_2;
import a6.l_2;
import o5.e_2;

// Each instance plays one of several roles, selected by kind.
public final class RtspMessageHandler
    implements n2.i_2, e7.a_2 {

    public int kind;
    public Object owner;
    public Object payload;
    /**
     * Its meaning follows the role: lookup cursor, next CSeq number, sync marker, attempt count,
     * image format or response code.
     */
    public int index;

    public RtspMessageHandler(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * The first argument is stored in payload and the third in owner, the reverse of their
     * parameter names.
     */
    public RtspMessageHandler(Object owner, int index, Object payload, int kind) {
        this.kind = kind;
        this.payload = owner;
        this.index = index;
        this.owner = payload;
    }

    public RtspMessageHandler(Object payload, Object owner, int index, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.owner = owner;
        this.index = index;
    }

    public RtspMessageHandler(String owner, int index, int kind, Object payload) {
        this.kind = kind;
        this.index = index;
        this.payload = payload;
        this.owner = owner;
    }

    // 11
    public RtspMessageHandler(String method, int responseCode) {
        // Owner is left null here, so toString prints error='null' for instances built this way.
        this.kind = 11;
        this.payload = method;
        this.index = responseCode;
    }

    // 4
    public RtspMessageHandler(int id, k0_2 channelCounts, w1_2 sessionTags) {
        this.kind = 4;
        this.index = id;
        this.payload = channelCounts;
        this.owner = o0_2.l(sessionTags);
    }

    // 5
    public RtspMessageHandler(r_2 headers) {
        // Owner becomes the empty string, index 405 and payload the given headers.
        this("", 405, 5, headers);
    }

    // 7
    public RtspMessageHandler(com.mapbox.maps.i_2 callback) {
        this.kind = 7;
        this.payload = new SparseArray<>();
        this.owner = callback;
        // An index of -1 marks a cursor that has not been used yet, and appendOutput then requires
        // the array to be empty.
        this.index = -1;
    }

    // 13
    public RtspMessageHandler(int width, int height, int imageFormat) {
        this.kind = 13;
        this.index = imageFormat;
        // Format 17 is replaced by 35 for the reader, while index keeps the format that was asked
        // for. The reader holds at most one image at a time.
        this.payload = ImageReader.newInstance(width, height, imageFormat == 17 ? 35 : imageFormat, 1);
        this.owner = new e_2();
    }

    // 9
    public RtspMessageHandler(w_2 metadata, int marker) {
        // Delegates with the arguments swapped, so both overloads build the same instance.
        this(marker, metadata);
    }

    // 9
    public RtspMessageHandler(int marker, w_2 metadata) {
        this.kind = 9;
        this.payload = metadata;
        this.index = marker;
        // A fresh s0 receives what n2.b_2.f finds during each marker scan.
        this.owner = new s0();
    }

    // 12
    public RtspMessageHandler(int id) {
        this.kind = 12;
        this.payload = new ArrayList<>();
        this.owner = new ArrayList<>();
        this.index = id;
    }

    // 2
    public RtspMessageHandler(q_2 client) {
        this(client, 2);
    }

    @Override
    public final n2.h_2 a(n2.r_2 input, long targetTimestamp) {
        // Two searches bracket the target. The first starts where input currently is; the second
        // starts after a skip of at least 6 bytes, or metadata.c if that is larger.
        long searchPosition = input.getPosition();
        long leftTimestamp = findSyncPosition(input);
        long leftPosition = input.g();

        input.i(Math.max(6, ((w_2) this.payload).c));

        long rightTimestamp = findSyncPosition(input);
        long rightPosition = input.g();

        n2.h_2 result;
        // With leftTimestamp 1000 and rightTimestamp 2000, target 1500 returns type 0 at
        // leftPosition. Target 2500 returns -2 with the right timestamp and position. Target 500
        // returns -1 with the left timestamp and the original position.
        if (leftTimestamp <= targetTimestamp && rightTimestamp > targetTimestamp) {
            return new n2.h_2(0, -9223372036854775807L, leftPosition);
        } else if (rightTimestamp <= targetTimestamp) {
            result = new n2.h_2(-2, rightTimestamp, rightPosition);
            return result;
        } else {
            result = new n2.h_2(-1, leftTimestamp, searchPosition);
            return result;
        }

    }

    public final void appendOutput(int startKey, x0_2 value) {
        // On first use the cursor becomes 0.
        if (this.index == -1) {
            l_2.o(((SparseArray) this.payload).size() == 0);
            this.index = 0;
        }
        if (((SparseArray) this.payload).size() > 0) {
            SparseArray spans = (SparseArray) this.payload;
            int lastKey = spans.keyAt(spans.size() - 1);
            // Keys must not decrease.
            l_2.j(startKey >= lastKey);
            // A repeated last key replaces the stored value, because SparseArray.append falls back
            // to put for it. The old value is passed to owner's accept first.
            if (lastKey == startKey) {
                l1.d_2 removeCallback = (l1.d_2) this.owner;
                spans = (SparseArray) this.payload;
                removeCallback.accept(spans.valueAt(spans.size() - 1));
            }
        }
        ((SparseArray) this.payload).append(startKey, value);
    }

    public final void dumpLongs() {
        // Owner must hold ArrayLists whose elements are all Long, or the casts throw.
        Iterator lists = ((ArrayList) this.owner).iterator();

        while (lists.hasNext()) {
            ArrayList list = (ArrayList) lists.next();
            Iterator values = list.iterator();

            while (values.hasNext()) {
                Long value = (Long) values.next();
                StringBuilder builder = new StringBuilder();
                builder.append(value);
                builder.append(",");
            }
        }

    }

    public final long findSyncPosition(n2.r_2 input) {
        while (true) {
            // The scan moves one byte per pass and gives up once input.g() is within 6 of
            // input.k().
            if (input.g() >= input.k() - 6L) {
                break;
            }

            byte[] header = new byte[2];
            w_2 metadata = (w_2) this.payload;
            int marker = this.index;
            s0 scan = (s0) this.owner;
            long startPosition = input.g();
            input.s(header, 0, header.length);

            // The bytes are masked to 0xFF so that a negative byte does not sign-extend. For
            // example, 0xFF followed by 0xF8 gives 65528, which is then compared with marker.
            int headers = (header[0] & 0xFF) << 8 | header[1] & 0xFF;
            if (headers == marker) {
                l1.r_2 scratch = new l1.r_2(16);

                System.arraycopy(header, 0, scratch.a, 0, header.length);
                byte[] data = scratch.a;
                int length = header.length;
                // Fourteen more bytes fill the 16-byte scratch buffer after the two header bytes.
                // The read stops early when l returns -1.
                int remaining = 14;
                while (remaining > 0) {
                    int read = input.l(data, length, remaining);
                    if (read == -1) {
                        break;
                    }
                    length += read;
                    remaining -= read;
                }
                // Only the bytes read after the header are counted, so a full read gives 14.
                scratch.G(length - header.length);
                input.n();
                // Both branches make the same n and i calls with startPosition, so each pass
                // begins from the same reference point before i(1) moves on by one byte.
                input.i((int) (startPosition - input.getPosition()));
                if (n2.b_2.f(scratch, metadata, marker, scan)) {
                    break;
                }
            } else {
                input.n();
                input.i((int) (startPosition - input.getPosition()));
            }
            input.i(1);
        }

        // Near the end, the metadata's j value is returned instead of a timestamp found by the
        // scan.
        if (input.g() >= input.k() - 6L) {
            input.i((int) (input.k() - input.g()));
            return ((w_2) this.payload).j;
        } else {
            return ((s0) this.owner).a;
        }
    }

    /**
     * Moves the cursor left from its last spot and then right, so lookups with keys close to the
     * previous one take few steps. It returns the value whose key is the greatest one not above
     * the given key.
     */
    public final Object getValueAtTime(int key) {
        if (this.index == -1) {
            this.index = 0;
        }

        while (true) {
            int readIndex = this.index;
            // For keys [0, 100, 200] with the cursor at 2, key 150 steps back to 1 and stops,
            // because 150 >= 100. A key below 0 leaves the cursor at 0 and returns the first
            // value.
            if (readIndex <= 0 || key >= ((SparseArray) this.payload).keyAt(readIndex)) {
                break;
            }

            this.index -= 1;
        }

        for (; this.index < ((SparseArray) this.payload).size() - 1 && key >= ((SparseArray) this.payload).keyAt(this.index + 1); ++this.index) {
        }

        return ((SparseArray) this.payload).valueAt(this.index);
    }

    @Override
    public final Object execute() {
        c7.f_2 uploader = (c7.f_2) this.payload;
        y6.b_2 context = (y6.b_2) this.owner;
        int attempt = this.index;
        ((c7.d_2) uploader.d).a(context, attempt + 1, false);
        return null;
    }

    public final j0_2 createRequest(
        int method, String requestUri, Map<String, String> customHeaders, Uri uri) {
        String sessionUri = ((q_2) this.owner).c;
        // Post-increment: this request takes the current counter, and the next request gets one
        // more.
        int cSeq = index++;
        a7.c_2 builder = new a7.c_2(cSeq, sessionUri, requestUri);
        // A ParserException while building the Authorization header is handed to q_2.l0 as an
        // RtspPlaybackException. The request is still built, just without that header.
        if (((q_2) this.owner).C != null) {
            l_2.q(((q_2) this.owner).y);
            try {
                String authHeader =
                    ((q_2) this.owner)
                        .C
                        .b(((q_2) this.owner).y, uri, method);
                builder.a("Authorization", authHeader);
            } catch (ParserException e) {
                q_2.l0((q_2) this.owner, new RtspMediaSource.RtspPlaybackException(e));
            }
        }
        // Custom headers are added after the sequence number and Authorization.
        for (Map.Entry<String, String> entry : customHeaders.entrySet()) {
            builder.a(entry.getKey(), entry.getValue());
        }

        r_2 headers = new r_2(builder);
        return new j0_2(uri, method, headers, "");
    }

    public final ArrayList imageToNv21Maps(Image image) {
        ArrayList imageMaps = new ArrayList<>();

        e_2 utils = (e_2) this.owner;
        Image.Plane[] planes = image.getPlanes();
        int width = image.getWidth();
        int height = image.getHeight();

        utils.getClass();
        int imageSize = width * height;
        // For 640x480, imageSize is 307200 and uvSize 153600, so the NV21 array holds 460800
        // bytes: the full-size plane first, then interleaved V and U.
        int uvSize = imageSize / 4 * 2;

        byte[] nv21 = new byte[imageSize + uvSize];

        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();

        int vBufferPosition = vBuffer.position();
        int uBufferLimit = uBuffer.limit();

        vBuffer.position(vBufferPosition + 1);
        uBuffer.limit(uBufferLimit - 1);

        // V is shifted forward one byte and U shortened by one. If what remains matches in both
        // content and length (imageSize/2 - 2), the two planes hold one interleaved block with V
        // one byte ahead of U.
        boolean isSameUV = vBuffer.remaining() == imageSize * 2 / 4 - 2 &&
            vBuffer.compareTo(uBuffer) == 0;

        // The original position and limit are put back because both buffers are read again below.
        vBuffer.position(vBufferPosition);
        uBuffer.limit(uBufferLimit);

        if (isSameUV) {
            planes[0].getBuffer().get(nv21, 0, imageSize);

            ByteBuffer uBuffer1 = planes[1].getBuffer();
            ByteBuffer vBuffer1 = planes[2].getBuffer();
            // The first V byte lands at imageSize, and U's bytes fill the next imageSize/2 - 1
            // slots. Since U's buffer holds the shared block, this yields the whole VU sequence.
            vBuffer1.get(nv21, imageSize, 1);
            uBuffer1.get(nv21, imageSize + 1, imageSize * 2 / 4 - 1);
        } else {
            e_2.z(planes[0], width, height, nv21, 0, 1);
            // U goes at offset imageSize + 1 and V at imageSize, each with step argument 2, so
            // that V comes before U in each pair.
            e_2.z(planes[1], width, height, nv21, imageSize + 1, 2);
            e_2.z(planes[2], width, height, nv21, imageSize, 2);
        }

        ByteBuffer nv21Buffer = ByteBuffer.wrap(nv21);
        HashMap imageData = new HashMap<>();
        imageData.put("bytesPerRow", image.getWidth());
        imageData.put("bytesPerPixel", 1);
        // array() returns the nv21 array itself, not a copy.
        imageData.put("bytes", nv21Buffer.array());
        imageMaps.add(imageData);

        return imageMaps;
    }

    @Override
    public final String toString() {
        switch (this.kind) {
            case 11: {
                // Index gives the code, owner the error and payload the body. The built prefix
                // goes to ab.f_2.k together with payload and "".
                return ab.f_2.k(new StringBuilder("NetResponse{code=")
                    .append(this.index)
                    .append(",error='")
                    .append((String) this.owner)
                    .append("',body='"), (String) this.payload, "");
            }
            default: {
                return super.toString();
            }
        }
    }

    public final void sendGetParameter() {
        // Needs an earlier handleResponse call, which leaves its request in payload.
        l_2.q((j0_2) this.payload);
        j0_2 getParameterRequest = (j0_2) this.payload;
        q0_2 parameterHeaders = ((j0_2) this.payload).c.a;
        HashMap headers = new HashMap();
        m2_2 names = ((z1_2) parameterHeaders.d.keySet()).i_3();

        while (true) {
            l7.a_2 nameIterator = (l7.a_2) names;
            if (!nameIterator.hasNext()) {
                break;
            }
            String name = (String) nameIterator.next();
            // These four headers are left out of the copy. createRequest supplies a new sequence
            // number and, when owner's C is set, a new Authorization.
            if (!name.equals("CSeq")
                && !name.equals("User-Agent")
                && !name.equals("Session")
                && !name.equals("Authorization")) {
                headers.put(name, (String) q6.a_2.R(parameterHeaders.g(name)));
            }
        }
        // The last request is sent again with the same method and uri, using owner's z as the
        // request uri.
        this.handleResponse(
            this.createRequest(
                getParameterRequest.b,
                ((q_2) this.owner).z,
                headers,
                getParameterRequest.a));
    }

    public final void sendDescribe(Uri uri, String sessionId) {
        int method = 2;
        // Method code 2 is sent with the fixed header map b2_2.g, and sessionId is passed in as
        // the request uri.
        Map headers = b2_2.g;
        this.handleResponse(this.createRequest(method, sessionId, headers, uri));
    }

    public final void handleResponse(j0_2 request) {
        String cSeq = request.c.c("CSeq");
        // A missing CSeq header throws NullPointerException here, and a value that is not a number
        // throws NumberFormatException at parseInt.
        cSeq.getClass();
        int cSeqNumber = Integer.parseInt(cSeq);
        // Each CSeq number may have only one request registered in owner.g.
        l_2.o(((q_2) this.owner).g.get(cSeqNumber) == null);
        ((q_2) this.owner).g.append(cSeqNumber, request);
        w1_2 message = i0_2.h(request);

        q_2.n0((q_2) this.owner, message);
        ((q_2) this.owner).x.c(message);
        // The sent request is kept so that sendGetParameter can send it again.
        this.payload = request;
    }

    public static ArrayList imagePlanesToMaps(Image image) {
        Image.Plane[] planes = image.getPlanes();
        ArrayList planeMaps = new ArrayList();

        for (Image.Plane plane : planes) {
            ByteBuffer buffer = plane.getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            // The relative get advances the buffer's position, so calling this again on the same
            // image copies only what is left.
            buffer.get(bytes, 0, bytes.length);
            HashMap planeData = new HashMap();
            planeData.put("bytesPerRow", plane.getRowStride());
            planeData.put("bytesPerPixel", plane.getPixelStride());
            planeData.put("bytes", bytes);
            planeMaps.add(planeData);
        }
        return planeMaps;
    }
}
