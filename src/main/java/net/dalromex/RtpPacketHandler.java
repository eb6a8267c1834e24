/*
 * Builds outgoing RTP test datagrams and sorts incoming ones. writePacket changes one shared
 * template packet in place. The first call sets bit 7 of byte 1. Each later call advances the
 * sequence number in bytes 2–3, rewrites the timestamp in bytes 4–7 and clears that bit, then
 * appends random payload bytes. handleReceived treats text frames containing VOIP_TEST_START or
 * VOIP_RESULT as control messages; a result is stored in the session, which is then marked
 * finished. Every other datagram is parsed as RTP and stored by sequence number with its arrival
 * time.
 */
package net.dalromex;

import com.google.gson.Gson;
import com.bradania.android.sdk.Public.EDebug;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import app.events.SdkUtils;
import com.bradania.android.sdk.VoIP.Rtp.RtpPacket;
import rtp.RtpTester;

public final class RtpPacketHandler
{
    public final RtpTester session;
    public final RtpPacket rtpPacket;
    public final int timeOffset;
    public final int payloadSize;
    public final Random random;
    public final Map<Integer, RtpControlData> pendingPackets;

    public RtpPacketHandler(
	    final RtpTester session,
	    final RtpPacket rtpPacket,
	    final int timeOffset,
	    final int payloadSize,
	    final Random random,
	    final HashMap<Integer, RtpControlData> pendingPackets
    ) {
        this.session = session;
        this.rtpPacket = rtpPacket;
        this.timeOffset = timeOffset;
        this.payloadSize = payloadSize;
        this.random = random;
        this.pendingPackets = pendingPackets;
    }

    /**
     * State carries across calls because rtpPacket is the same object each time, so each call
     * after index 0 adds one to whatever sequence number the previous call left.
     */
    public void writePacket(final DataOutputStream os, int packetIndex) throws IOException
    {
        RtpPacket packetData = rtpPacket;
        if(packetIndex > 0) {
            byte[] data = (byte[]) packetData.value;
            long sequenceNumber = SdkUtils.readLongBytes(data, 2, 3, ByteOrder.BIG_ENDIAN) + 1;
            SdkUtils.writeLongBytes(data, 2, 3, (int) sequenceNumber, ByteOrder.BIG_ENDIAN);
            packetData.value = data;

            data = (byte[]) packetData.value;
            // The new timestamp is timeOffset plus the packet's getTimestamp2 value.
            SdkUtils.writeLongBytes(data, 4, 7, timeOffset + packetData.getTimestamp2(), ByteOrder.BIG_ENDIAN);
            packetData.value = data;

            data = (byte[]) packetData.value;
            data[1] = SdkUtils.setBitInByte(data[1], 7, false);
            packetData.value = data;
        } else {
            byte []data = (byte[]) packetData.value;
            data[1] = SdkUtils.setBitInByte(data[1], 7, true);
        }
        // A fresh random payload of payloadSize bytes is made for each packet and stored in arg,
        // so the copy below always appends it.
        final byte[] dataPayload = new byte[payloadSize];
        random.nextBytes(dataPayload);
        packetData.arg = dataPayload;

        // The datagram is laid out as header (value), then any state bytes, then payload; for
        // example, a 12-byte header with no state and payloadSize 160 gives 172 bytes.
        byte[] dataPacket = new byte[((byte[]) packetData.value).length + ((packetData.state != null) ? ((byte[]) packetData.state).length : 0) + dataPayload.length];
        System.arraycopy((byte[]) packetData.value, 0, dataPacket, 0, ((byte[]) packetData.value).length);
        int dataPos = ((byte[]) packetData.value).length;
        if(packetData.state != null) {
            System.arraycopy((byte[]) packetData.state, 0, dataPacket, dataPos, ((byte[]) packetData.state).length);
            dataPos += ((byte[]) packetData.state).length;
        }
        if(packetData.arg != null) {
            System.arraycopy((byte[]) packetData.arg, 0, dataPacket, dataPos, ((byte[]) packetData.arg).length);
        }
        // Writes into the caller's stream; the sender resets its buffer before each call, so only
        // this packet goes into one datagram.
        os.write(dataPacket);
    }

    /**
     * @param receivePacket incoming UDP packet
     * @return was packet valid and accepted
     */
    public boolean handleReceived(DatagramPacket receivePacket)
    {
        // Arrival time is read before any decoding or logging, so that work is not counted in it.
        long receivedNs = System.nanoTime();
        byte[] data = receivePacket.getData();
        // The whole backing array is decoded, not only getLength() bytes, so trailing zero bytes
        // end up in the text; the trim below strips them.
        String frameData = new String(data);
        if (frameData.contains("VOIP_TEST_START") || frameData.contains("VOIP_RESULT")) {
	    try {
		String response = frameData.trim();
		EDebug.l("receivedCmdResponse() -> " + response);
		if (response.contains("VOIP_RESULT")) {
		    // Takes the second pipe-separated field as JSON; if that field is missing, the
		    // exception is caught and logged, and nothing is stored.
		    String json = response.split("\\|")[1];
		    RtpQosResult result = ((Gson) session.gson).fromJson(json, RtpQosResult.class);
		    EDebug.l("Outgoing (UL) voice stream: " + result);
		    ((HashMap) session.results).put("UL", result.toRtpResult());
		    // Setting finished also ends the RTT worker's loop, which checks this flag.
		    session.finished = true;
		}
	    } catch (Exception e) {
		EDebug.l(e);
	    }
        } else {
	    try {
		// If RTP parsing throws, false is returned and the sender's received count is not raised.
		RtpPacket packetData = new RtpPacket(data);

		int sequenceNum = (int) SdkUtils.readLongBytes(
				(byte[]) packetData.value, 2, 3, ByteOrder.BIG_ENDIAN);
		RtpControlData ctrlData = new RtpControlData();
		ctrlData.rtpPacket = packetData;
		ctrlData.receivedNs = receivedNs;

		// A repeated sequence number replaces the earlier entry, yet still returns true, so the
		// sender's count rises for each copy.
		pendingPackets.put(sequenceNum, ctrlData);

		return true;
	    } catch (Exception e) {
		EDebug.l(e);
	    }
        }

        return false;
    }
}
