// Stand-in for the PTP library's com.rupiapps.ptp.connection.ptpusb.PtpUsbEndpoints: the USB
// transfers a PTP transport needs, implemented by the app (AndroidUsbEndpoints) over Android's
// USB host API.
package com.rupiapps.ptp.connection.ptpusb;

import com.rupiapps.ptp.exceptions.InitFailException;
import com.rupiapps.ptp.exceptions.ReceiveDataException;
import com.rupiapps.ptp.exceptions.SendDataException;

public interface PtpUsbEndpoints {

    /** Claims the interface and finds its endpoints; runs before any transfer. */
    void initalize() throws InitFailException;

    void release();

    /** Writes length bytes of buffer to the bulk OUT endpoint; returns the count written. */
    int writeDataOut(byte[] buffer, int length) throws SendDataException;

    /** Reads up to buffer.length bytes from the bulk IN endpoint; returns the count read. */
    int readDataIn(byte[] buffer) throws ReceiveDataException;

    int getMaxPacketSizeOut();

    int getMaxPacketSizeIn();

    int getMaxPacketSizeInterrupt();

    int controlTransfer(int requestType, int request, int value, int index, byte[] buffer);

    /** Reads an event from the interrupt endpoint, or from bulk IN when bulk is true. */
    void readEvent(byte[] buffer, boolean bulk);

    void setTimeOut(int timeout);
}
