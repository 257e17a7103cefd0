/*
 * Silences the ringer when an incoming call starts ringing or an SMS arrives. The ringer mode seen
 * before the first silencing is kept in this receiver instance, so restoreRingerMode must be
 * called on the same object that received the broadcasts.
 */
package com.zenlemex.app.constances;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

/**
 * Registered by NewHomeActivity only while a shield is active and the IM setting is on: an
 * incoming call or SMS silences the ringer so the rider is not distracted. Unregistering gives
 * the rider's ringer mode back.
 */
public class DeactivateIMServiceBroadcast extends BroadcastReceiver {

    private final String TAG = "DeactivateIMService";

    /** The ringer mode before the first silencing, or -1 while nothing was silenced. */
    private int riderRingerMode = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only phone-state broadcasts carry EXTRA_STATE; for an SMS intent the extra is absent, so
        // ringing is false and the action test below decides.
        boolean ringing = TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE));
        if (ringing || "android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
            UTILS.Log_e(TAG, "silencing " + intent.getAction());
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Only the first silencing records the mode; a second call or SMS would otherwise
            // record SILENT, and restoring would leave the phone silent.
            if (riderRingerMode == -1)
                riderRingerMode = audioManager.getRingerMode();
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }
    }

    public void restoreRingerMode(Context context) {
        // Does nothing if no broadcast silenced the ringer; going back to -1 lets a later
        // silencing record the mode again.
        if (riderRingerMode != -1) {
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(riderRingerMode);
            riderRingerMode = -1;
        }
    }
}
