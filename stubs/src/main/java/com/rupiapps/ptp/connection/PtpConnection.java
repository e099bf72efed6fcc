// Stand-in for the PTP library's com.rupiapps.ptp.connection.PtpConnection: a transport that runs
// PTP transactions (command, optional data phase, response) for a PtpSession.
package com.rupiapps.ptp.connection;

import com.rupiapps.ptp.datacallbacks.DataCallback;
import com.rupiapps.ptp.exceptions.ReceiveDataException;
import com.rupiapps.ptp.exceptions.SendDataException;

public interface PtpConnection {

    boolean isConnected();

    void disconnect();

    /**
     * Runs one transaction: the operation with its parameters, then dataOut as a host-to-camera
     * data phase when not null, then any camera-to-host data phase into dataIn (dropped when null).
     *
     * @return the response code (0x2001 = OK)
     */
    int transaction(short operationCode, int transactionId, int[] params, byte[] dataOut, DataCallback dataIn)
            throws SendDataException, ReceiveDataException;
}
