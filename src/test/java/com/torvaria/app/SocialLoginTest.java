/*
 * Tests social sign-in from the web app. The /login/facebook and /signup/google links open a
 * native sign-in screen, and on success the same URL is loaded in the WebView with the provider's
 * token appended as access_token. A cancelled sign-in shows a toast and loads nothing. The tests
 * preset the account through setAccount on LoginManager and GoogleSignIn and clear it after each
 * test.
 */
package com.torvaria.app;

import static com.torvaria.app.TorvariaApplication.APP_URL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.torvaria.app.activities.FacebookLoginActivity;
import com.torvaria.app.activities.GoogleSignInActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SocialLoginTest extends AppTestCase {

    /**
     * Both accounts are set through static entry points, so they are cleared to keep one test's
     * sign-in out of the next.
     */
    @After
    public void forgetAccounts() {
        LoginManager.getInstance().setAccount(null);
        GoogleSignIn.setAccount(null);
    }

    // Starts the sign-in screen that the link opened, and answers its provider's screen with the result
    private Activity signIn(Class<? extends Activity> screen, int resultCode) {
        // The sign-in screen is expected to start its provider's screen for a result at once;
        // feeding back the result code must make it finish.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        Activity signIn = Robolectric.buildActivity(screen, started).setup().get();
        shadowOf(signIn).receiveResult(shadowOf(signIn).peekNextStartedActivityForResult().intent, resultCode, new Intent());
        assertTrue(signIn.isFinishing());
        return signIn;
    }

    @Test
    public void facebookLogInHandsItsTokenToTheWebApp() {
        LoginManager.getInstance().setAccount(new AccessToken("facebook-token"));
        // The link is taken over, and after a successful sign-in the same URL is loaded with the
        // token appended.
        assertTrue(client.shouldOverrideUrlLoading(webView, APP_URL + "/login/facebook"));
        signIn(FacebookLoginActivity.class, Activity.RESULT_OK);
        assertEquals(APP_URL + "/login/facebook?access_token=facebook-token", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void googleSignUpHandsItsTokenToTheWebApp() {
        GoogleSignIn.setAccount(new GoogleSignInAccount("google-token"));
        assertTrue(client.shouldOverrideUrlLoading(webView, APP_URL + "/signup/google"));
        signIn(GoogleSignInActivity.class, Activity.RESULT_OK);
        assertEquals(APP_URL + "/signup/google?access_token=google-token", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void cancelledSignInsLoadNothingAndSaySo() {
        client.shouldOverrideUrlLoading(webView, APP_URL + "/login/facebook");
        // Cancelling with either provider toasts the failure and loads nothing, so the last loaded
        // URL is still the app URL from startup.
        signIn(FacebookLoginActivity.class, Activity.RESULT_CANCELED);
        assertEquals(activity.getString(R.string.social_login_failed), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        client.shouldOverrideUrlLoading(webView, APP_URL + "/signup/google");
        signIn(GoogleSignInActivity.class, Activity.RESULT_CANCELED);
        assertEquals(activity.getString(R.string.social_login_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(APP_URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void otherLinksLoadInlineAndLoggedInUsersSkipSignIn() {
        // Other providers' paths and a longer path load inline without starting any screen.
        assertFalse(client.shouldOverrideUrlLoading(webView, APP_URL + "/login/starling"));
        assertFalse(client.shouldOverrideUrlLoading(webView, APP_URL + "/login/twitter"));
        assertFalse(client.shouldOverrideUrlLoading(webView, APP_URL + "/signup/google/again"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A finished dashboard load marks the user logged in; a sign-in link is then taken over
        // yet starts no screen.
        loadPage(APP_URL + "/dashboard");
        assertTrue(TorvariaApplication.getLoggedIn());
        assertTrue(client.shouldOverrideUrlLoading(webView, APP_URL + "/login/facebook"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Finishing a load of the signup page clears the flag.
        loadPage(APP_URL + "/signup");
        assertFalse(TorvariaApplication.getLoggedIn());
    }
}
