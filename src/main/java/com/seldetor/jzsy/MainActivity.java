/*
 * Hosts a web game in an X5 WebView and connects it to the QuickSDK channel SDK for init, login,
 * account switching, payment and exit. At startup, the MMKV flag "isYsxy" decides whether a
 * consent dialog must be accepted before the WebView and SDK are set up. SDK init success starts
 * login. Login success sends uid, name and token to loginUrl, and the JSON "data" of the reply
 * becomes gameUrl, which the WebView then loads. The page calls back through JsBridge to pay,
 * report role data or switch account. Lifecycle, new-intent and activity-result callbacks are
 * forwarded to Sdk, and nested wrappers adapt X5 and system WebView request and response types for
 * a cache interceptor.
 */
package com.seldetor.jzsy;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quicksdk.Payment;
import com.quicksdk.QuickSDK;
import com.quicksdk.Sdk;
import com.quicksdk.User;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;
import com.seldetor.jzsy.util.AppUtils;
import com.seldetor.jzsy.util.WindowUtils;
import com.tencent.mmkv.MMKV;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.InputStream;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

/**
 * Several fields are shared across asynchronous callbacks: webView, gameUrl and bgLayout are read
 * and written from SDK notifiers, HTTP callbacks, dialogs and intent handling, all on this single
 * activity instance.
 */
public class MainActivity extends Activity {

    private static final String TAG = AppUtils.TAG;

    /**
     * appId and productKey are passed to every Sdk init call (direct, after permissions, and the
     * timed retry), and productKey is also sent with each login request.
     */
    private final String appId = "YOUR_QUICKSDK_PRODUCT_CODE";
    private final String productKey = "YOUR_QUICKSDK_PRODUCT_KEY";
    /**
     * Stays null until initWebView runs, which happens only after consent is given or stored, or
     * in the permission result callback.
     */
    private X5WebView webView;
    /**
     * Empty until a login or account-switch reply has code 0, so isGameUrl rejects every deep link
     * before the first successful login.
     */
    private String gameUrl = "";
    /**
     * Queried after login and after account switching with uid, username, token and productKey;
     * the reply is JSON with an int "code" and a string "data".
     */
    private String loginUrl = "https://game.example/login";
    private String cpUrl = "https://cp.example/api/v1/cp";

    /**
     * The splash layer is made visible in onCreate and hidden by onPageFinished; its view is also
     * used to post the delayed SDK init retry.
     */
    private RelativeLayout bgLayout;
    private ImageView bgImage;

    MMKV mmkv;
    /**
     * Cached from MMKV key "isYsxy"; the decode default is true, so a fresh install with no stored
     * value shows the consent dialog.
     */
    boolean showYsxy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AppUtils.setDebug(false);
        getWindow().getDecorView().setSystemUiVisibility(1152);
        bgImage = findViewById(R.id.bg_image);
        bgLayout = findViewById(R.id.rl_bg_image);
        // The splash stays up until the first page in the WebView finishes loading.
        bgLayout.setVisibility(View.VISIBLE);
        // 初始化SDK
        initSdk();
        // Runs after initSdk, so every notifier is already registered by the time the SDK receives
        // this callback.
        Sdk.getInstance().onCreate(this);
    }

    private void initSdk() {
        QuickSDK.getInstance().setIsLandScape(false);
        // Notifiers are registered before any Sdk init call below or in later callbacks, so the
        // init, login and exit results always find a listener.
        initQuickSdkNotifiers();

        mmkv = MMKV.defaultMMKV();
        // The stored value only turns false when the user taps agree in ysxy; no other code writes
        // it.
        showYsxy = mmkv.decodeBool("isYsxy",true);
        // With consent pending, WebView and SDK setup are deferred to the agree button; otherwise
        // they run at once.
        if (showYsxy){
            ysxy();
        }
        else {
            //初始化webview
            initWebView();

            //初始化sdk
            initSdkWithPermissions();
        }

        // Window styling runs in both branches, so it applies even while the consent dialog is
        // showing.
        WindowUtils.init(this);
        WindowUtils.setColor(this,Color.parseColor("#24201D"));
        WindowUtils.setDarkMode(this,false);
        WindowUtils.setMode(this,WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS);
    }

    /**
     * Builds a consent dialog that cannot be dismissed by back or an outside tap, so the only ways
     * out are agree or refuse. Two spans in the text open the privacy and user agreement texts
     * through xieyi. Agree stores consent and starts setup; refuse ends the process without any
     * SDK init.
     */
    public void ysxy() {

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_xieyi, null);
        final Dialog dialog = new Dialog(this, R.style.CustomProgressDialog);
        dialog.setContentView(view);

        TextView text_1 = view.findViewById(R.id.text_1);

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("尊敬的用户，为了您能体验到完整的游戏服务, 在游戏前，请点击《隐私政策》《用户协议》查看其全部内容并接受服务，如果您同意我们的服务协议，请点击“同意”。");

        // The length 6 is 《隐私政策》 with both brackets: 《, 隐, 私, 政, 策, 》.
        int pos_1 = ssb.toString().indexOf("《");
        // indexOf returns the first 《, which opens the privacy-policy title, so this span opens
        // yszc.txt.
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                xieyi("yszc.txt", "隐私政策", "确认");
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.colorRed)); //设置文字颜色
                ds.setUnderlineText(false);//去除超链接的下划线
            }
        }, pos_1, pos_1 + 6, 0);

        // lastIndexOf returns the second 《, which opens the user-agreement title; it is also six
        // characters, so the same +6 end offset fits.
        int pos_2 = ssb.toString().lastIndexOf("《");
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                xieyi("yhxy.txt", "用户协议", "确认");
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.colorRed)); //设置文字颜色
                ds.setUnderlineText(false);//去除超链接的下划线
            }
        }, pos_2, pos_2 + 6, 0);

        // Without LinkMovementMethod, the ClickableSpans would still be drawn but taps would never
        // reach their onClick.
        text_1.setMovementMethod(LinkMovementMethod.getInstance());
        text_1.setText(ssb, TextView.BufferType.SPANNABLE);
        // A fully transparent highlight stops a tapped span from flashing a background colour.
        text_1.setHighlightColor(Color.parseColor("#00000000"));
        dialog.setCanceledOnTouchOutside(false);// 点击空白区域，Dialog不消失
        dialog.setCancelable(false);// 不能用“返回键”取消
        // The transparent window background lets the inflated layout's own shape show instead of
        // the dialog style's default frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();

        Button tv_consent = view.findViewById(R.id.tv_consent);
        tv_consent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consent is stored before setup starts, so the next launch goes straight to the
                // else branch in initSdk. initWebView must come before SDK init: init success
                // leads to login, and the login callback loads gameUrl into webView.
                mmkv.encode("isYsxy", false);
                //初始化webview
                initWebView();
                initSdkWithPermissions();
                dialog.dismiss();
            }
        });

        Button tv_refuse = view.findViewById(R.id.tv_refuse);
        tv_refuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() followed by System.exit(0) ends the process before any WebView or SDK
                // setup has run.
                finish();
                System.exit(0);

            }
        });
    }

    /**
     * Reads the named text file through AppUtils.readText and shows it with the given title. The
     * button takes the label btext and only dismisses. Cancelable settings are left at the Dialog
     * defaults, so back and an outside tap also close this dialog.
     */
    public void xieyi(String name, String title, String btext) {
        String content = AppUtils.readText(this, name);

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_xieyi_yinsi_style, null);

        TextView tv_title = view.findViewById(R.id.tv_title);
        tv_title.setText(title);

        TextView tv_content = view.findViewById(R.id.tv_content);
        tv_content.setText(content);

        final Dialog dialog = new Dialog(this, R.style.CustomProgressDialog);
        dialog.setContentView(view);

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // The height is raw pixels, not dp, so its physical size changes with screen density; the
        // width keeps whatever the dialog style gives.
        params.height = 1200;
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();

        Button tv_consent = view.findViewById(R.id.tv_consent);
        tv_consent.setText(btext);
        tv_consent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Calls Sdk init directly only when both READ_PHONE_STATE and WRITE_EXTERNAL_STORAGE are
     * already granted. Otherwise, or if the check throws, it requests them, and init then happens
     * in onRequestPermissionsResult.
     */
    private void initSdkWithPermissions() {
        // 权限请求
        try {
            int readPhoneResult = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            int writeExternalStorageResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (readPhoneResult == PackageManager.PERMISSION_GRANTED && writeExternalStorageResult == PackageManager.PERMISSION_GRANTED) {
                Sdk.getInstance().init(this, appId, productKey);
            } else {
                String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // Request code 1 is not checked by onRequestPermissionsResult, which treats any
                // result the same way.
                ActivityCompat.requestPermissions(this, permissions, 1);
            }
        } catch (Exception e) {
            String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    /**
     * Shown when login fails, is cancelled, the login HTTP call errors, or its reply cannot be
     * parsed. The dialog cannot be cancelled, so its single button, which restarts SDK login, is
     * the only way forward.
     */
    public void showRetryDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.sdk_login_game, null);
        final Dialog dialog = new Dialog(this, R.style.CustomProgressDialog);
        dialog.setContentView(view);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = getResources().getDimensionPixelSize(R.dimen.layout_dialog_width);
        // The height also uses layout_dialog_width, so the dialog comes out square.
        params.height = getResources().getDimensionPixelSize(R.dimen.layout_dialog_width);
        dialog.getWindow().setAttributes(params);

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();

        // The button is looked up by tag, not id, so the layout must carry the tag
        // "sdk_query_btn"; otherwise this returns null and setting the listener throws.
        Button loginButton = view.findViewWithTag("sdk_query_btn");
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login result comes back through the LoginNotifier again, which can reopen
                // this dialog on another failure.
                User.getInstance().login(MainActivity.this);
                dialog.dismiss();
            }
        });
    }

    /**
     * Shown once after a successful first login, not after account switching. It has a single span
     * linking to the privacy policy, and its button only closes it.
     */
    public void announcement() {

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_announcement, null);
        final Dialog dialog = new Dialog(this, R.style.CustomProgressDialog);
        dialog.setContentView(view);

        TextView tv_content = view.findViewById(R.id.tv_content);

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("尊敬的玩家：\n欢迎进入《决战沙城》，我们问鼎传奇之巅，兄弟们等你来战。\n有一种记忆，不会因岁月而风化；杀人爆装，多人同屏！\n有一种感动，不会随时间而褪色；兄弟百人，同仇敌忾！\n还记得，我们木剑在手，就敢剑指天下，笑傲江湖的岁月吗？\n还记得，我们打拼天下，一起同甘共苦，荣誉与共的热血青春吗？\n加入《决战沙城》与兄弟并肩征战，重温旧梦！向永不磨灭的青春致敬！\n\n\n游戏《隐私政策》请点击查看。");

        // lastIndexOf is needed because the text has earlier 《 brackets around the game title;
        // only the last one opens the six-character privacy-policy title near the end.
        int pos_1 = ssb.toString().lastIndexOf("《");
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                xieyi("yszc.txt", "隐私政策", "关闭");
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Unlike the consent dialog, the underline is not turned off here, so this link
                // keeps ClickableSpan's default underline.
                ds.setColor(getResources().getColor(R.color.colorRed));
            }
        }, pos_1, pos_1 + 6, 0);

        tv_content.setMovementMethod(LinkMovementMethod.getInstance());
        tv_content.setText(ssb, TextView.BufferType.SPANNABLE);
        tv_content.setHighlightColor(Color.parseColor("#00000000"));
        dialog.setCanceledOnTouchOutside(false);// 点击空白区域，Dialog不消失
        dialog.setCancelable(false);// 不能用“返回键”取消
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();

        Button tv_consent = view.findViewById(R.id.tv_consent);
        // The button label is set in code, so the layout's own text is ignored.
        tv_consent.setText("关闭");
        tv_consent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This and the next five overrides each call super first, then forward the same event to
        // Sdk with this activity.
        Sdk.getInstance().onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Sdk.getInstance().onRestart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Sdk.getInstance().onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Sdk.getInstance().onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Sdk.getInstance().onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown order: detach from the parent, turn off JavaScript, load a blank page, stop,
        // drop both clients, then destroy. Clearing the clients keeps late page events from
        // calling back into this finished activity.
        Sdk.getInstance().onDestroy(this);

        if (null != webView) {
            webView.clearHistory();
            webView.clearCache(true);
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.getSettings().setJavaScriptEnabled(false);
            webView.loadUrl("about:blank");
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            if (webView != null) {
                webView.destroy();
            }
            webView=null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The SDK sees every new intent before this method filters it.
        Sdk.getInstance().onNewIntent(intent);
        try {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                Uri uri = intent.getData();
                if (uri != null) {
                    //得到完整uri
                    if ("myjzsy://app.example".equals(intent.getData().toString())) {
                        return;
                    }
                    // Only https links whose host equals the gameUrl host get through. For
                    // example, an http link or a link to a different host is dropped.
                    if (!isGameUrl(uri)) {
                        return;
                    }
                    // gameUrl is set only by a login reply that has already loaded into webView,
                    // so passing isGameUrl means webView is non-null here.
                    webView.loadUrl(intent.getData().toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false while gameUrl is empty or has no parsable host. Otherwise it compares scheme
     * and host case-insensitively and ignores port, path and query.
     */
    private boolean isGameUrl(Uri uri) {
        if (gameUrl == null || gameUrl.isEmpty()) {
            return false;
        }
        String gameHost = Uri.parse(gameUrl).getHost();
        return gameHost != null
                && "https".equalsIgnoreCase(uri.getScheme())
                && gameHost.equalsIgnoreCase(uri.getHost());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Sdk.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //初始化webview
        initWebView();

        // 权限申请回调
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Both branches make the same init call, so the SDK starts whether the permissions
            // were granted or denied.
            Sdk.getInstance().init(this, appId, productKey);
        } else {
            Sdk.getInstance().init(this, appId, productKey);
        }
    }

    private void initWebView() {
        // On the consent path this can run twice in one launch, in the agree handler and again
        // after the permission result. Each call replaces the client and re-adds the bridge under
        // the same name.
        webView = findViewById(R.id.mWebview);
        webView.setVisibility(View.VISIBLE);

        webView.setBackgroundColor(Color.TRANSPARENT);
        //设置初始缩放比例
        webView.setInitialScale(25);

        // Page scripts call the bridge under the name "androidObject", for example
        // androidObject.channelPay(json).
        webView.addJavascriptInterface(new JsBridge(), "androidObject");

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                AppUtils.log(TAG, "onPageStarted URL==" + url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The splash is hidden after every finished page load; INVISIBLE keeps its layout
                // space, and the view still serves for postDelayed.
                bgLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Deferring to the default lets the WebView handle every navigation itself.
                return super.shouldOverrideUrlLoading(view, url);
            }


            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
                // Cancelling refuses the load, so a page with a certificate error is not shown.
                sslErrorHandler.cancel();
            }
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On API 21 and up, requests go through the cache interceptor. wrap turns a
                    // null interceptor result into null, which makes X5 fetch the resource
                    // normally.
                    return WebResourceResponseWrapper.wrap(WebViewCacheInterceptorInst.getInstance().interceptRequest(url));
                } else {
                    return super.shouldInterceptRequest(view, url);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The X5 request is wrapped as a system WebResourceRequest for the
                    // interceptor, and the system response is wrapped back into the X5 type.
                    return WebResourceResponseWrapper.wrap(WebViewCacheInterceptorInst.getInstance().interceptRequest(WebResourceRequestWrapper.wrap(request)));
                } else {
                    return super.shouldInterceptRequest(view, request);
                }
            }
        });
    }

    /**
     * Registers init, login, logout, switch-account, pay and exit listeners on the QuickSDK
     * singleton. It must run before the first Sdk init, which is why initSdk calls it first.
     */
    private void initQuickSdkNotifiers() {
        // 设置初始化回调
        QuickSDK.getInstance().setInitNotifier(new InitNotifier() {

            @Override
            public void onSuccess() {
                // This is the start of the login chain: init success leads to login, then the
                // login HTTP request, then the game page.
                User.getInstance().login(MainActivity.this);
            }

            @Override
            public void onFailed(String code, String msg) {
                // A failed init retries after a pause, and this repeats with no limit until it
                // succeeds.
                bgLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The retry is posted through bgLayout, so it runs on the UI thread after
                        // a 3000 ms delay.
                        Sdk.getInstance().init(MainActivity.this, appId, productKey);
                    }
                }, 3000);
            }
        });

        // 设置登录回调
        QuickSDK.getInstance().setLoginNotifier(new LoginNotifier() {

            @Override
            public void onSuccess(UserInfo userInfo) {
                System.out.println("登陆成功\n" +
                        "\rUserID:  " + userInfo.getUID() +
                        "\n\rUserName:  " + userInfo.getUserName()
                );
                // Sends the channel uid, username and token plus productKey so the server can
                // check the login and return the game address.
                RequestParams params = new RequestParams(loginUrl);
                params.addBodyParameter("uid", userInfo.getUID());
                params.addBodyParameter("username", userInfo.getUserName());
                params.addBodyParameter("token", userInfo.getToken());
                params.addBodyParameter("productKey", productKey);
                x.http().get(params, new Callback.CommonCallback<String>() {

                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject resultJson = new JSONObject(result);
                            // Any code other than 0 leaves the WebView as it is; a parse error
                            // brings back the retry dialog.
                            if (resultJson.getInt("code") == 0) {
                                MainActivity.this.gameUrl = "https:" + resultJson.getString("data");
                                webView.loadUrl(gameUrl);

                                // 预加载H5
                                WebViewCacheInterceptorInst.getInstance().loadUrl(gameUrl, webView.getSettings().getUserAgentString());

                                // Only the first login shows the announcement; the switch-account
                                // handler below leaves this step out.
                                announcement();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            showRetryDialog();
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        // A network or server error gives the player the retry dialog;
                        // cancellation and completion have empty handlers.
                        showRetryDialog();
                    }

                    @Override
                    public void onCancelled(CancelledException cex) {

                    }

                    @Override
                    public void onFinished() {

                    }
                });
            }

            @Override
            public void onCancel() {
                // A cancelled or failed channel login both fall back to the retry dialog rather
                // than closing the game.
                showRetryDialog();
            }

            @Override
            public void onFailed(String code, String msg) {
                showRetryDialog();
            }
        });

        // 设置注销回调
        QuickSDK.getInstance().setLogoutNotifier(new LogoutNotifier() {

            @Override
            public void onSuccess() {
                System.out.println("注销成功");
                // Opening login straight after logout is what turns JsBridge.switchAccount into a
                // fresh login.
                User.getInstance().login(MainActivity.this);
            }

            @Override
            public void onFailed(String code, String msg) {
                System.out.println("注销失败:" + code);
            }
        });

        // 设置切换账号回调
        QuickSDK.getInstance().setSwitchAccountNotifier(new SwitchAccountNotifier() {

            @Override
            public void onSuccess(UserInfo userInfo) {
                // A null user is ignored, so the current game page stays loaded.
                if (userInfo == null) {
                    return;
                }
                System.out.println("切换账号成功\n" +
                        "\rUserID:  " + userInfo.getUID() +
                        "\n\rUserName:  " + userInfo.getUserName()
                );
                // This request matches the login flow; a code-0 reply reloads gameUrl but shows no
                // announcement.
                RequestParams params = new RequestParams(loginUrl);
                params.addBodyParameter("uid", userInfo.getUID());
                params.addBodyParameter("username", userInfo.getUserName());
                params.addBodyParameter("token", userInfo.getToken());
                params.addBodyParameter("productKey", productKey);
                x.http().get(params, new Callback.CommonCallback<String>() {

                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject resultJson = new JSONObject(result);
                            if (resultJson.getInt("code") == 0) {
                                MainActivity.this.gameUrl = "https:" + resultJson.getString("data");
                                webView.loadUrl(gameUrl);

                                // 预加载H5
                                WebViewCacheInterceptorInst.getInstance().loadUrl(gameUrl, webView.getSettings().getUserAgentString());
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            showRetryDialog();
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        showRetryDialog();
                    }

                    @Override
                    public void onCancelled(CancelledException cex) {

                    }

                    @Override
                    public void onFinished() {

                    }
                });
            }

            @Override
            public void onFailed(String code, String msg) {
                System.out.println("切换账号失败:" + code);
            }

            @Override
            public void onCancel() {
                System.out.println("取消切换账号");
            }
        });

        // 设置支付回调
        QuickSDK.getInstance().setPayNotifier(new PayNotifier() {

            @Override
            public void onSuccess(String sdkOrderID, String cpOrderID, String extrasParams) {
                // Payment results are only printed; nothing here sends them back to the page.
                System.out.println("支付成功，sdkOrderID:" + sdkOrderID + ",cpOrderID:" + cpOrderID);
            }

            @Override
            public void onCancel(String cpOrderID) {
                System.out.println("支付取消，cpOrderID:" + cpOrderID);
            }

            @Override
            public void onFailed(String cpOrderID, String code, String msg) {
                System.out.println("支付失败:pay failed,cpOrderID:" + cpOrderID + ",message:" + code);
            }
        });

        // 设置退出回调
        QuickSDK.getInstance().setExitNotifier(new ExitNotifier() {

            @Override
            public void onSuccess() {
                // Reached after Sdk.exit from exitGame; finishing the activity then triggers
                // onDestroy teardown.
                MainActivity.this.finish();
            }

            @Override
            public void onFailed(String code, String msg) {
                System.out.println("退出失败：" + code);
            }
        });
    }

    //发起支付
    public void startPayment(String json) {
        // Each key is read with a strict getter, so one missing or wrongly typed key throws. The
        // catch then prints it, and no payment starts and nothing is reported back. Note the key
        // names "gameUserLevel", "gameBalance" and lowercase "goodsdesc", which differ from the
        // role keys subRole expects.
        try {
            JSONObject jsonObject = new JSONObject(json);

            AppUtils.log(TAG, "jsonObject===" + jsonObject.toString());

            GameRoleInfo roleInfo = new GameRoleInfo();
            roleInfo.setServerID(jsonObject.getString("serverID"));
            roleInfo.setServerName(jsonObject.getString("serverName"));
            roleInfo.setGameRoleName(jsonObject.getString("gameRoleName"));
            roleInfo.setGameRoleID(jsonObject.getString("gameRoleID"));
            roleInfo.setGameUserLevel(jsonObject.getString("gameUserLevel"));
            roleInfo.setVipLevel(jsonObject.getString("vipLevel"));
            roleInfo.setGameBalance(jsonObject.getString("gameBalance"));
            roleInfo.setPartyName(jsonObject.getString("partyName"));
            roleInfo.setRoleCreateTime(jsonObject.getString("roleCreateTime"));

            OrderInfo orderInfo = new OrderInfo();
            orderInfo.setCpOrderID(jsonObject.getString("cpOrderID"));
            orderInfo.setGoodsName(jsonObject.getString("goodsName"));
            orderInfo.setCount(jsonObject.getInt("count"));
            orderInfo.setAmount(jsonObject.getDouble("amount"));
            orderInfo.setGoodsID(jsonObject.getString("goodsID"));
            orderInfo.setGoodsDesc(jsonObject.getString("goodsdesc"));
            orderInfo.setExtrasParams(jsonObject.getString("extrasParams"));
            //调用支付接口
            Payment.getInstance().pay(this, orderInfo, roleInfo);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive flags are reapplied on every focus change, such as after a dialog closes,
        // so navigation and status bars are hidden again.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    //供js调用的接口
    public class JsBridge {

        //发起支付
        @JavascriptInterface
        public void channelPay(String json) {

            // The raw JSON from the page is printed before any parsing.
            System.out.println(TAG + "result:===" + json);

            // The raw JSON string goes unchanged to startPayment, which does all the parsing.
            startPayment(json);

        }

        //发送角色
        @JavascriptInterface
        public void subRole(String json) {
            try {
                // The role keys differ from startPayment's: level and balance come from
                // "gameRoleLevel" and "gameRoleBalance". Any missing key aborts the whole report,
                // so no partial role data reaches the SDK.
                JSONObject jsonObject = new JSONObject(json);

                GameRoleInfo gameRoleInfo = new GameRoleInfo();
                gameRoleInfo.setServerID(jsonObject.getString("serverID"));
                gameRoleInfo.setServerName(jsonObject.getString("serverName"));
                gameRoleInfo.setGameRoleName(jsonObject.getString("gameRoleName"));
                gameRoleInfo.setGameRoleID(jsonObject.getString("gameRoleID"));
                gameRoleInfo.setVipLevel(jsonObject.getString("vipLevel"));
                gameRoleInfo.setGameBalance(jsonObject.getString("gameRoleBalance"));
                gameRoleInfo.setGameUserLevel(jsonObject.getString("gameRoleLevel"));
                gameRoleInfo.setPartyName(jsonObject.getString("partyName"));
                gameRoleInfo.setRoleCreateTime(jsonObject.getString("roleCreateTime"));
                gameRoleInfo.setPartyId(jsonObject.getString("partyId"));
                gameRoleInfo.setGameRoleGender(jsonObject.getString("gameRoleGender"));
                gameRoleInfo.setGameRolePower(jsonObject.getString("gameRolePower"));
                gameRoleInfo.setPartyRoleId(jsonObject.getString("partyRoleId"));
                gameRoleInfo.setPartyRoleName(jsonObject.getString("partyRoleName"));
                gameRoleInfo.setProfessionId(jsonObject.getString("professionId"));
                gameRoleInfo.setProfession(jsonObject.getString("profession"));
                gameRoleInfo.setFriendlist(jsonObject.getString("friendlist"));

                // createRole is required; its value is passed through as the SDK's create flag for
                // this role report.
                Boolean createRole = jsonObject.getBoolean("createRole");
                User.getInstance().setGameRoleInfo(MainActivity.this, gameRoleInfo, createRole);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //切换账号
        @JavascriptInterface
        public void switchAccount() {
            // Only logs out; the LogoutNotifier success handler then opens login, and the new
            // user's reply reloads the game.
            User.getInstance().logout(MainActivity.this);
        }
    }
    //region WebViewWrap
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static class WebResourceRequestWrapper implements android.webkit.WebResourceRequest {
        /**
         * The X5 request that every WebResourceRequest method forwards to unchanged.
         */
        private com.tencent.smtt.export.external.interfaces.WebResourceRequest delegate;

        private WebResourceRequestWrapper(com.tencent.smtt.export.external.interfaces.WebResourceRequest webResourceRequest) {
            delegate = webResourceRequest;
        }

        /**
         * Called from shouldInterceptRequest so the cache interceptor can read X5 requests through
         * the system interface.
         */
        public static MainActivity.WebResourceRequestWrapper wrap(com.tencent.smtt.export.external.interfaces.WebResourceRequest webResourceRequest) {
            return new MainActivity.WebResourceRequestWrapper(webResourceRequest);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public Uri getUrl() {
            return delegate.getUrl();
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean isForMainFrame() {
            return delegate.isForMainFrame();
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean isRedirect() {
            return delegate.isRedirect();
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean hasGesture() {
            return delegate.hasGesture();
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public String getMethod() {
            return delegate.getMethod();
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public Map<String, String> getRequestHeaders() {
            return delegate.getRequestHeaders();
        }
    }

    // 将系统的WebResourceResponse包装成X5的WebResourceResponse
    public static class WebResourceResponseWrapper extends WebResourceResponse {

        /**
         * The system response from the cache interceptor; each getter below reads from it.
         */
        private android.webkit.WebResourceResponse delegate;

        private WebResourceResponseWrapper(android.webkit.WebResourceResponse webResourceResponse) {
            delegate = webResourceResponse;
        }

        /**
         * A null input gives null rather than an empty wrapper, so "not cached" still means a
         * normal network load to X5.
         */
        public static WebResourceResponseWrapper wrap(android.webkit.WebResourceResponse webResourceResponse) {
            if (webResourceResponse == null) {
                return null;
            }
            return new WebResourceResponseWrapper(webResourceResponse);
        }

        @Override
        public String getMimeType() {
            return delegate.getMimeType();
        }

        @Override
        public String getEncoding() {
            return delegate.getEncoding();
        }

        @Override
        public InputStream getData() {
            return delegate.getData();
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public Map<String, String> getResponseHeaders() {
            return delegate.getResponseHeaders();
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public int getStatusCode() {
            return delegate.getStatusCode();
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public String getReasonPhrase() {
            return delegate.getReasonPhrase();
        }
    }

    //endregion WebViewWrap

    //region BackKey
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here, even when the user then cancels the exit dialog,
        // so it never closes the activity directly. Other keys get the default handling.
        boolean isback = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //主动退出游戏
            exitGame();
            isback = true;
        } else {
            isback = super.onKeyDown(keyCode, event);
        }
        return isback;
    }

    private void exitGame() {
        // If the channel supplies its own exit prompt, Sdk.exit shows it and ExitNotifier success
        // finishes the activity. Otherwise a local dialog asks first, and confirming calls
        // Sdk.exit and then ends the process; cancel only dismisses.
        if (QuickSDK.getInstance().isShowExitDialog()) {
            // 使用SDK自带的退出提示框
            Sdk.getInstance().exit(this);
        } else {
            // 自定义退出框
            new android.app.AlertDialog.Builder(this).setTitle("退出").setMessage("是否退出游戏?")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Sdk.getInstance().exit(MainActivity.this);
                            System.exit(0);
                        }
                    }).setNegativeButton("取消", null).show();
        }
    }
    //endregion BackKey
}
