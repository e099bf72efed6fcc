// Stand-in for the PTP library's com.rupiapps.ptp.datacallbacks.DataCallback: receives the data
// phase of a PTP operation (e.g. GetObject) piece by piece as it arrives.
package com.rupiapps.ptp.datacallbacks;

public interface DataCallback {
    /**
     * @param transactionid      the PTP transaction the data belongs to
     * @param totaldatasize      payload size of the whole data phase (container header excluded)
     * @param cumulateddatasize  payload bytes received so far, this piece included
     * @param data               buffer holding this piece at [offset, offset + length)
     */
    void receivedDataPacket(int transactionid, long totaldatasize, long cumulateddatasize,
                            byte[] data, int offset, int length);
}
