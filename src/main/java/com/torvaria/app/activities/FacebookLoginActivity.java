/*
 * Runs a Facebook log-in with no screen of its own. onCreate registers a result callback on a new
 * CallbackManager and then starts the log-in, asking for public_profile and email. The answer
 * arrives in onActivityResult, which must pass it to the CallbackManager for the callback to fire.
 * On success the access token goes to MainActivity.continueSocialLogin. On cancel or error a toast
 * is shown. Each of the three branches finishes the activity.
 */
package com.torvaria.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.torvaria.app.R;

import java.util.Arrays;

public class FacebookLoginActivity extends Activity {
    private static final String TAG = FacebookLoginActivity.class.getSimpleName();

    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One CallbackManager per activity instance. It must exist before registerCallback and
        // before any result reaches onActivityResult.
        callbackManager = CallbackManager.Factory.create();
        // The callback is registered before the log-in starts, so the result always has a
        // receiver.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.i(TAG, "Facebook sign-in succeeded");
                // The provider string "facebook" becomes a path segment in the URL that
                // continueSocialLogin loads.
                MainActivity.continueSocialLogin("facebook", loginResult.getAccessToken().getToken());
                finish();
            }

            @Override
            public void onCancel() {
                Log.i(TAG, "Facebook sign-in cancelled");
                Toast.makeText(FacebookLoginActivity.this, R.string.social_login_failed, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onError(FacebookException e) {
                Log.e(TAG, "Facebook sign-in failed", e);
                Toast.makeText(FacebookLoginActivity.this, R.string.social_login_failed, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        // Launching from onCreate means the log-in starts as soon as this activity opens.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding none of the callback methods run, and the activity never
        // finishes.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
