// Stand-in for the PTP library's com.rupiapps.ptp.exceptions.SendDataException: a transfer from
// host to camera failed.
package com.rupiapps.ptp.exceptions;

public class SendDataException extends Exception {
    public SendDataException(String message) {
        super(message);
    }
}
