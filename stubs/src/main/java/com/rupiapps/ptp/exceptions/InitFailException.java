// Stand-in for the PTP library's com.rupiapps.ptp.exceptions.InitFailException (the library is not
// served by any registry): thrown when a PTP transport can't be set up.
package com.rupiapps.ptp.exceptions;

public class InitFailException extends Exception {

    /** Why the transport could not be set up. */
    public enum InitFailReason {
        /** The USB interface could not be claimed. */
        ClaimFailed,
        /** The interface lacks the bulk endpoints PTP needs. */
        NoEndpoints
    }

    public InitFailException(InitFailReason reason) {
        super("PTP init failed: " + reason);
    }
}
