// Stand-in for the Intercom messenger SDK (a messenger service, not served here).
package io.intercom.android.sdk;

public interface UnreadConversationCountListener {
    void onCountUpdate(int count);
}
