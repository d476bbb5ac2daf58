// Stand-in for the channel SDK's (QuickSDK) notifier; see README.
package com.quicksdk.notifier;

public interface LogoutNotifier {
    void onSuccess();
    void onFailed(String code, String msg);
}
