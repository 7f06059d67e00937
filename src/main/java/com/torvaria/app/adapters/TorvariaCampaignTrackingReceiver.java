/*
 * Handles the install referral broadcast. It logs every extra the intent carries. When a non-empty
 * "referrer" string extra is present, it strips one leading "?" or "&" and saves the result under
 * two keys in the app's private preferences, with a flag marking the referral as received.
 */
package com.torvaria.app.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

public class TorvariaCampaignTrackingReceiver extends BroadcastReceiver {

    private static final String TAG = TorvariaCampaignTrackingReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.w(TAG,"ONEDOXAPP: Received installation notification");

        String referrer;
        Bundle extras = intent.getExtras();
        if (extras != null) {

            // A null extra is logged as an empty string, so toString and getClass are never called
            // on null.
            for (String key: extras.keySet()) {
                Object value = extras.get(key);
                if (value == null) value = "";
                Log.d(TAG, String.format("Intent parameter - %s %s (%s)",
                        key,
                        value.toString(),
                        value.getClass().getName()));
            }

            referrer = intent.getStringExtra("referrer");
            if ( referrer == null || referrer.length()<= 0 ) {
                Log.e(TAG, "Invalid referrer");
            } else {
                // Example: "?utm_source=x" becomes "utm_source=x", while a value with no leading ?
                // or & is stored unchanged.
                referrer = referrer.replaceFirst("^(\\?|&)?", "");

                SharedPreferences sp = context.getSharedPreferences("com.torvaria.app", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("installationReferral", referrer);
                editor.putString("originalInstallationReferral", referrer);
                editor.putBoolean("installReferrerReceived", true);
                // apply updates the in-memory preferences at once and writes to disk
                // asynchronously, so onReceive does not block on storage.
                editor.apply();
                Log.i(TAG, String.format("Storing referral data: %s", referrer));
            }

        }
    }

}
