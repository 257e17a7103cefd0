package com.zenlemex.app.constances;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

/**
 * Registered by NewHomeActivity only while a shield is active and the IM setting is on: an
 * incoming call or SMS silences the ringer so the rider is not distracted.
 */
public class DeactivateIMServiceBroadcast extends BroadcastReceiver {

    private final String TAG = "DeactivateIMService";

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean ringing = TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE));
        if (ringing || "android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
            UTILS.Log_e(TAG, "silencing " + intent.getAction());
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }
    }
}
