/*
 * Hosts the React Native screen and wires native startup around it. Before the superclass runs,
 * onCreate attaches a one-shot React telemetry listener, starts background telemetry, records
 * launch extras and startup times, and restarts the native boot prefetch. It then switches to
 * edge-to-edge drawing and installs a window-insets listener, which is reinstalled on every
 * configuration change. Back presses go first to callbacks registered through the CookieObserver
 * methods and held in a CallbackQueue. A configuration change that ConfigHandler flags restarts
 * the activity with a cleared React host.
 */
package shell;

import app.device.DeviceInfo;
import app.device.ScreenLayoutTracker;
import app.cookie.CookieObserver;
import app.perf.AppStartTracker;
import app.perf.ReactMarkerPerfWatcher;
import app.resid.StringIds;
import app.sso.SessionManager;
import app.telemetry.TelemetryClient;
import app.util.AppExecutors;
import app.device.AppInfo;
import app.util.ConfigHandler;

import androidx.activity.EdgeToEdge;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceEventListener;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import com.ralverio.branch.PSMBranchModule;
import com.ralverio.psmobilerncontrollerfocus.ControllerInterceptorActivity;
import com.ralverio.systeminfo.ProcessInfoModule;
import com.draratro.sie.metropolis.MainApplication;
import com.draratro.sie.metropolis.deeplink.InComingDeepLinkModule;
import com.draratro.sie.tesseract.prejsboot.PsAppNativeBootProcessor;

public class ShellActivity extends ControllerInterceptorActivity implements CookieObserver {
    private CallbackQueue callbackQueue;
    private ConfigHandler configHandler;
    private View navSpacer;

    @Override
    protected String getMainComponentName() {
        return "metropolis";
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Called ahead of super.onCreate, so the listener is already attached by the time the
        // superclass runs.
        registerReactTelemetry();
        initTelemetry();
        handleLaunchIntent();
        reportStartupTimes();
        // The older app's pre-boot prefetch (top JSON, background sign-in, Vsh login), started
        // before React as its MainActivity did. A boot failure is rethrown unchecked, which stops
        // the launch and does not continue half-initialised.
        try {
            PsAppNativeBootProcessor.getInstance().reset();
            PsAppNativeBootProcessor.getInstance().start(getApplicationContext());
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        // Created before super.onCreate so registerCallback, onBackPressed and
        // onConfigurationChanged find these fields set.
        this.callbackQueue = new CallbackQueue();
        this.configHandler = new ConfigHandler(this);
        // The saved instance state is not passed on.
        super.onCreate(null);
        EdgeToEdge.enable(this);
        View content = findViewById(android.R.id.content);
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, StringIds.appBarTitle));
        // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE. This first call may add the
        // navigation spacer and installs the insets listener.
        updateWindowInsets(getResources().getConfiguration().orientation == 2);
        content.setSystemUiVisibility(1280);
        ScreenLayoutTracker.getInstance().observeView(content, getApplicationContext());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the current intent's data URI; onNewIntent keeps getIntent pointing at the newest
        // intent.
        PSMBranchModule.initSession(getIntent().getData(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls, including in onStart and
        // restartActivity, see this one.
        setIntent(intent);
        PSMBranchModule.onNewIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        MainApplication.setAppPausedStatus();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A restart does not return early: the insets update and broadcast below still run on the
        // finishing instance.
        if (this.configHandler.requiresRestart(newConfig)) {
            restartActivity();
        }
        Intent intent = new Intent("onConfigurationChanged");
        intent.putExtra("newConfig", newConfig);
        updateWindowInsets(newConfig.orientation == 2);
        sendBroadcast(intent);
    }

    @Override
    public void onBackPressed() {
        // The front registered callback consumes the back press; default back handling runs only
        // when the queue is empty.
        if (this.callbackQueue.runNext()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void registerCallback(CookieObserver.Callback2 callback) {
        this.callbackQueue.push(callback);
    }

    @Override
    public void unregisterCallback(CookieObserver.Callback2 callback) {
        this.callbackQueue.remove(callback);
    }

    private void handleLaunchIntent() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Nothing is recorded when the launch intent has no extras, and the config value is null
        // when that key is absent.
        if (extras != null) {
            ProcessInfoModule.setConfigExtra(extras.getString("config"));
            InComingDeepLinkModule.setParam(intent);
        }
    }

    private void reportStartupTimes() {
        // Wall-clock milliseconds go to AppStartTracker, while ReactMarkerPerfWatcher gets
        // SystemClock.elapsedRealtime, which is milliseconds since boot.
        long time = System.currentTimeMillis();
        AppStartTracker.getInstance().recordAppStart(time);
        long nano = SystemClock.elapsedRealtime();
        ReactMarkerPerfWatcher.INSTANCE.updateOverhead(nano);
    }

    private void addNavigationSpacer() {
        View view = new View(this);
        this.navSpacer = view;
        view.setBackgroundColor(ContextCompat.getColor(this, StringIds.appBarTitle));
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        // Full width and zero height, and it starts hidden; updateSpacerHeight sizes and shows it
        // once insets arrive.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1, 0);
        content.addView(this.navSpacer, params);
        this.navSpacer.setVisibility(8);
    }

    public void updateWindowInsets(final boolean isLandscape) {
        // The spacer is created at most once, and only in portrait on API 35 or later when
        // hasNavigationBar is false.
        if (!isLandscape && isAndroid15OrLater() && !hasNavigationBar() && this.navSpacer == null) {
            addNavigationSpacer();
        }
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        // The listener goes on the content's first child, or on the content view itself while it
        // has none. Setting it again replaces the earlier listener, so the captured orientation
        // stays current.
        View root = content.getChildCount() > 0 ? content.getChildAt(0) : content;
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsetsCompat) -> applyWindowInsets(isLandscape, view, windowInsetsCompat));
    }

    private WindowInsetsCompat applyWindowInsets(boolean isLandscape, View view, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        mlp.leftMargin = systemBars.left;
        // The top is never inset, while the side margins follow the system bars.
        mlp.topMargin = 0;
        mlp.rightMargin = systemBars.right;
        // The bottom margin is dropped only in landscape with no side insets when hasNavigationBar
        // is false. Example: landscape with left 0, right 0 and bottom 48 on such a device gives
        // 0; any other case gives 48.
        mlp.bottomMargin = (isBottomInsetOnly(isLandscape, systemBars) && !hasNavigationBar()) ? 0 : systemBars.bottom;
        view.setLayoutParams(mlp);
        // There are three cases. Portrait on API 35+ without hasNavigationBar sizes the spacer.
        // Landscape with no side insets makes the navigation bar colour 0 and turns off contrast
        // enforcement on API 35+. Anything else repaints the bar with the app colour.
        if (!isLandscape && isAndroid15OrLater() && !hasNavigationBar()) {
            updateSpacerHeight(isLandscape, systemBars);
        } else if (isBottomInsetOnly(isLandscape, systemBars)) {
            if (isAndroid15OrLater()) {
                getWindow().setNavigationBarContrastEnforced(false);
            }
            getWindow().setNavigationBarColor(0);
        } else {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, StringIds.appBarTitle));
        }
        // Consuming the insets stops them being dispatched further down the view tree.
        return WindowInsetsCompat.CONSUMED;
    }

    private void updateSpacerHeight(boolean isLandscape, Insets systemBars) {
        View view = this.navSpacer;
        if (view != null) {
            // Example: a bottom inset of 48 with a 2400-high decor view gives a 48-high spacer
            // translated to y 2352, along the bottom edge. A bottom inset of 0 hides it.
            if (!isLandscape && systemBars.bottom > 0) {
                view.setVisibility(0);
                ViewGroup.LayoutParams lp = this.navSpacer.getLayoutParams();
                lp.height = systemBars.bottom;
                this.navSpacer.setLayoutParams(lp);
                this.navSpacer.setTranslationY(getWindow().getDecorView().getHeight() - systemBars.bottom);
                return;
            }
            view.setVisibility(8);
        }
    }

    /**
     * True only in landscape with left plus right equal to 0; portrait always gives false.
     */
    public boolean isBottomInsetOnly(boolean isLandscape, Insets systemBars) {
        boolean hasLrInset = isLandscape && systemBars.left + systemBars.right > 0;
        return isLandscape && !hasLrInset;
    }

    public boolean isAndroid15OrLater() {
        return Build.VERSION.SDK_INT >= 35;
    }

    /**
     * True only when DeviceInfo reports a tablet, and the inset logic treats that result as the
     * device having a navigation bar.
     */
    public boolean hasNavigationBar() {
        return new DeviceInfo(this).isTablet();
    }

    private void initTelemetry() {
        final ShellActivity shellActivity = this;
        // Runs on a background executor, so telemetry may not be initialised when onCreate
        // returns.
        AppExecutors.getInstance().background().execute(new Runnable() {
            @Override
            public void run() {
                TelemetryClient telemetryClient = TelemetryClient.getInstance();
                telemetryClient.initialize(shellActivity, SessionManager.getSession(), new AppInfo(shellActivity));
            }
        });
    }

    /**
     * Called from onConfigurationChanged when ConfigHandler reports that the new configuration
     * needs a restart.
     */
    private void restartActivity() {
        // Finishes first, then clears the React host and relaunches with the same intent.
        PsAppNativeBootProcessor.getInstance().reset();
        finish();
        ((MainApplication) getApplication()).getReactNativeHost().clear();
        startActivity(getIntent());
    }

    private void registerReactTelemetry() {
        ReactApplication application = (ReactApplication) getApplication();
        final ReactInstanceManager reactInstanceManager = application.getReactNativeHost().getReactInstanceManager();
        reactInstanceManager.addReactInstanceEventListener(new ReactInstanceEventListener() {
            @Override
            public void onReactContextInitialized(ReactContext context) {
                // Removes itself on the first initialisation, so telemetry is sent once per
                // registration; a send failure is only logged.
                reactInstanceManager.removeReactInstanceEventListener(this);
                try {
                    TelemetryClient telemetryClient = TelemetryClient.getInstance();
                    telemetryClient.sendTelemetry(context);
                } catch (Exception error) {
                    Log.w(ShellActivity.class.getSimpleName(), "sendTelemetry failed to send", error);
                }
            }
        });
    }
}
