package com.seldetor.jzsy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import com.quicksdk.QuickSDK;
import com.quicksdk.User;
import com.quicksdk.entity.UserInfo;
import com.seldetor.jzsy.util.AppUtils;
import com.tencent.mmkv.MMKV;

import example.game.LoginServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String GAME = "https://game.example/game?uid=";

    /**
     * Started once for the whole class, because every login in these tests sends its request to
     * it.
     */
    @BeforeClass
    public static void startLoginServer() throws Exception {
        LoginServer.start();
    }

    /**
     * Clearing the account after each test means a later test that sets none gets a cancelled
     * login instead of a leftover user.
     */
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
        // At most 500 rounds of 10 ms, about five seconds. Each round idles the main looper, so
        // replies that background threads posted get handled.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more, so a timeout ends the test with an assertion failure instead of
        // letting it continue.
        assertTrue(condition.getAsBoolean());
    }

    /** First launch, consent, and the permission result, which starts the SDK and so the login. */
    private static ActivityController<MainActivity> consented() {
        // setup drives create, start, resume and visible, so on a fresh install the consent dialog
        // is already showing.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_consent).performClick();
        // Request code 1 is the one the consent click asks with. Even a denied result goes on to
        // start the SDK, so tests using this helper reach the login without granting anything.
        controller.get().onRequestPermissionsResult(1, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        return controller;
    }

    private static MainActivity.JsBridge bridge(MainActivity activity) {
        // The bridge is read back from the inner WebView's shadow under androidObject, the name
        // the page sees, so tests can call its methods as page JavaScript would.
        return (MainActivity.JsBridge) shadowOf(webView(activity)).getJavascriptInterface("androidObject");
    }

    /** What the code prints to standard output while it runs. */
    private static String printed(Runnable code) {
        // Standard output is swapped for a buffer and restored in finally, so a run that throws
        // does not leave System.out redirected for later tests.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            code.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private static WebView webView(MainActivity activity) {
        // X5WebView wraps a platform WebView; getView returns that inner android.webkit.WebView,
        // which is what Robolectric's shadow can inspect.
        return (WebView) ((X5WebView) activity.findViewById(R.id.mWebview)).getView();
    }

    private static String loaded(MainActivity activity) {
        // Null when nothing has been loaded, which several tests assert.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void firstLaunchShowsConsentDialogOverBackground() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The background image stays visible over the screen until a page finishes loading.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_bg_image).getVisibility());
        assertEquals(Color.parseColor("#24201D"), activity.getWindow().getStatusBarColor());
        assertEquals(3, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // consentLinksOpenTheirDocuments relies on this exact wording to find the two link spans.
        assertTrue(text(dialog, R.id.text_1).contains("《隐私政策》《用户协议》"));
        assertEquals("同意", text(dialog, R.id.tv_consent));
        assertEquals("不同意", text(dialog, R.id.tv_refuse));
    }

    @Test
    public void consentLinksOpenTheirDocuments() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView links = ShadowDialog.getLatestDialog().findViewById(R.id.text_1);
        Spanned text = (Spanned) links.getText();
        // Each row holds the linked text in the consent message, the asset it opens, and the title
        // of the dialog that shows that asset.
        String[][] documents = {{"《隐私政策》", "yszc.txt", "隐私政策"}, {"《用户协议》", "yhxy.txt", "用户协议"}};
        for (String[] document : documents) {
            int start = text.toString().indexOf(document[0]);
            // Querying the link's first character must hit exactly one ClickableSpan, and that
            // span must end right after the closing bracket; 《隐私政策》 is 6 characters, so its end is
            // start + 6.
            ClickableSpan[] spans = text.getSpans(start, start + 1, ClickableSpan.class);
            assertEquals(1, spans.length);
            assertEquals(start + document[0].length(), text.getSpanEnd(spans[0]));
            // Clicking opens a new dialog over the consent dialog, so getLatestDialog below
            // returns the document dialog.
            spans[0].onClick(links);

            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(document[2], text(dialog, R.id.tv_title));
            // Compared with readText, which gives an empty string for a missing asset; the next
            // assertion catches that case.
            assertEquals(AppUtils.readText(activity, document[1]), text(dialog, R.id.tv_content));
            assertFalse(text(dialog, R.id.tv_content).isEmpty());
            assertEquals("确认", text(dialog, R.id.tv_consent));
            // Confirming closes only the document dialog, so the loop can click the next link in
            // the same consent text.
            dialog.findViewById(R.id.tv_consent).performClick();
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void loginLoadsGameCachesItAndShowsAnnouncement() throws Exception {
        account("u1", "t1");
        MainActivity activity = consented().get();
        // The game URL appears only after the login server has accepted uid u1 with token t1.
        waitFor(() -> (GAME + "u1").equals(loaded(activity)));

        WebView web = webView(activity);
        // The page is fetched into the cache on another thread; until then the client returns null
        // and the WebView loads the page itself.
        waitFor(() -> shadowOf(web).getWebViewClient().shouldInterceptRequest(web, GAME + "u1") != null);
        WebResourceResponse cached = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, GAME + "u1");
        assertEquals("text/html", cached.getMimeType());
        assertTrue(new String(cached.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<h1>game</h1>"));
        // Any other URL gets null, which leaves the request to the WebView.
        assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "https://game.example/other"));

        // After login, the latest dialog is the announcement, whose text ends with a link to the
        // privacy policy.
        Dialog announcement = ShadowDialog.getLatestDialog();
        assertTrue(text(announcement, R.id.tv_content).endsWith("游戏《隐私政策》请点击查看。"));
        assertEquals("关闭", text(announcement, R.id.tv_consent));
        TextView content = announcement.findViewById(R.id.tv_content);
        Spanned spanned = (Spanned) content.getText();
        // The announcement's only ClickableSpan opens the privacy policy with a 关闭 button, where
        // the consent dialog's link gives 确认.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(content);
        assertEquals("隐私政策", text(ShadowDialog.getLatestDialog(), R.id.tv_title));
        assertEquals("关闭", text(ShadowDialog.getLatestDialog(), R.id.tv_consent));
    }

    @Test
    public void loginRefusedByServerLoadsNothingAndFailedRequestOffersRetry() throws Exception {
        // With an empty token the server refuses the login, so no game URL is loaded.
        account("u1", "");
        MainActivity activity = consented().get();
        Dialog consent = ShadowDialog.getLatestDialog();
        // the HTTP stand-in's thread ends once it has posted the server's reply to the main looper
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "xutils-http".equals(t.getName())));
        // A final idle handles the reply the thread posted just before it ended.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(loaded(activity));
        // The latest dialog is still the one from before the login, so the refusal showed no
        // dialog of its own.
        assertEquals(consent, ShadowDialog.getLatestDialog());

        // loginUrl is private; pointing it at /missing makes the next login request fail, as the
        // retry dialog below shows.
        Field loginUrl = MainActivity.class.getDeclaredField("loginUrl");
        loginUrl.setAccessible(true);
        loginUrl.set(activity, "https://game.example/missing");
        account("u1", "t1");
        User.getInstance().login(activity);
        // The failed request shows the same retry dialog as a cancelled login; it is found by the
        // tag on its button.
        waitFor(() -> ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("sdk_query_btn") != null);
    }

    @Test
    public void cancelledLoginShowsRetryDialogThatLogsInAgain() throws Exception {
        MainActivity activity = consented().get();
        Dialog retry = ShadowDialog.getLatestDialog();
        // The retry dialog is square: both its width and its height come from layout_dialog_width.
        int size = activity.getResources().getDimensionPixelSize(R.dimen.layout_dialog_width);
        assertEquals(size, retry.getWindow().getAttributes().width);
        assertEquals(size, retry.getWindow().getAttributes().height);

        account("u2", "t2");
        // Clicking retry dismisses the dialog and logs in again, this time reading account u2.
        retry.getWindow().getDecorView().findViewWithTag("sdk_query_btn").performClick();
        assertFalse(retry.isShowing());
        waitFor(() -> (GAME + "u2").equals(loaded(activity)));
    }

    @Test
    public void switchAccountLogsInAgainAndNotifierReloadsGame() throws Exception {
        account("u1", "t1");
        MainActivity activity = consented().get();
        waitFor(() -> (GAME + "u1").equals(loaded(activity)));

        account("u3", "t3");
        // switchAccount, called from the page, runs a new login that reads the account now set,
        // u3.
        bridge(activity).switchAccount();
        waitFor(() -> (GAME + "u3").equals(loaded(activity)));

        Dialog announcement = ShadowDialog.getLatestDialog();
        UserInfo user = new UserInfo();
        user.setUID("u4");
        user.setToken("t4");
        // The SDK's own switch-account callback reloads the game for the new user directly, and
        // the latest dialog stays the same announcement.
        QuickSDK.getInstance().getSwitchAccountNotifier().onSuccess(user);
        waitFor(() -> (GAME + "u4").equals(loaded(activity)));
        assertEquals(announcement, ShadowDialog.getLatestDialog());

        // After a null user the loaded URL stays the same.
        QuickSDK.getInstance().getSwitchAccountNotifier().onSuccess(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GAME + "u4", loaded(activity));
    }

    @Test
    public void consentStartsSdkAndLaterLaunchStartsWithoutDialog() throws Exception {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog consent = ShadowDialog.getLatestDialog();
        consent.findViewById(R.id.tv_consent).performClick();
        assertFalse(consent.isShowing());
        // decodeBool falls back to true when the key is missing, so reading false proves the
        // consent click wrote isYsxy.
        assertFalse(MMKV.defaultMMKV().decodeBool("isYsxy", true));
        ShadowActivity.PermissionsRequest request = shadowOf(first).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        // The click asks for phone state and storage with request code 1, the code the tests pass
        // back to onRequestPermissionsResult.
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                request.requestedPermissions);

        // Granting starts the SDK and sets up the WebView, which makes the bridge available and
        // the WebView visible.
        first.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(bridge(first));
        assertEquals(View.VISIBLE, first.findViewById(R.id.mWebview).getVisibility());
        // the SDK started and asked for a login, which the stand-in cancels without an account
        assertNotNull(ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("sdk_query_btn"));

        // With both permissions held and consent stored, the next launch skips the consent dialog.
        shadowOf(first.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int dialogs = ShadowDialog.getShownDialogs().size();
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(bridge(later));
        // Exactly one new dialog appears: the retry dialog from the cancelled login, with no
        // consent dialog.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertNotNull(ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("sdk_query_btn"));

        // consent with both permissions already held starts the WebView too, so the login shows the game
        MMKV.defaultMMKV().encode("isYsxy", true);
        account("u6", "t6");
        // isYsxy was reset above, so this launch shows consent again before the login with u6.
        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_consent).performClick();
        waitFor(() -> (GAME + "u6").equals(loaded(granted)));
    }

    @Test
    public void refusingFinishesAndEndsProcess() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This security manager turns System.exit into an exception, so the test can see the exit
        // status without the JVM ending. The empty checkPermission allows every other check,
        // including the reset in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            // Refusing must end in an exit with status 0; if the click returns normally instead,
            // fail reports it.
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_refuse).performClick();
            fail("the process was not ended");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removed in finally so that later tests run without it.
            System.setSecurityManager(null);
        }
        // The exception stopped the click handler at the exit call, so finish had already run
        // before it.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageFinishedHidesBackgroundAndSslErrorCancels() {
        MainActivity activity = consented().get();
        WebView web = webView(activity);
        // A finished page hides the background with INVISIBLE, not GONE.
        shadowOf(web).getWebViewClient().onPageFinished(web, GAME + "u1");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rl_bg_image).getVisibility());

        boolean[] cancelled = {false};
        // Records only whether the client cancelled the load.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        SslCertificate certificate = new SslCertificate("game.example", "game.example", "", "");
        // The client must answer an untrusted certificate by cancelling the load.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, certificate, GAME));
        assertTrue(cancelled[0]);
    }

    @Test
    public void channelPayReachesPaymentAndNotifierPrintsUnpaidOrder() throws Exception {
        MainActivity.JsBridge bridge = bridge(consented().get());
        // org.json reads this lenient form with unquoted keys and single-quoted strings; amount is
        // a number, while count is a string.
        JSONObject order = new JSONObject("{serverID:'s1',serverName:'一区',gameRoleName:'r1',gameRoleID:'1',gameUserLevel:'9',"
                + "vipLevel:'1',gameBalance:'0',partyName:'p',roleCreateTime:'0',cpOrderID:'o1',goodsName:'元宝',count:'6',"
                + "amount:6,goodsID:'g1',goodsdesc:'d',extrasParams:''}");
        assertTrue(printed(() -> bridge.channelPay(order.toString())).contains("支付失败:pay failed,cpOrderID:o1,message:-1"));

        // Without goodsdesc, nothing about payment is printed, which shows that channelPay stops
        // before paying.
        order.remove("goodsdesc");
        assertFalse(printed(() -> bridge.channelPay(order.toString())).contains("支付"));
    }

    @Test
    public void subRoleReportsRoleWithCreateRole() throws Exception {
        MainActivity.JsBridge bridge = bridge(consented().get());
        JSONObject role = new JSONObject();
        // Each field is set to its own name, so the stored role can be checked by value.
        for (String key : ("serverID serverName gameRoleName gameRoleID vipLevel gameRoleBalance gameRoleLevel partyName roleCreateTime"
                + " partyId gameRoleGender gameRolePower partyRoleId partyRoleName professionId profession friendlist").split(" ")) {
            role.put(key, key);
        }
        // createRole arrives as the string true and must reach User as a boolean.
        role.put("createRole", "true");
        bridge.subRole(role.toString());
        assertEquals("gameRoleName", User.getInstance().getGameRoleInfo().getGameRoleName());
        assertTrue(User.getInstance().isCreateRole());

        // put returns the object, so this chain renames the role and drops friendlist; with that
        // key missing, subRole stores nothing and the old name remains.
        role.put("gameRoleName", "other").remove("friendlist");
        bridge.subRole(role.toString());
        assertEquals("gameRoleName", User.getInstance().getGameRoleInfo().getGameRoleName());
    }

    @Test
    public void backExitsThroughSdkDialogOrAsks() {
        MainActivity activity = consented().get();
        // Back is consumed (returns true) and, since the channel has no exit dialog, the activity
        // asks the question itself.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("退出", shadowOf(ask).getTitle().toString());
        assertEquals("是否退出游戏?", shadowOf(ask).getMessage().toString());
        assertEquals("确定", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Cancelling dismisses the question and keeps the activity running; the idle lets the
        // dismissal run.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertFalse(activity.isFinishing());

        System.setProperty("quicksdk.exitDialog", "true");
        try {
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } finally {
            System.clearProperty("quicksdk.exitDialog");
        }
        assertTrue(activity.isFinishing());
        // No new alert is shown on this path.
        assertEquals(ask, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void deepLinksLoadOnlyGameHostAfterLogin() throws Exception {
        ActivityController<MainActivity> controller = consented();
        MainActivity activity = controller.get();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.example/game?room=1")));
        // A deep link that arrives before login loads nothing.
        assertNull(loaded(activity));

        account("u5", "t5");
        // The retry dialog from the cancelled login logs in again with u5.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("sdk_query_btn").performClick();
        waitFor(() -> (GAME + "u5").equals(loaded(activity)));
        // Other hosts, plain http and custom schemes are all ignored after login, and the game URL
        // stays loaded.
        for (String link : new String[]{"https://other.example/game?room=1", "http://game.example/game?room=1", "myjzsy://app.example"}) {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            assertEquals(GAME + "u5", loaded(activity));
        }
        // The host check ignores case: GAME.example is accepted, and the URL loads exactly as
        // given.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://GAME.example/game?room=1")));
        assertEquals("https://GAME.example/game?room=1", loaded(activity));
    }

    @Test
    public void focusSetsImmersiveFlagsAndDestroyTearsWebViewDown() throws Exception {
        ActivityController<MainActivity> controller = consented();
        MainActivity activity = controller.get();
        // Gaining focus sets exactly these five flags, replacing whatever flags were there before.
        activity.onWindowFocusChanged(true);
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE,
                activity.getWindow().getDecorView().getSystemUiVisibility());

        View web = activity.findViewById(R.id.mWebview);
        // destroy removes the WebView from its parent and clears the private webView field.
        controller.destroy();
        assertNull(web.getParent());
        Field field = MainActivity.class.getDeclaredField("webView");
        field.setAccessible(true);
        assertNull(field.get(activity));
    }
}
