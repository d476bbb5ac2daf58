// Stand-in for the channel SDK's (QuickSDK) sign-in: the account comes from the system properties
// quicksdk.uid, quicksdk.username and quicksdk.token; with no uid the login is cancelled. See README.
package com.quicksdk;

import android.app.Activity;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.UserInfo;

public class User {

    private static final User INSTANCE = new User();

    private GameRoleInfo gameRoleInfo;
    private boolean createRole;

    public static User getInstance() {
        return INSTANCE;
    }

    public void login(Activity activity) {
        String uid = System.getProperty("quicksdk.uid");
        if (uid == null) {
            QuickSDK.getInstance().getLoginNotifier().onCancel();
            return;
        }
        UserInfo userInfo = new UserInfo();
        userInfo.setUID(uid);
        userInfo.setUserName(System.getProperty("quicksdk.username"));
        userInfo.setToken(System.getProperty("quicksdk.token"));
        QuickSDK.getInstance().getLoginNotifier().onSuccess(userInfo);
    }

    public void logout(Activity activity) {
        QuickSDK.getInstance().getLogoutNotifier().onSuccess();
    }

    /** Keeps the reported role and its createRole flag. */
    public void setGameRoleInfo(Activity activity, GameRoleInfo gameRoleInfo, boolean createRole) {
        this.gameRoleInfo = gameRoleInfo;
        this.createRole = createRole;
    }

    public GameRoleInfo getGameRoleInfo() {
        return gameRoleInfo;
    }

    public boolean isCreateRole() {
        return createRole;
    }
}
