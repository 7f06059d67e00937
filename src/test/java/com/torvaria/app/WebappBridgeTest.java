/*
 * Drives the JavaScript interface that the app puts on its WebView under the name TorvariaAndroid,
 * and checks that each call reaches Segment analytics, the Intercom messenger, the Firebase token
 * or the package manager. Segment payloads are caught by a source middleware into a shared list.
 * The tests wait before reading that list, because delivery does not happen on the test thread.
 * Intercom state is read straight from the client singleton that the bridge also uses.
 */
package com.torvaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.google.firebase.iid.FirebaseInstanceId;
import com.segment.analytics.Analytics;
import com.segment.analytics.integrations.BasePayload;
import com.segment.analytics.integrations.IdentifyPayload;
import com.segment.analytics.integrations.ScreenPayload;
import com.segment.analytics.integrations.TrackPayload;
import com.torvaria.app.adapters.TorvariaWebappInterface;

import io.intercom.android.sdk.Intercom;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;

public class WebappBridgeTest extends AppTestCase {
    /**
     * The list is static because Segment's singleton can be set only once per process and keeps
     * pointing at this list, while JUnit builds a new test object for each method. The
     * copy-on-write list lets Segment's thread add events while the test thread reads them.
     */
    private static List<BasePayload> segmentEvents;
    private TorvariaWebappInterface bridge;

    @Before
    public void recordSegmentEvents() {
        if (segmentEvents == null) {
            segmentEvents = new CopyOnWriteArrayList<>();
            // Segment's events stop at this recorder, which stands where its servers would be
            Analytics.setSingletonInstance(new Analytics.Builder(app, "test-write-key")
                    .useSourceMiddleware(chain -> segmentEvents.add(chain.payload())).build());
        }
        // The list is cleared before each test so that indexes 0 and 1 refer only to events sent
        // by that test.
        segmentEvents.clear();
        // The bridge is looked up by the name the app registered on the shadowed WebView, so the
        // test calls the same object that page JavaScript would.
        bridge = (TorvariaWebappInterface) shadowOf(webView).getJavascriptInterface("TorvariaAndroid");
    }

    @Test
    public void analyticsEventsReachSegment() throws Exception {
        assertTrue(bridge.analyticsSendEvent("Screen", "{\"name\":\"Documents\"}"));
        assertTrue(bridge.analyticsSendEvent("Document Viewed", "{\"documentId\":42}"));
        // Malformed JSON makes the call return false and send nothing, which is why the wait below
        // is for exactly two events.
        assertFalse(bridge.analyticsSendEvent("Document Viewed", "{not json"));
        waitFor(() -> segmentEvents.size() == 2);
        assertEquals("Documents", ((ScreenPayload) segmentEvents.get(0)).name());
        TrackPayload track = (TrackPayload) segmentEvents.get(1);
        assertEquals("Document Viewed", track.event());
        // assertEquals compares boxed objects here, so this passes only if the parsed number is
        // kept as an Integer.
        assertEquals(42, track.properties().get("documentId"));
    }

    @Test
    public void messengerCallsReachIntercom() throws Exception {
        Intercom intercom = Intercom.client();
        bridge.intercomShow();
        assertTrue(intercom.messengerShown);
        bridge.intercomShowNewMessage("About my statement");
        assertEquals("About my statement", intercom.composerText);
        bridge.intercomShowNewMessage(null);
        // A null message opens the composer with empty text rather than null.
        assertEquals("", intercom.composerText);
        bridge.intercomHide();
        assertFalse(intercom.messengerShown);
        bridge.intercomHideLauncher(true);
        assertEquals(Intercom.Visibility.GONE, intercom.launcherVisibility);
        bridge.intercomHideLauncher(false);
        assertEquals(Intercom.Visibility.VISIBLE, intercom.launcherVisibility);

        bridge.userRegister("{\"userId\":\"u1\",\"intercomUserHash\":\"h1\",\"name\":\"Ada\",\"email\":null,\"createdAt\":1600000000}");
        assertEquals("u1", intercom.user.getUserId());
        assertEquals("h1", intercom.userHash);
        assertEquals("Ada", intercom.userAttributes.attributes.get("name"));
        // The null email in the JSON leaves the attribute out, and createdAt is stored as a Long
        // under signed_up_at.
        assertFalse(intercom.userAttributes.attributes.containsKey("email"));
        assertEquals(1600000000L, intercom.userAttributes.attributes.get("signed_up_at"));
        // Registering also identifies the user in Segment, and that payload arrives asynchronously
        // like the others.
        waitFor(() -> !segmentEvents.isEmpty());
        assertEquals("u1", ((IdentifyPayload) segmentEvents.get(0)).userId());
        bridge.userRegisterAnonymous();
        assertNull(intercom.user);
        bridge.userLogout();
        assertNull(intercom.userHash);
        assertNull(Analytics.with(app).getAnalyticsContext().traits().userId());

        // The Intercom singleton keeps its count across tests and notifies only on a change, so
        // starting from 0 makes the move to 3 fire the listener.
        intercom.setUnreadConversationCount(0);
        bridge.intercomRegisterOnUnreadCountChange("onUnreadCount");
        intercom.setUnreadConversationCount(3);
        assertEquals(3, bridge.intercomUnreadCount());
        // The callback script is the registered function name with the count in parentheses,
        // followed by a semicolon.
        assertEquals("onUnreadCount(3);", shadowOf(webView).getLastEvaluatedJavascript());
        // After re-registering, only the last evaluated script is checked, so this shows that the
        // new function name receives the call.
        bridge.intercomRegisterOnUnreadCountChange("onMessages");
        intercom.setUnreadConversationCount(4);
        assertEquals("onMessages(4);", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void deviceTokenAndInstalledApps() {
        assertEquals(FirebaseInstanceId.getInstance().getToken(), bridge.getDeviceToken());

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.starlingbank.android";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        installed.applicationInfo.enabled = true;
        // Robolectric's package manager reports only packages installed this way, so the second
        // name, which was never installed, gives false.
        shadowOf(app.getPackageManager()).installPackage(installed);
        assertTrue(bridge.isAppInstalled("com.starlingbank.android"));
        assertFalse(bridge.isAppInstalled("com.example.missing"));
    }
}
