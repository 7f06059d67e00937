// Stand-in for the Facebook SDK (Facebook Login, a sign-in service that is not rebuilt here).
// It signs nobody in by itself: a log-in answers cancelled unless a test has given it an account.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static final int REQUEST_CODE = 64206;
    private static final LoginManager instance = new LoginManager();
    private AccessToken account;

    public static LoginManager getInstance() {
        return instance;
    }

    public void setAccount(AccessToken account) {
        this.account = account;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK && account != null) {
                callback.onSuccess(new LoginResult(account));
            } else {
                callback.onCancel();
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent("com.facebook.LOGIN"), REQUEST_CODE);
    }
}
