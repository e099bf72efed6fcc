// Stand-in for the PTP library's com.rupiapps.ptp.connection.ptpusb.PtpUsbPort: moves PTP bulk
// containers (ISO 15740 annex D / USB Still Image class: uint32 length, uint16 type, uint16 code,
// uint32 transaction id, then parameters or data, little-endian) over a PtpUsbEndpoints.
package com.rupiapps.ptp.connection.ptpusb;

import com.rupiapps.ptp.datacallbacks.DataCallback;
import com.rupiapps.ptp.exceptions.InitFailException;
import com.rupiapps.ptp.exceptions.ReceiveDataException;
import com.rupiapps.ptp.exceptions.SendDataException;

public class PtpUsbPort {

    static final int HEADER_SIZE = 12;
    static final int TYPE_COMMAND = 1;
    static final int TYPE_DATA = 2;
    static final int TYPE_RESPONSE = 3;

    /** Reads of a whole number of packets end at the camera's short packet, i.e. at a container end. */
    private static final int PACKETS_PER_READ = 128;
    /** Zero-length packets the camera may send after a container that filled its last packet. */
    private static final int MAX_EMPTY_READS = 4;

    private final PtpUsbEndpoints endpoints;

    public PtpUsbPort(PtpUsbEndpoints endpoints) {
        this.endpoints = endpoints;
    }

    void open() throws InitFailException {
        endpoints.initalize();
    }

    void close() {
        endpoints.release();
    }

    /** Sends one container whose payload is the given bytes. */
    void send(int type, short code, int transactionId, byte[] payload) throws SendDataException {
        byte[] container = new byte[HEADER_SIZE + payload.length];
        putInt(container, 0, container.length);
        container[4] = (byte) type;
        container[5] = (byte) (type >> 8);
        container[6] = (byte) code;
        container[7] = (byte) (code >> 8);
        putInt(container, 8, transactionId);
        System.arraycopy(payload, 0, container, HEADER_SIZE, payload.length);
        int written = endpoints.writeDataOut(container, container.length);
        if (written != container.length) {
            throw new SendDataException("Wrote " + written + " of " + container.length + " bytes");
        }
    }

    /**
     * Receives one container. A data container's payload goes to dataSink (dropped when null)
     * and null is returned; a response container is returned as its header and parameters.
     */
    byte[] receive(DataCallback dataSink) throws ReceiveDataException {
        byte[] buffer = new byte[Math.max(endpoints.getMaxPacketSizeIn(), 64) * PACKETS_PER_READ];
        int read = endpoints.readDataIn(buffer);
        for (int empty = 0; read == 0 && empty < MAX_EMPTY_READS; empty++) {
            read = endpoints.readDataIn(buffer);
        }
        if (read < HEADER_SIZE) {
            throw new ReceiveDataException("Short PTP container: " + read + " bytes");
        }
        long length = getInt(buffer, 0) & 0xFFFFFFFFL;
        int type = (buffer[4] & 0xFF) | (buffer[5] & 0xFF) << 8;
        int transactionId = getInt(buffer, 8);
        if (length < HEADER_SIZE) {
            throw new ReceiveDataException("Bad PTP container length " + length);
        }
        if (type != TYPE_DATA) {
            // Response (or event) containers are small and arrive in one read.
            byte[] container = new byte[(int) Math.min(length, read)];
            System.arraycopy(buffer, 0, container, 0, container.length);
            return container;
        }
        long total = length - HEADER_SIZE;
        long received = Math.min(read, length) - HEADER_SIZE;
        if (dataSink != null) {
            dataSink.receivedDataPacket(transactionId, total, received, buffer, HEADER_SIZE, (int) received);
        }
        while (received < total) {
            read = endpoints.readDataIn(buffer);
            if (read <= 0) {
                throw new ReceiveDataException("Data phase broke off after " + received + " of " + total + " bytes");
            }
            int useful = (int) Math.min(read, total - received);
            received += useful;
            if (dataSink != null && useful > 0) {
                dataSink.receivedDataPacket(transactionId, total, received, buffer, 0, useful);
            }
        }
        return null;
    }

    static void putInt(byte[] b, int offset, int value) {
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
        b[offset + 2] = (byte) (value >> 16);
        b[offset + 3] = (byte) (value >> 24);
    }

    static int getInt(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8
                | (b[offset + 2] & 0xFF) << 16 | (b[offset + 3] & 0xFF) << 24;
    }
}
