// Stand-in for the Intercom messenger SDK (a messenger service, not served here).
// It keeps what the app tells it (the user, the launcher's visibility, the messenger or composer shown)
// and tells unread-count listeners when the count changes. The count starts at 0.
package io.intercom.android.sdk;

import io.intercom.android.sdk.identity.Registration;

import java.util.ArrayList;
import java.util.List;

public class Intercom {
    public enum Visibility { VISIBLE, GONE }

    private static final Intercom client = new Intercom();

    public Registration user;
    public String userHash;
    public UserAttributes userAttributes;
    public Visibility launcherVisibility = Visibility.VISIBLE;
    public boolean messengerShown;
    public String composerText;
    private int unreadConversationCount = 0;
    private final List<UnreadConversationCountListener> listeners = new ArrayList<>();

    public static Intercom client() {
        return client;
    }

    public void displayMessenger() {
        messengerShown = true;
    }

    public void displayMessageComposer() {
        displayMessageComposer("");
    }

    public void displayMessageComposer(String initialMessage) {
        composerText = initialMessage;
        messengerShown = true;
    }

    public void hideMessenger() {
        messengerShown = false;
        composerText = null;
    }

    public void setLauncherVisibility(Visibility visibility) {
        launcherVisibility = visibility;
    }

    public void setUserHash(String userHash) {
        this.userHash = userHash;
    }

    public void registerIdentifiedUser(Registration registration) {
        user = registration;
    }

    public void registerUnidentifiedUser() {
        user = null;
    }

    public void updateUser(UserAttributes userAttributes) {
        this.userAttributes = userAttributes;
    }

    public void logout() {
        user = null;
        userHash = null;
        userAttributes = null;
    }

    public int getUnreadConversationCount() {
        return unreadConversationCount;
    }

    public void addUnreadConversationCountListener(UnreadConversationCountListener listener) {
        listeners.add(listener);
    }

    /**
     * Tests set the count here; in the Intercom SDK the count comes from its servers. Listeners
     * run only when the count changes, in the order they were added.
     */
    public void setUnreadConversationCount(int count) {
        if (count == unreadConversationCount) {
            return;
        }
        unreadConversationCount = count;
        for (UnreadConversationCountListener listener : listeners) {
            listener.onCountUpdate(count);
        }
    }
}
