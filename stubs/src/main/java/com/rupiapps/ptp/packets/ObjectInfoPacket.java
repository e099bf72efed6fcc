// Stand-in for the PTP library's com.rupiapps.ptp.packets.ObjectInfoPacket: the ObjectInfo dataset
// of PTP GetObjectInfo (ISO 15740 5.5.2), of which the app reads the format code and file name.
package com.rupiapps.ptp.packets;

public class ObjectInfoPacket extends Packet {

    /** Offset of ObjectFormat (after StorageID u32). */
    private static final int FORMAT_OFFSET = 4;
    /** Offset of Filename: the fixed-size fields up to SequenceNumber take 52 bytes. */
    private static final int FILENAME_OFFSET = 52;

    public ObjectInfoPacket(Packet packet) {
        super(packet.getBuffer());
    }

    /** The ObjectFormat code, unsigned (e.g. 0x3801 for EXIF/JPEG). */
    public int getFormatCode() {
        return getShortL(FORMAT_OFFSET) & 0xFFFF;
    }

    public String getFileName() {
        return getString(FILENAME_OFFSET);
    }
}
