/*
 * Base for SSO delegates that ties the chosen delegate info to a session state machine, a task
 * runner, an SsoClient for the provider type and a cookie store. The constructor builds these from
 * the entry at currentIndex, starts the state machine in SignedOut and starts a PackageMonitor
 * whose listener clears the client, marks the state Invalidated and disposes the delegate. From
 * Invalidated or Disposed on, checkNotInvalid throws and login refuses. login swaps the DRm in
 * SessionManager and, when it changed, queues a task that switches the client and returns to
 * SignedOut; subclasses queue work through execute and record or drop sessions with storeSession
 * and clearSession.
 */
package sso;

import web.WebCookieManager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import auth.common.DefaultPermissions;
import auth.ui.AccountException;
import auth.ui.AccountType;
import auth.ui.AuthenticatorException2;

import app.util.NetworkMonitor;

import debug.DebugFlags;
import http.HttpConfig;
import state.AccountState;
import session.AccountSession;
import api.SsoClient;
import task.Task;
import task.TaskFuture;
import task.TaskRunner;
import core.SessionManager;

import java.util.List;
import java.util.Map;

public abstract class AbstractSsoDelegate implements SsoDelegate {

    private static final boolean assertionsOff = true;

    private final Context appContext;
    private final Handler mainHandler;
    private final SsoClient apiClient;
    private final AccountSession stateMachine;
    private final TaskRunner asyncRunner;
    private final SsoDelegateInfo info;

    private final String accountName;

    /**
     * Token of the session recorded by storeSession; reset to null when the DRm switches or the
     * session is cleared.
     */
    private String currentToken = null;

    private final WebCookieManager accountStore;

    private final PackageMonitor packageMonitor;

    public AbstractSsoDelegate(Context context, List<SsoDelegateInfo> acountInfoList, int currentIndex, SsoCallbackWrapper callback) {
        // 呼び出し元にてassertすべき
        if (!assertionsOff && (null == context)) {
            throw new AssertionError();
        }

        appContext = context.getApplicationContext();
        // Only the entry at currentIndex is used here; the full list goes to PackageMonitor so it
        // can watch the entries before it.
        info = acountInfoList.get(currentIndex);

        mainHandler = new Handler(appContext.getMainLooper());

        final AccountType ssoProvider = info.getProviderType();
        apiClient = new SsoClient(context, ssoProvider);

        // Relies on appContext already being set, since getContext returns it; this default
        // account name is the fallback used by getTokenFromBundle.
        accountName = DefaultPermissions.getDefaultAccount(getContext()).getName();

        stateMachine = new AccountSession(AccountState.SignedOut, callback);
        // The runner is built over the same state machine, so tasks submitted through execute see
        // and change the delegate's state.
        asyncRunner = new TaskRunner(stateMachine);

        accountStore = new WebCookieManager(context);

        NetworkMonitor.registerNetworkCallback(context);

        // デリゲートの利用可否を監視するリスナー。
        final PackageMonitor.PackageMonitorListener listener = new PackageMonitor.PackageMonitorListener() {

            @Override
            public void onInvalidate() {
                // Runs when PackageMonitor decides the delegate must go: the stored client session
                // is cleared, the state becomes Invalidated, and dispose then moves it on to
                // Disposed, stops monitoring and pauses the task runner.
                getClient().clear();
                getStateMachine().setState(AccountState.Invalidated, null);
                dispose();
            }

            @Override
            public boolean isValid() {
                return !isInvalid();
            }
        };

        // Built and started last, after every field the listener reaches is assigned, since a
        // package broadcast may reach the listener as soon as receivers are registered.
        packageMonitor = new PackageMonitor(context, acountInfoList, currentIndex, listener);

        // デリゲートの使用状況の監視を開始
        packageMonitor.startMonitoring();
    }

    public boolean isDeviceSupported() {
        return DebugFlags.isDeviceSupported();
    }

    public boolean isFeatureAvailable() {
        return DebugFlags.isFeatureAvailable();
    }

    protected static Map<String, String> getHeaders() {
        return HttpConfig.getInstance().getHeaders();
    }

    private boolean isInvalid() {
        switch (stateMachine.getState()) {
        case Invalidated:
        case Disposed:
            return true;
        }

        return false;
    }

    protected void checkNotInvalid() throws AccountException {
        if (isInvalid()) {
            throw new AccountException();
        }
    }

    @Override
    public Integer getAccountId() throws AuthenticatorException2 {
        return null;
    }

    @Override
    public void dispose() {

        final AccountState state = getState();
        AccountState disposing = AccountState.Disposed;

        // Guarded so repeated calls, including the one from the invalidation listener, stop
        // monitoring and pause the runner only once; an Invalidated delegate still passes this
        // check and ends Disposed.
        if (!disposing.equals(state)) {
            stateMachine.setState(disposing, null);
            packageMonitor.stopMonitoring();
            setTaskPaused(true);
        }
    }

    protected String getCurrentToken() {
        return currentToken;
    }

    protected DependentActivityMap getActivityMap() {
        return info.getActivityMap();
    }

    protected Context getContext() {
        return appContext;
    }

    protected AccountState getState() {
        return stateMachine.getState();
    }

    protected SsoDelegateInfo getDelegateInfo() {
        return info;
    }

    protected AccountSession getStateMachine() {
        return stateMachine;
    }

    protected SsoClient getClient() {
        return apiClient;
    }

    protected WebCookieManager getAccountStore() {
        return accountStore;
    }

    @Override
    public boolean login(String destination) {
        try {
            checkNotInvalid();
        }
        catch (AccountException ex) {
            return false;
        }

        if (TextUtils.isEmpty(destination)) {
            return false;
        }

        // DRmを取得
        final SessionManager sessionManager = SessionManager.getInstance();
        final String oldToken = sessionManager.getDrm();

        // DRmを設定
        if (!sessionManager.setDrm(destination)) {
            return false;
        }

        // 新しいDRm
        final String newToken = sessionManager.getDrm();

        // When setDrm leaves the DRm unchanged nothing is queued and login still returns true;
        // otherwise the switch runs later on the task runner and login does not wait for it.
        if (!oldToken.equals(newToken)) {
            // DRmが変わった場合はセッションを切り替え、サインアウト状態に戻す

            execute(new Task<Void>() {

                @Override
                protected void checkState(AccountSession stateMachine) {

                    // Throws for Disposed and Invalidated, so the switch is refused in those
                    // states.
                    final AccountState state = stateMachine.getState();

                    switch (state) {
                        case Disposed:
                        case Invalidated:
                            throw new IllegalStateException(state.name());
                    }
                }

                @Override
                protected Void onSuccess(AccountSession stateMachine, Void result) {
                    stateMachine.setState(AccountState.SignedOut, null);
                    return result;
                }

                @Override
                protected Void onFailure(AccountSession stateMachine, Exception error) throws Exception {
                    // The state returns to SignedOut whether the switch succeeds or fails; the
                    // error is rethrown only after that.
                    stateMachine.setState(AccountState.SignedOut, null);
                    throw error;
                }

                @Override
                protected Void perform(AccountSession stateMachine) {
                    // The old currentToken belonged to the previous DRm, so it is dropped once the
                    // client has switched.
                    getClient().switchDrm(newToken);

                    // 現在のトークンを初期化
                    setCurrentToken(null);
                    return null;
                }
            });
        }

        return true;
    }

    @Override
    public String getAccountName() {
        // Reads the live DRm from SessionManager, not the accountName field set in the
        // constructor.
        return SessionManager.getInstance().getDrm();
    }

    @Override
    public String getSessionToken() {
        // With a null bundle this returns the default account name captured in the constructor.
        return getTokenFromBundle(null);
    }

    protected Handler resolveHandler(Handler replyHandler) {
        return (null != replyHandler) ? replyHandler : mainHandler;
    }

    protected String getTokenFromBundle(Bundle data) {

        if (null != data) {
            // Bundle.getString with a default also falls back to accountName when "DRm" is missing
            // or maps to null.
            return data.getString("DRm", accountName);
        }

        return accountName;
    }

    protected <V> TaskFuture<V> execute(Task<V> request) {
        return asyncRunner.submit(request);
    }

    protected void storeSession(String sessionToken, String userId, String userToken, String password, String apiToken, String cookieToken) {
        setCurrentToken(sessionToken);
        // SsoClient.saveSession takes userId first and sessionToken second, unlike this method's
        // parameter order.
        getClient().saveSession(userId, sessionToken, userToken, password, apiToken, cookieToken);
    }

    protected void clearSession(AccountSession stateMachine) {
        setCurrentToken(null);
        getClient().clear();
        // Cookies are refreshed for the current DRm, since getAccountName reads it from
        // SessionManager; SignedOut is set only after token, client session and cookies are
        // handled.
        getAccountStore().refreshSessionCookies(getAccountName());
        stateMachine.setState(AccountState.SignedOut, null);
    }

    protected void setTaskPaused(boolean pause) {
        asyncRunner.setPaused(pause);
    }

    protected void setCurrentToken(String token) {
        this.currentToken = token;
    }

    @Override
    public boolean setLoggingEnabled(boolean debugBuild, boolean sdkDebugBuild) {
        // The two flags arrive in the interface's enabled and logPrivateInfo positions, in that
        // order; the result is always true.
        DebugFlags.setDebugBuild(debugBuild);
        DebugFlags.setSdkDebugBuild(sdkDebugBuild);
        return true;
    }

}
