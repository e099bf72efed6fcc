// Stand-in for the PTP library's com.rupiapps.ptp.connection.PtpSession: the PTP operations the app
// uses (ISO 15740 section 10 plus the Canon EOS ones), run in a session opened on first need.
package com.rupiapps.ptp.connection;

import com.rupiapps.ptp.datacallbacks.DataCallback;
import com.rupiapps.ptp.exceptions.ReceiveDataException;
import com.rupiapps.ptp.exceptions.SendDataException;
import com.rupiapps.ptp.packets.Packet;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PtpSession {

    private static final short GET_DEVICE_INFO = 0x1001;
    private static final short OPEN_SESSION = 0x1002;
    private static final short CLOSE_SESSION = 0x1003;
    private static final short GET_OBJECT_HANDLES = 0x1007;
    private static final short GET_OBJECT_INFO = 0x1008;
    private static final short GET_OBJECT = 0x1009;
    private static final short GET_DEVICE_PROP_VALUE = 0x1015;
    private static final short SET_DEVICE_PROP_VALUE = 0x1016;
    private static final short CANON_EOS_SET_DEVICE_PROP_VALUE_EX = (short) 0x9110;
    private static final short CANON_EOS_GET_EVENT = (short) 0x9116;

    private static final int RESPONSE_OK = 0x2001;
    private static final int RESPONSE_SESSION_ALREADY_OPEN = 0x201E;
    private static final int SESSION_ID = 1;

    private final PtpConnection connection;
    private boolean sessionOpen;
    /** Transaction id 0 is reserved for OpenSession and operations outside a session. */
    private int nextTransactionId = 1;

    public PtpSession(PtpConnection connection) {
        this.connection = connection;
    }

    /** The DeviceInfo dataset, or null when not connected or the camera sent no data. */
    public synchronized Packet getDeviceInfo(boolean openSessionBefore) throws SendDataException, ReceiveDataException {
        if (!connection.isConnected()) {
            return null;
        }
        if (openSessionBefore) {
            openSession();
        }
        byte[] data = collect(GET_DEVICE_INFO, sessionOpen ? nextTransactionId++ : 0, null);
        return data.length == 0 ? null : new Packet(data);
    }

    /** An operation without data phase from the host; fails unless the camera answers OK. */
    public synchronized void simpleRequest(short reqcode, int[] param) throws SendDataException, ReceiveDataException {
        run(reqcode, param, null, null);
    }

    public synchronized List<Integer> getObjectHandles(int storageid, int formatcode)
            throws SendDataException, ReceiveDataException {
        // The third parameter 0 asks for objects in every folder of the storage.
        Packet array = new Packet(sessionData(GET_OBJECT_HANDLES, new int[] {storageid, formatcode, 0}));
        int count = array.getIntL(0);
        List<Integer> handles = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            handles.add(array.getIntL(4 + 4 * i));
        }
        return handles;
    }

    /** The ObjectInfo dataset, or null when the camera sent no data. */
    public synchronized Packet getObjectInfo(int handle) throws SendDataException, ReceiveDataException {
        byte[] data = sessionData(GET_OBJECT_INFO, new int[] {handle});
        return data.length == 0 ? null : new Packet(data);
    }

    /** Streams the object's bytes to cb as they arrive. */
    public synchronized void getObject(int handle, DataCallback cb) throws SendDataException, ReceiveDataException {
        run(GET_OBJECT, new int[] {handle}, null, cb);
    }

    /** The property's current value as the camera encodes it (size depends on its data type). */
    public synchronized Packet getDevicePropValue(short dpcode) throws SendDataException, ReceiveDataException {
        return new Packet(sessionData(GET_DEVICE_PROP_VALUE, new int[] {dpcode & 0xFFFF}));
    }

    /** Sets a property whose data type is 16 bits wide. */
    public synchronized void setDevicePropValueShort(short dpcode, short value)
            throws SendDataException, ReceiveDataException {
        run(SET_DEVICE_PROP_VALUE, new int[] {dpcode & 0xFFFF}, new byte[] {(byte) value, (byte) (value >> 8)}, null);
    }

    /** Canon EOS SetDevicePropValueEx: data is {uint32 size = 12, uint32 property, uint32 value}. */
    public synchronized void canon_setDevicePropValue(short code, int value)
            throws SendDataException, ReceiveDataException {
        byte[] data = new byte[12];
        putInt(data, 0, data.length);
        putInt(data, 4, code & 0xFFFF);
        putInt(data, 8, value);
        run(CANON_EOS_SET_DEVICE_PROP_VALUE_EX, null, data, null);
    }

    /**
     * Canon EOS GetEvent: the records queued since the last call, one Packet each
     * ({uint32 size, uint32 type, payload}), without the closing record of type 0.
     */
    public synchronized List<Packet> canon_checkEvents() throws SendDataException, ReceiveDataException {
        byte[] data = sessionData(CANON_EOS_GET_EVENT, null);
        Packet all = new Packet(data);
        List<Packet> events = new ArrayList<>();
        int offset = 0;
        while (offset + 8 <= data.length) {
            int size = all.getIntL(offset);
            if (size < 8 || all.getIntL(offset + 4) == 0 || offset + size > data.length) {
                break;
            }
            byte[] record = new byte[size];
            System.arraycopy(data, offset, record, 0, size);
            events.add(new Packet(record));
            offset += size;
        }
        return events;
    }

    /** Closes the session if one is open, then the transport, even when CloseSession fails. */
    public synchronized void closeAndDisconnect() throws SendDataException, ReceiveDataException {
        try {
            if (sessionOpen && connection.isConnected()) {
                sessionOpen = false;
                check(CLOSE_SESSION, connection.transaction(CLOSE_SESSION, nextTransactionId++, null, null, null));
            }
        } finally {
            connection.disconnect();
        }
    }

    private void openSession() throws SendDataException, ReceiveDataException {
        if (sessionOpen) {
            return;
        }
        int response = connection.transaction(OPEN_SESSION, 0, new int[] {SESSION_ID}, null, null);
        if (response != RESPONSE_SESSION_ALREADY_OPEN) {
            check(OPEN_SESSION, response);
        }
        sessionOpen = true;
        nextTransactionId = 1;
    }

    private void run(short code, int[] params, byte[] dataOut, DataCallback dataIn)
            throws SendDataException, ReceiveDataException {
        openSession();
        check(code, connection.transaction(code, nextTransactionId++, params, dataOut, dataIn));
    }

    private byte[] sessionData(short code, int[] params) throws SendDataException, ReceiveDataException {
        openSession();
        return collect(code, nextTransactionId++, params);
    }

    /** Runs the operation and returns its camera-to-host data (empty when there was none). */
    private byte[] collect(short code, int transactionId, int[] params)
            throws SendDataException, ReceiveDataException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataCallback sink = (tid, total, cumulated, bytes, offset, length) -> data.write(bytes, offset, length);
        check(code, connection.transaction(code, transactionId, params, null, sink));
        return data.toByteArray();
    }

    private static void putInt(byte[] b, int offset, int value) {
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
        b[offset + 2] = (byte) (value >> 16);
        b[offset + 3] = (byte) (value >> 24);
    }

    private static void check(short code, int response) throws ReceiveDataException {
        if (response != RESPONSE_OK) {
            throw new ReceiveDataException(String.format("PTP operation 0x%04X answered 0x%04X",
                    code & 0xFFFF, response));
        }
    }
}
