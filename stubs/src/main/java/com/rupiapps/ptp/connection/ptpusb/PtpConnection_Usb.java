// Stand-in for the PTP library's com.rupiapps.ptp.connection.ptpusb.PtpConnection_Usb: PTP over a
// USB bulk pipe pair (ISO 15740 annex D), driven through PtpUsbPort.
package com.rupiapps.ptp.connection.ptpusb;

import com.rupiapps.ptp.connection.PtpConnection;
import com.rupiapps.ptp.datacallbacks.DataCallback;
import com.rupiapps.ptp.exceptions.InitFailException;
import com.rupiapps.ptp.exceptions.ReceiveDataException;
import com.rupiapps.ptp.exceptions.SendDataException;

public class PtpConnection_Usb implements PtpConnection {

    private final PtpUsbPort port;
    private volatile boolean connected;

    public PtpConnection_Usb(PtpUsbPort port) {
        this.port = port;
    }

    /**
     * Sets up the USB endpoints. guid and waitForAck belong to PTP/IP's init handshake, which
     * PTP over USB does not have.
     */
    public void connectAndInit(byte[] guid, String devicename, Runnable waitForAck) throws InitFailException {
        port.open();
        connected = true;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public synchronized void disconnect() {
        if (connected) {
            connected = false;
            port.close();
        }
    }

    @Override
    public synchronized int transaction(short operationCode, int transactionId, int[] params, byte[] dataOut,
                                        DataCallback dataIn) throws SendDataException, ReceiveDataException {
        if (!connected) {
            throw new SendDataException("Not connected");
        }
        int count = params == null ? 0 : params.length;
        byte[] payload = new byte[4 * count];
        for (int i = 0; i < count; i++) {
            PtpUsbPort.putInt(payload, 4 * i, params[i]);
        }
        port.send(PtpUsbPort.TYPE_COMMAND, operationCode, transactionId, payload);
        if (dataOut != null) {
            port.send(PtpUsbPort.TYPE_DATA, operationCode, transactionId, dataOut);
        }
        while (true) {
            byte[] container = port.receive(dataIn);
            if (container != null && ((container[4] & 0xFF) | (container[5] & 0xFF) << 8) == PtpUsbPort.TYPE_RESPONSE) {
                return (container[6] & 0xFF) | (container[7] & 0xFF) << 8;
            }
        }
    }
}
