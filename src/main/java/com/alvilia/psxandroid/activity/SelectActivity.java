/*
 * Entry screen that turns an incoming intent's url extra into a launch of the main or web view
 * screen. onCreate and onNewIntent handle the intent only while AppState reports the app as not
 * ready, and set handled when they do. onResume consumes that flag once and finishes the screen on
 * any resume where nothing was just handled. handleIntent picks a target from the url's
 * scheme-specific part and calls one launch method. That method fills a Bundle with keys such as
 * isLaunch, webView and from, then starts the resolved activity with REORDER_TO_FRONT.
 */
package com.alvilia.psxandroid.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.alvilia.psxandroid.BaseActivity;
import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.util.ActivityResolver;
import com.alvilia.psxandroid.util.AppState;
import com.alvilia.psxandroid.util.AppUtils;
import com.alvilia.psxandroid.util.Logger;

/**
 * アプリ入口Activityクラス.<br>
 * アプリの起動を分岐させる.<br>
 */
public class SelectActivity extends BaseActivity {

    /** TAG. */
    private static final String TAG = SelectActivity.class.getSimpleName();

    // intentの処理を行ったかどうか
    private boolean handled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.verbose(TAG, "onCreate");

        // set window
        this.initActivity();
        // When the app is already ready the intent is ignored, handled stays false and onResume
        // closes this screen straight away.
        if (!AppState.isAppReady()) {
            // intent
            handleIntent(getIntent());
            handled = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.verbose(TAG, "onDestroy");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.verbose(TAG, "onNewIntent");
        if (!AppState.isAppReady()) {
            // intent
            handleIntent(intent);
            handled = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // set window
        AppUtils.updateWindowState(this);
        // The first resume after handling an intent keeps the screen open; any other resume
        // finishes it.
        if (handled) {
            handled = false;
            return;
        }
        finish();
    }

    /**
     * インテント受け取り処理.<br>
     */
    void handleIntent(Intent intent) {
        // bundle stays null only when the intent or its extras are missing, and then url is null
        // too. Uri.parse then fails into the catch below, so every branch that runs has a non-null
        // bundle.
        Bundle bundle = null;
        String url = null;
        String from = null;
        String mode = null;
        if (intent != null) {
            bundle = intent.getExtras();
            if (bundle != null) {
                url = bundle.getString("url");
                from = bundle.getString("from", "");
                mode = bundle.getString("mode", "");
            }
        }
        Logger.verbose(TAG, "start:" + url);
        try {
            Uri uri = Uri.parse(url);
            String type = uri.getSchemeSpecificPart();
            String query = uri.getQuery();
            // クエリーを除く
            if (query != null && !query.isEmpty()) {
                type = type.replace(query, "");
            }
            // 起動処理
            if (type.contains("launchSecondScreen")) {      // セカンド画面を開く処理
                launchSecondScreen(true, from);
            }
            else if (type.contains("launchMainViewFromOtherApp")) { // メイン画面を特定(Home)
                // Matching uses contains, so every longer launchMainView name must be tested
                // before plain launchMainView; otherwise they would all reach launchWebView.
                if (bundle != null) {
                    launchMainView("home", bundle);
                }
            }
            else if (type.contains("launchMainViewForUserProfile")) {
                if (bundle != null) {
                    launchMainView("userProfile", bundle);
                }
            }
            else if (type.contains("launchMainViewForMyProfile")) {
                if (bundle != null) {
                    launchMainView("myProfile", bundle);
                }
            }
            else if (type.contains("launchMainViewFromPushNotification")) { // メイン画面を特定(お知らせ)
                if (bundle != null) {
                    launchMainView("notification", bundle);
                }
            }
            else if (type.contains("launchMainView")) {
                // クエリーにhash= が含まれている場合の処理
                String hashstr = uri.getQueryParameter("hash");
                // With query hash=top&a=1 the steps give #top, then #top?hash=top&a=1, and
                // removing hash=top& leaves #top?a=1. An empty hash as in hash=&a=1 ends as ?a=1.
                // The three replaces cover hash placed first, in the middle or last.
                if (hashstr != null) {
                    // クエリーhashの内容
                    if (!hashstr.equals(""))
                        hashstr = "#" + hashstr;
                    hashstr += "?" + uri.getQuery();
                    // クエリーからhash=の内容を削除
                    hashstr = hashstr.replace("hash=" + uri.getQueryParameter("hash") + "&", "");
                    hashstr = hashstr.replace("&hash=" + uri.getQueryParameter("hash"), "");
                    hashstr = hashstr.replace("?hash=" + uri.getQueryParameter("hash"), "");
                }
                else hashstr = uri.getQuery() != null ? "?" + uri.getQuery() : "";

                // Passes the fragment-and-query string as url with isLaunch true; showMainView
                // below passes an empty one with false.
                launchWebView(true, hashstr, from, mode);
            }
            else if (type.contains("showMainView")) {
                launchWebView(false, "", from, mode);
            }
            else if (type.contains("launchSubView")) {
                // url=以降をURLとして渡す
                if (url != null) {
                    // Keeps everything after the first url= in the raw string, so a nested URL
                    // keeps its own query. id is parsed from the same string, and a missing or
                    // non-numeric id fails into the catch.
                    String params = url.substring(url.indexOf("url=") + "url=".length());
                    launchSubWebView(true, Integer.parseInt(Uri.parse(url).getQueryParameter("id")), params, from);
                }
            }
            else if (type.contains("showSubView")) {
                launchSubWebView(false, Integer.parseInt(uri.getQueryParameter("id")), "", from);
            }
            else if (type.contains("launchInAppView")) {    // アプリ内で表示する処理
                // url=以降をURLとして渡す

                if (url != null) {
                    String params = url.substring(url.indexOf("url=") + "url=".length());
                    // The url extra is replaced by the extracted target, and all other incoming
                    // extras go on to launchInAppView.
                    bundle.remove("url");
                    bundle.putString("url", params);
                    launchInAppView(true, bundle, from);
                }

            }
            else if (type.contains("launchVariousView")) {  // メイン画面に任意のパラメータを渡して開く処理
                // Forwards every incoming extra, adding only isLaunch and webView.
                launchVariousView(bundle);
            }
        } catch (Exception e) {
            // A failure is only logged; handled is still set by the caller, so the screen stays
            // open until its next resume.
            Logger.error(TAG, e.getClass()+":"+e.getMessage());
        }
    }

    /**
     * Webviewの表示制御.<br>
     */
    private void launchWebView(boolean isLaunch, String url, String from, String mode) {
        // A refresh request (isLaunch false) becomes a launch when WebviewActivity is not running.
        boolean launch = isLaunch;
        // 対象画面が起動していない場合は起動扱いにする
        if (!launch && !AppState.isActivityRunning("WebviewActivity")) {
            Logger.error(TAG, "WebviewActivity is not running");
            launch = true;
        }
        // launch WebView
        Intent intent = new Intent(this, ActivityResolver.resolveWebViewActivity(this));
        Bundle bundle = new Bundle();
        bundle.putBoolean("isLaunch", launch);
        bundle.putString("launchType", "normal");
        bundle.putString("url", url);
        bundle.putString("webView", "main");
        bundle.putString("from", from);
        bundle.putString("mode", mode);
        intent.putExtras(bundle);

        // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one. The
        // transition is then picked by whether isSsoLaunch accepts the bundle.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        this.startActivity(intent);

        if (AppUtils.isSsoLaunch(bundle)) {
            overridePendingTransition(R.anim.slide_in_sso_to_main, R.anim.slide_out_sso_to_main);
            Logger.debug(TAG, "ANI: slide_in_sso_to_main, slide_out_sso_to_main");
        }
        else {
            overridePendingTransition(R.anim.slide_in_sub_to_back, R.anim.slide_out_sub_to_back);
            Logger.debug(TAG, "ANI: slide_in_sub_to_back, slide_out_sub_to_back");
        }
    }

    /**
     * Webviewの表示制御.<br>
     * <ul>
     * <li>起動種別指定</li>
     * </ul>
     */
    private void launchMainView(String type, Bundle bundle) {
        // launch WebView
        Intent intent = new Intent(this, ActivityResolver.resolveMainActivity(this));
        // Writes into the caller's bundle, so all incoming extras, including url and from, travel
        // along with launchType.
        bundle.putBoolean("isLaunch", true);
        bundle.putString("launchType", type);
        bundle.putString("webView", "main");
        intent.putExtras(bundle);

        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(intent);

        // Closes this entry screen right after the start, unlike the web view launches above.
        finish();
    }

    /**
     * Webviewの表示制御.<br>
     * <ul>
     * <li>パラメータ付き</li>
     * </ul>
     */
    private void launchVariousView(Bundle bundle) {
        // launch WebView
        Intent intent = new Intent(this, ActivityResolver.resolveMainActivity(this));
        bundle.putBoolean("isLaunch", true);
        bundle.putString("webView", "main");
        intent.putExtras(bundle);

        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(intent);

        finish();
    }

    /**
     * Subwebviewの表示制御.<br>
     *
     * @param isLaunch 再読み込みの有無
     * @param id 指定ID
     * @param url URL名
     * @param from 起動元
     */
    private void launchSubWebView(boolean isLaunch, int id, String url, String from) {
        // The running check uses a name numbered from 1, so id 0 is looked up as
        // SubWebviewActivity1.
        boolean launch = isLaunch;
        String subActivityName = "SubWebviewActivity";
        // 対象画面が起動していない場合は起動扱いにする
        if (!launch && !AppState.isActivityRunning(subActivityName+(id+1))) {
            Logger.error(TAG, subActivityName + (id+1) + " is not running");
            launch = true;
        }
        // launch WebView
        Intent intent = new Intent(this, ActivityResolver.resolveWebViewActivity(this));
        Bundle bundle = new Bundle();
        bundle.putBoolean("isLaunch", launch);
        bundle.putInt("id", id);
        bundle.putString("url", url);
        bundle.putString("webView", "sub");
        bundle.putString("from", from);
        intent.putExtras(bundle);

        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        this.startActivity(intent);

        overridePendingTransition(R.anim.slide_in_main_to_back, R.anim.slide_out_main_to_back);
        Logger.debug(TAG, "ANI: slide_in_main_to_back, slide_out_main_to_back");
    }

    /**
     * アプリ内画面の表示処理
     * @param bundle バンドルオブジェクト
     */
    private void launchInAppView(boolean isLaunch, Bundle bundle, String from) {
        // launch WebView
        Intent intent = new Intent(this, ActivityResolver.resolveWebViewActivity(this));
        // bundle is the one handleIntent already rewrote, so its url is the extracted target.
        bundle.putBoolean("isLaunch", isLaunch);
        bundle.putString("webView", "inapp");
        bundle.putString("from", from);
        intent.putExtras(bundle);

        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        this.startActivity(intent);

        if (AppUtils.isSsoLaunch(bundle)) {
            overridePendingTransition(R.anim.slide_in_main_to_back_podracer, R.anim.slide_out_main_to_back_podracer);
            Logger.debug(TAG, "ANI: slide_in_main_to_back_podracer, slide_out_main_to_back_podracer");
        }
        else {
            overridePendingTransition(R.anim.slide_in_main_to_back, R.anim.slide_out_main_to_back);
            Logger.debug(TAG, "ANI: slide_in_main_to_back, slide_out_main_to_back");
        }
    }

    /**
     * セカンド画面の表示制御.<br>
     */
    private void launchSecondScreen(boolean isLaunch, String from) {
        // launch WebView
        Intent intent = new Intent(this, ActivityResolver.resolveWebViewActivity(this));
        // Always sets isLaunch from the caller, true from handleIntent, and does not check whether
        // a second screen is already running.
        Bundle bundle = new Bundle();
        bundle.putBoolean("isLaunch", isLaunch);
        bundle.putString("webView", "secondScreen");
        bundle.putString("from", from);
        intent.putExtras(bundle);

        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        this.startActivity(intent);

        overridePendingTransition(R.anim.slide_in_main_to_back, R.anim.slide_out_main_to_back);
        Logger.debug(TAG, "ANI: slide_in_main_to_back, slide_out_main_to_back");
    }

}
