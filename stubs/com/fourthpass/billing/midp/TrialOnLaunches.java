/*
 * Stand-in for the billing service's TrialOnLaunches check. The service is not rebuilt here: this
 * class answers as for a user who has not paid, so every launch reports the trial as over.
 */
package com.fourthpass.billing.midp;

import javax.microedition.midlet.MIDlet;

public class TrialOnLaunches {

    public static boolean expirationOnLaunches(MIDlet midlet) {
        return true;
    }

    public static void setIsCheckedExpiration() {
    }
}
