package com.torvaria.app.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;
import android.widget.Toast;

import com.torvaria.app.activities.MainActivity;
import com.torvaria.app.helpers.CheckNetwork;

public class TorvariaConnectionChangeReceiver extends BroadcastReceiver {

    private static final String TAG = TorvariaConnectionChangeReceiver.class.getSimpleName();
    // Set once the first connectivity change has been seen, so later changes can trigger a reconnect
    private boolean  connectionHasBeenAvailable  = false;
    private MainActivity mainActivity;

    public TorvariaConnectionChangeReceiver(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

    /* Note that there may be many CONNECTIVITY_CHANGE intents fired after a connection is lost or gained in quick succession.
    */
        String action = intent.getAction();

        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // When no connection is available, nothing happens apart from setting the flag.
            if (CheckNetwork.isInternetAvailable(context)) {
                // A reconnect runs only when the web view is not already showing and an earlier
                // broadcast has been seen.
                if (mainActivity.isWebViewVisible() || !connectionHasBeenAvailable) {
                    Log.w(TAG,"Already connected to Torvaria");
                } else {
                    Toast.makeText(context, "Internet connection now available", Toast.LENGTH_SHORT).show();
                    Log.d(TAG,"Initiating reconnection to Torvaria");
                    mainActivity.reconnectToTorvaria();
                }
            }
            // This is set after the check, so the first broadcast this receiver gets only sets the
            // flag and never triggers a reconnect.
            connectionHasBeenAvailable = true;
        }
    }

}
