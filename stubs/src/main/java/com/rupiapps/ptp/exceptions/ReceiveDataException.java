// Stand-in for the PTP library's com.rupiapps.ptp.exceptions.ReceiveDataException: a transfer from
// camera to host failed, or the camera answered an operation with a response other than OK.
package com.rupiapps.ptp.exceptions;

public class ReceiveDataException extends Exception {
    public ReceiveDataException(String message) {
        super(message);
    }
}
