package com.seldetor.jzsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import com.quicksdk.QuickSDK;
import com.quicksdk.entity.UserInfo;
import com.seldetor.jzsy.util.AppUtils;

import example.game.LoginServer;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String GAME = "https://game.example/game?uid=";

    @BeforeClass
    public static void startLoginServer() throws Exception {
        LoginServer.start();
    }

    @After
    public void signOut() {
        System.clearProperty("quicksdk.uid");
        System.clearProperty("quicksdk.token");
    }

    private static void account(String uid, String token) {
        System.setProperty("quicksdk.uid", uid);
        System.setProperty("quicksdk.token", token);
    }

    /** Runs the main looper until the condition holds, while the HTTP and cache threads work. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** First launch, consent, and the permission result, which starts the SDK and so the login. */
    private static MainActivity consented() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_consent).performClick();
        activity.onRequestPermissionsResult(1, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        return activity;
    }

    private static WebView webView(MainActivity activity) {
        return (WebView) ((X5WebView) activity.findViewById(R.id.mWebview)).getView();
    }

    private static String loaded(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void firstLaunchShowsConsentDialogOverBackground() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_bg_image).getVisibility());
        assertEquals(Color.parseColor("#24201D"), activity.getWindow().getStatusBarColor());
        assertEquals(3, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog, R.id.text_1).contains("《隐私政策》《用户协议》"));
        assertEquals("同意", text(dialog, R.id.tv_consent));
        assertEquals("不同意", text(dialog, R.id.tv_refuse));
    }

    @Test
    public void consentLinksOpenTheirDocuments() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView links = ShadowDialog.getLatestDialog().findViewById(R.id.text_1);
        Spanned text = (Spanned) links.getText();
        String[][] documents = {{"《隐私政策》", "yszc.txt", "隐私政策"}, {"《用户协议》", "yhxy.txt", "用户协议"}};
        for (String[] document : documents) {
            int start = text.toString().indexOf(document[0]);
            ClickableSpan[] spans = text.getSpans(start, start + 1, ClickableSpan.class);
            assertEquals(1, spans.length);
            assertEquals(start + document[0].length(), text.getSpanEnd(spans[0]));
            spans[0].onClick(links);

            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(document[2], text(dialog, R.id.tv_title));
            assertEquals(AppUtils.readText(activity, document[1]), text(dialog, R.id.tv_content));
            assertFalse(text(dialog, R.id.tv_content).isEmpty());
            assertEquals("确认", text(dialog, R.id.tv_consent));
            dialog.findViewById(R.id.tv_consent).performClick();
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void loginLoadsGameCachesItAndShowsAnnouncement() throws Exception {
        account("u1", "t1");
        MainActivity activity = consented();
        waitFor(() -> (GAME + "u1").equals(loaded(activity)));

        WebView web = webView(activity);
        waitFor(() -> shadowOf(web).getWebViewClient().shouldInterceptRequest(web, GAME + "u1") != null);
        WebResourceResponse cached = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, GAME + "u1");
        assertEquals("text/html", cached.getMimeType());
        assertTrue(new String(cached.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<h1>game</h1>"));
        assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "https://game.example/other"));

        Dialog announcement = ShadowDialog.getLatestDialog();
        assertTrue(text(announcement, R.id.tv_content).endsWith("游戏《隐私政策》请点击查看。"));
        assertEquals("关闭", text(announcement, R.id.tv_consent));
        TextView content = announcement.findViewById(R.id.tv_content);
        Spanned spanned = (Spanned) content.getText();
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(content);
        assertEquals("隐私政策", text(ShadowDialog.getLatestDialog(), R.id.tv_title));
        assertEquals("关闭", text(ShadowDialog.getLatestDialog(), R.id.tv_consent));
    }

    @Test
    public void loginRefusedByServerLoadsNothing() throws Exception {
        account("u1", "");
        MainActivity activity = consented();
        Dialog consent = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // the server's reply is the next task that the main looper gets
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(loaded(activity));
        assertEquals(consent, ShadowDialog.getLatestDialog());
    }

    @Test
    public void cancelledLoginShowsRetryDialogThatLogsInAgain() throws Exception {
        MainActivity activity = consented();
        Dialog retry = ShadowDialog.getLatestDialog();
        int size = activity.getResources().getDimensionPixelSize(R.dimen.layout_dialog_width);
        assertEquals(size, retry.getWindow().getAttributes().width);
        assertEquals(size, retry.getWindow().getAttributes().height);

        account("u2", "t2");
        retry.getWindow().getDecorView().findViewWithTag("sdk_query_btn").performClick();
        assertFalse(retry.isShowing());
        waitFor(() -> (GAME + "u2").equals(loaded(activity)));
    }

    @Test
    public void switchAccountLogsInAgainAndNotifierReloadsGame() throws Exception {
        account("u1", "t1");
        MainActivity activity = consented();
        waitFor(() -> (GAME + "u1").equals(loaded(activity)));

        account("u3", "t3");
        ((MainActivity.JsBridge) shadowOf(webView(activity)).getJavascriptInterface("androidObject")).switchAccount();
        waitFor(() -> (GAME + "u3").equals(loaded(activity)));

        Dialog announcement = ShadowDialog.getLatestDialog();
        UserInfo user = new UserInfo();
        user.setUID("u4");
        user.setToken("t4");
        QuickSDK.getInstance().getSwitchAccountNotifier().onSuccess(user);
        waitFor(() -> (GAME + "u4").equals(loaded(activity)));
        assertEquals(announcement, ShadowDialog.getLatestDialog());

        QuickSDK.getInstance().getSwitchAccountNotifier().onSuccess(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GAME + "u4", loaded(activity));
    }
}
