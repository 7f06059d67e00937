/*
 * Runs Google Sign-In as a pass-through activity. onCreate builds options that request an ID token
 * for the server client ID held in resources, then launches the sign-in intent. onActivityResult
 * reads the account from the returned intent and hands its ID token to
 * MainActivity.continueSocialLogin under the provider "google". If the API reports a failure, it
 * shows a toast instead. The activity finishes after either outcome.
 */
package com.torvaria.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.torvaria.app.R;

public class GoogleSignInActivity extends Activity {
    private static final String TAG = GoogleSignInActivity.class.getSimpleName();
    /**
     * Ties the launched sign-in to the check in onActivityResult; only results that carry this
     * code are handled.
     */
    private static final int RC_SIGN_IN = 9001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestIdToken makes account.getIdToken() return a token that is issued for the given
        // server client ID.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_server_client_id))
                .build();
        startActivityForResult(GoogleSignIn.getClient(this, options).getSignInIntent(), RC_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with any other request code returns early and does not finish the activity.
        if (requestCode != RC_SIGN_IN) {
            return;
        }
        try {
            // getResult(ApiException.class) throws the task's ApiException instead of returning,
            // so every failure goes to the catch block.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            Log.i(TAG, "Google sign-in succeeded");
            MainActivity.continueSocialLogin("google", account.getIdToken());
        } catch (ApiException e) {
            Log.e(TAG, "Google sign-in failed, status " + e.getStatusCode(), e);
            Toast.makeText(this, R.string.social_login_failed, Toast.LENGTH_SHORT).show();
        }
        // Reached after both success and failure, so the activity always closes once a sign-in
        // result arrives.
        finish();
    }
}
