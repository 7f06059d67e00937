// Stand-in for Google Sign-In (a sign-in service that is not rebuilt here).
// It signs nobody in by itself: a sign-in answers cancelled unless a test has given it an account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    private static final int SIGN_IN_CANCELLED = 12501;
    private static GoogleSignInAccount account;

    public static void setAccount(GoogleSignInAccount account) {
        GoogleSignIn.account = account;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        return account != null ? new Task<>(account, null) : new Task<>(null, new ApiException(SIGN_IN_CANCELLED));
    }
}
