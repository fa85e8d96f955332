/*
 * Subclasses the platform call-state listener and forwards each call-state change unchanged to the
 * parent implementation.
 */
package in.melroro.team_raghani.utils;

public class PhoneStateListener extends android.telephony.PhoneStateListener {

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
    }
}
