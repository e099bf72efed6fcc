// Stand-in for the PTP library's com.rupiapps.ptp.packets.Packet: the payload of a PTP data phase
// (or one Canon event record), read little-endian as PTP (ISO 15740) defines.
package com.rupiapps.ptp.packets;

import java.nio.charset.StandardCharsets;

public class Packet {

    protected final byte[] buffer;

    public Packet(byte[] buffer) {
        this.buffer = buffer;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getBufferSize() {
        return buffer.length;
    }

    public int getIntL(int offset) {
        return (buffer[offset] & 0xFF)
                | (buffer[offset + 1] & 0xFF) << 8
                | (buffer[offset + 2] & 0xFF) << 16
                | (buffer[offset + 3] & 0xFF) << 24;
    }

    public short getShortL(int offset) {
        return (short) ((buffer[offset] & 0xFF) | (buffer[offset + 1] & 0xFF) << 8);
    }

    /** Size in bytes of the PTP string at offset: a count byte, then that many UTF-16LE units. */
    int stringSize(int offset) {
        return 1 + 2 * (buffer[offset] & 0xFF);
    }

    /** The PTP string at offset (its count includes the terminating NUL). */
    String getString(int offset) {
        int chars = buffer[offset] & 0xFF;
        if (chars == 0) {
            return "";
        }
        return new String(buffer, offset + 1, 2 * (chars - 1), StandardCharsets.UTF_16LE);
    }

    /** Size in bytes of the PTP array at offset: a uint32 count, then count elements. */
    int arraySize(int offset, int elementSize) {
        return 4 + elementSize * getIntL(offset);
    }
}
