/*
 * Watches package broadcasts for the SSO delegate in use and for each delegate listed before it,
 * and tells a listener when the delegate in use should be dropped. A package event for the current
 * delegate re-checks it at once, and a negative or failing check invalidates it. An event for an
 * earlier, higher-priority delegate, other than removal, starts checks on the main thread every
 * 200 ms: if that delegate becomes available the current one is invalidated, a
 * NotActiveAuthenticator error schedules another try up to 10 in total, and any other result keeps
 * the current delegate. Each check first asks listener.isValid, so nothing happens after
 * invalidation.
 */
package sso;

import app.util.Logger;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import auth.ui.AuthenticatorException2;
import auth.ui.InsufficientCapabilityException;

import java.util.ArrayList;
import java.util.List;

public final class PackageMonitor {
    private static final String logTag = "f";

    /**
     * Shared by all instances; the "package" data scheme is needed because these broadcasts carry
     * package: URIs, and a filter without a scheme does not match intents that have data.
     */
    private final static IntentFilter packageFilter = new IntentFilter();
    static {
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packageFilter.addDataScheme("package");
    }

    private final Context context;
    private final List<PackageReceiver> receivers = new ArrayList<PackageReceiver>();
    private final List<SsoDelegateInfo> delegates;
    private final PackageMonitorListener listener;
    private final int currentIndex;
    private final Handler handler;

    public PackageMonitor(Context context, List<SsoDelegateInfo> acountInfoList, int currentIndex, PackageMonitorListener listener) {
        this.context = context;
        // Copied so indices into the list stay fixed even if the caller's list changes later.
        this.delegates = new ArrayList<SsoDelegateInfo>(acountInfoList);
        this.currentIndex = currentIndex;
        this.listener = listener;
        // Retries are always posted to the main thread's looper.
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * 使用中のデリゲートが利用できなくなっていれば無効化する。
     * @param delegate 確認対象のdelegate
     */
    private void checkDelegateAvailability(final SsoDelegateInfo delegate) {
        Logger.errorWithFormat(logTag, "delegateIdentifier=%s", delegate.getTypeName());

        // Skips the check once the owning delegate reports itself invalid, so onInvalidate is not
        // repeated.
        if (!isListenerValid()) {
            Logger.errorWithFormat(logTag, "The delegate instance is already invalidated. (%s)", delegate.getTypeName());
            return;
        }

        try {
            if (!delegate.isAvailable(context)) {
                invalidateDelegate();
            }
        }
        catch (AuthenticatorException2 e) {

            // Unlike retryCheck, an exception while checking the current delegate counts as
            // unavailable.
            invalidateDelegate();
        }
        catch (InsufficientCapabilityException e) {

            invalidateDelegate();
        }
    }

    private SsoDelegateInfo getCurrentDelegate() {
        return delegates.get(currentIndex);
    }

    /**
     * 指定の間隔で、指定の回数アプリケーション再確認を行う。
     */
    private void scheduleRetry(final SsoDelegateInfo delegate, final long lastRetry, final int delay, final int count) {

        Logger.errorWithFormat(logTag, "delegateIdentifier=%s", delegate.getTypeName());

        // count is the number of checks already done; starting at 0 and rising by one per retry,
        // at most 10 checks run, 200 ms apart, about 2 seconds in all.
        if (count >= 10) {
            final long elapsed = System.currentTimeMillis() - lastRetry;
            Logger.infoWithFormat(logTag, "Timed out. elapsed=%d, delay=%d, count=%d", elapsed, delay, count);
            return;
        }

        final PackageMonitor monitor = this;

        Runnable retry = new Runnable() {
            @Override
            public void run() {
                monitor.runRetry(delegate, lastRetry, delay, count);
            }
        };

        // The delay is in milliseconds; the check runs later on the main looper through runRetry.
        handler.postDelayed(retry, delay);
    }

    /**
     * アプリケーションの再確認を行う。
     * @param recheckRemainings これまでの再確認の回数
     */
    private void retryCheck(SsoDelegateInfo delegate, long lastRetry, int delay, int recheckRemainings) {
        // 開始時点からの経過時間を確認
        long elapsed = System.currentTimeMillis() - lastRetry;
        Logger.errorWithFormat(logTag, "elapsed=%d, delay=%d, count=%d", elapsed, delay, recheckRemainings);

        if (!isListenerValid()) {
            Logger.errorWithFormat(logTag, "The delegate instance is already invalidated. (curr=%s, target=%s)", getCurrentDelegate().getTypeName(), delegate.getTypeName());
            return;
        }

        try {
            if (delegate.isAvailable(context)) {
                // より優先度の高いデリゲートが利用可能になったため、インスタンスを無効化
                invalidateDelegate();
            }
            else {
                Logger.errorWithFormat(logTag, "Keep current delegate. Higher priority SSO type is not available. (curr=%s, target=%s)", getCurrentDelegate().getTypeName(), delegate.getTypeName());
            }
        }
        catch (AuthenticatorException2 e) {

            // Only NotActiveAuthenticator leads to another try; the count passed on is one higher,
            // and lastRetry stays the time of the first event so elapsed measures the whole wait.
            if (AuthenticatorException2.ErrorType.NotActiveAuthenticator.equals(e.getErrorType())) {
                // アクティブではないAuthenticatorのため再試行
                scheduleRetry(delegate, lastRetry, delay, recheckRemainings + 1);
            }
            else {
                Logger.errorWithFormat(logTag, "Keep current delegate. Installed APK is certainly malformed. (curr=%s, target=%s)", getCurrentDelegate().getTypeName(), delegate.getTypeName());
            }

        }
        catch (InsufficientCapabilityException e) {
            Logger.errorWithFormat(logTag, "Keep current delegate. Installed APK is insufficient capability. (curr=%s, target=%s)", getCurrentDelegate().getTypeName(), delegate.getTypeName());
        }
    }

    /**
     * 現在使用中のデリゲートより高い優先度のデリゲートを取得する。
     */
    private List<SsoDelegateInfo> getDelegatesUpTo() {
        // Entries at indices below currentIndex are the higher-priority ones; with currentIndex 0
        // the list is empty and no such receivers are registered.
        List<SsoDelegateInfo>  delegatesUpTo = new ArrayList<SsoDelegateInfo>();

        for (int i = 0; i < currentIndex; i++) {
            delegatesUpTo.add(delegates.get(i));
        }

        return delegatesUpTo;
    }


    /**
     *  再確認開始
     *  @param retryCounter これまでの再試行回数
     */
    private void runRetry(SsoDelegateInfo delegate, long lastRetry, int delay, int retryCounter) {
        retryCheck(delegate, lastRetry, delay, retryCounter);
    }

    private void invalidateDelegate() {
        Logger.errorWithFormat(logTag, "Invalidate delegate instance. (%s)", getCurrentDelegate().getTypeName());
        listener.onInvalidate();
    }

    private abstract static class PackageReceiver extends PackageChangeReceiver {
        public PackageReceiver(String packageName) {
            super(packageName);
        }
    }

    private void startMonitoringCurrent() {
        final SsoDelegateInfo delegate = getCurrentDelegate();

        // Only delegates with a subtype and a non-empty package name get a receiver; others are
        // not watched at all.
        if (delegate.hasSubType()) {
            String packageName = delegate.getInfo().getPackageName();

            if (! TextUtils.isEmpty(packageName)) {
                PackageReceiver receiver = new PackageReceiver(packageName) {
                    @Override
                    public void onPackageEvent(Context context, Intent intent) {
                        // Every action, removal included, re-checks the current delegate.
                        checkDelegateAvailability(delegate);
                    }
                };

                receivers.add(receiver);
                context.registerReceiver(receiver, packageFilter);
                Logger.errorWithFormat(logTag, "Package monitoring started. (%s)", delegate.getTypeName());
            }
        }
    }

    private void startMonitoringAll() {
        List<SsoDelegateInfo> delegates = getDelegatesUpTo();

        for (final SsoDelegateInfo delegate : delegates) {
            if (delegate.hasSubType()) {
                String packageName = delegate.getInfo().getPackageName();

                if (! TextUtils.isEmpty(packageName)) {
                    PackageReceiver receiver = new PackageReceiver(packageName) {
                        @Override
                        public void onPackageEvent(Context context, Intent intent) {
                            // アンインストールは考慮しない
                            if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                                Logger.errorWithFormat(logTag, "Ignore uninstall action. (%s)", delegate.getTypeName());
                                return;
                            }

                            // 0.2 秒間隔でアプリの有無を再チェックする
                            final long now = System.currentTimeMillis();
                            final int delay = 200;

                            // Each event starts a fresh sequence with count 0, so several events
                            // for one package run separate sequences.
                            scheduleRetry(delegate, now, delay, 0);
                        }
                    };

                    receivers.add(receiver);
                    context.registerReceiver(receiver, packageFilter);
                    Logger.errorWithFormat(logTag, "Package monitoring started. (%s)", delegate.getTypeName());
                }
            }
        }
    }

    /**
     * レシーバを全て消す。
     */
    private synchronized void unregisterReceivers() {
        // Ignoring the exception lets the loop go on and unregister the remaining receivers before
        // the list is cleared.
        for (PackageReceiver r : receivers) {
            try {
                context.unregisterReceiver(r);
            }
            catch (IllegalArgumentException e) {
                // Unegistered Receiver throws IllegalArgumentException.
            }
        }

        receivers.clear();
    }

    private boolean isListenerValid() {
        return listener.isValid();
    }

    public void startMonitoring() {
        // Stopping first drops receivers from an earlier start, so calling this twice does not
        // register them twice.
        stopMonitoring();

        startMonitoringCurrent();
        startMonitoringAll();

        Logger.errorWithFormat(logTag, "Package monitoring started. (%s)", getCurrentDelegate().getTypeName());
    }

    public void stopMonitoring() {
        unregisterReceivers();

        Logger.errorWithFormat(logTag, "Package monitoring stopped. (%s)", getCurrentDelegate().getTypeName());
    }

    /**
     * デリゲートの無効化を通知するリスナー
     * @see #isListenerValid()
     */
    public interface PackageMonitorListener {
        /**
         * Called when the current delegate must be dropped; AbstractSsoDelegate clears its client,
         * marks itself Invalidated and disposes.
         */
        void onInvalidate();
        /**
         * Checked before each availability check; false stops further work for this monitor.
         */
        boolean isValid();
    }
}
