package com.bradania.android.sdk.VoIP.Rtp;

import app.events.SdkUtils;

import com.bradania.android.sdk.Public.PayloadType;
import com.bradania.android.sdk.VoIP.Rtp.RealtimeTransportProtocol.RtpException;

import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The RTP packet of the VoIP test, split out of the merged class app.plugin.ChannelHelper (its kind
 * 5): value holds the 12-byte header, state the CSRC list and arg the payload.
 */
public final class RtpPacket {

    public Object arg, value, state;

    public RtpPacket(byte[] packet) throws RtpException {
        if (packet != null && packet.length >= 12) {
            try {
                this.value = new byte[12];
                System.arraycopy(packet, 0, this.value, 0, 12);
                int offset = ((byte[]) this.value).length;
                // the low four bits of the first header byte hold the CSRC count
                int csrcCount = ((byte[]) this.value)[0] & 15;
                if (csrcCount > 0) {
                    int csrcLength = csrcCount * 4;
                    this.state = new byte[csrcLength];
                    System.arraycopy(packet, offset, this.state, 0, csrcLength);
                    offset += ((byte[]) this.state).length;
                }

                if (packet.length > offset) {
                    int payloadLength = packet.length - offset;
                    this.arg = new byte[payloadLength];
                    System.arraycopy(packet, offset, this.arg, 0, payloadLength);
                }

            } catch (Exception e) {
                throw new RtpException();
            }
        } else {
            throw new RtpException();
        }
    }

    public RtpPacket(PayloadType payloadType, long[] csrcIds, int sequenceNumber, long ssrc) {
        byte[] header = new byte[12];
        // version 2, no padding, no extension, no CSRC count
        header[0] = (byte) (header[0] & ~0xc0 | (byte) 2 << 6);
        header[0] = SdkUtils.setBitInByte(header[0], 5, false);
        header[0] = SdkUtils.setBitInByte(header[0], 4, false);
        header[0] = SdkUtils.setBitsInByte(header[0], 4, 0);
        // no marker, then the payload type
        header[1] = SdkUtils.setBitInByte(header[1], 7, false);
        header[1] = SdkUtils.setBitsInByte(header[1], 7, payloadType.getValue());
        ByteOrder order = ByteOrder.BIG_ENDIAN;
        SdkUtils.writeLongBytes(header, 2, 3, sequenceNumber, order);
        SdkUtils.writeLongBytes(header, 4, 7, 0L, order);
        SdkUtils.writeLongBytes(header, 8, 11, ssrc, order);
        this.value = header;
        if (csrcIds.length > 0) {
            byte[] csrc = new byte[csrcIds.length * 4];

            for (int index = 0; index < csrcIds.length; ++index) {
                int offset = index * 4;
                SdkUtils.writeLongBytes(csrc, offset, offset + 3, csrcIds[index], ByteOrder.BIG_ENDIAN);
            }

            this.state = csrc;
        } else {
            this.state = null;
        }

        this.arg = null;
    }

    public final long getTimestamp2() {
        return SdkUtils.readLongBytes((byte[]) this.value, 4, 7, ByteOrder.BIG_ENDIAN);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("RtpPacket [getPayloadType()=");
        builder.append(PayloadType.getByCodecValue(((byte[]) this.value)[1] & 127))
                .append(", hasMarker()=").append((((byte[]) this.value)[1] >> 7 & 1) == 1).append(", getVersion()=");

        int versionBits = ((byte[]) this.value)[0] >> 6 & 3;
        builder.append(versionBits)
                .append(", getCsrcCount()=").append(((byte[]) this.value)[0] & 15)
                .append(", getCsrcIdentifiersAsLong()=");

        byte[] csrc = (byte[]) this.state;
        long[] csrcIds;
        if (csrc != null && csrc.length > 0) {
            int count = csrc.length / 4;
            csrcIds = new long[count];

            for (int index = 0; index < count; ++index) {
                int offset = index * 4;
                csrcIds[index] = SdkUtils.readLongBytes((byte[]) this.state, offset, offset + 3, ByteOrder.BIG_ENDIAN);
            }
        } else {
            csrcIds = new long[0];
        }

        builder.append(Arrays.toString(csrcIds)).append(", hasPadding()=")
                .append((((byte[]) this.value)[0] >> 5 & 1) == 1).append(", hasExtension()=")
                .append((((byte[]) this.value)[0] >> 4 & 1) == 1).append(", getSequnceNumber()=");

        ByteOrder order = ByteOrder.BIG_ENDIAN;
        return builder.append((int) SdkUtils.readLongBytes((byte[]) this.value, 2, 3, order))
                .append(", getTimestamp()=").append(this.getTimestamp2())
                .append("").append(SdkUtils.readLongBytes((byte[]) this.value, 8, 11, order)).toString();
    }
}
