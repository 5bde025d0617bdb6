/*
 * Adds a blocking helper to the account-manager future task that opens a browser activity and
 * turns its result into a bundle or an exception. launchBrowser builds the intent, registers an
 * ActivityResultHolder with the LibraryGlobal singleton, starts the activity and waits on a
 * per-instance lock that the holder is also given. The registration is removed whatever happens. A
 * result code of 0 becomes a cancellation or an AuthException, and any other code returns the
 * holder's bundle. shouldRetry reports whether the device is online, for subclasses' error
 * handlers.
 */
package jalvenix;

import app.util.NetworkMonitor;
import app.util.Logger;
import app.util.ObjectUtils;
import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;
import sdk.ActivityResultHolder;
import library.LibraryGlobal;
import errors.AuthException;
import auth.oauth.AuthRequestOption;

import android.accounts.AccountManagerCallback;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import app.future.AccountManagerFutureTask;

public abstract class BrowserLaunchFuture<V> extends AccountManagerFutureTask<V> {
    /**
     * Monitor shared with each ActivityResultHolder; launchBrowser holds it from registration
     * through ObjectUtils.waitOn.
     */
    private final Object lock = new Object();
    private final Handler mainHandler;
    private final Context context;

    public BrowserLaunchFuture(final Context context, final AccountManagerCallback<V> callback, final Handler handler) {
        super(callback, handler);
        // Bound to the context's main looper, separate from the handler passed to the base task;
        // it is handed to every ActivityResultHolder this future creates.
        this.mainHandler = new Handler(context.getMainLooper());
        this.context = context;
    }

    /** Errors are worth a retry only while the device is online. */
    protected boolean shouldRetry() {
        return NetworkMonitor.isConnected(context);
    }

    public Bundle launchBrowser(Activity activity, final Class<? extends Activity> browserActivityClass, final Uri uri, final AuthRequestOption params) throws AuthException, OperationCanceledException {
        return launchBrowser(activity, browserActivityClass, uri, null, params);
    }

    public Bundle launchBrowser(Activity activity, final Class<? extends Activity> browserActivityClass, final Uri uri, final String redirectUri, final AuthRequestOption params) throws AuthException, OperationCanceledException {
        final ActivityResultHolder waiter = new ActivityResultHolder(mainHandler, lock);
        LibraryGlobal t = LibraryGlobal.getInstance();
        try {
            synchronized (lock) {
                Intent intent = new Intent(activity, browserActivityClass);
                intent.putExtra("EGH", true);
                // The in-app web view screen also needs the redirect URI it waits for.
                if (redirectUri != null) {
                    intent.putExtra("jYf", redirectUri);
                }
                if (!TextUtils.isEmpty(params.getRedirectUri())) {
                    intent.putExtra("GnH", uri.buildUpon().appendQueryParameter("cid", params.getRedirectUri()).build().toString());
                } else {
                    intent.putExtra("GnH", uri.toString());
                }
                try {
                    t.register(waiter);
                    activity.startActivity(intent);
                } catch (RuntimeException e) {
                    // A RuntimeException from register or startActivity is logged and reported as
                    // cancellation; the finally block below still unregisters the holder.
                    Logger.errorWithFormat(BrowserLaunchFuture.class.getSimpleName(), "Caught the exception. %s: %s", e.getClass().getSimpleName(), e.getMessage());
                    throw new OperationCanceledException(e);
                }
                // Blocks until the browser activity hands back its result.
                ObjectUtils.waitOn(lock);
            }
        } catch (InterruptedException e) {
            throw new OperationCanceledException();
        } finally {
            t.unregister();
        }

        // Code 0 without a pD3 entry, or with one that CommonReasonCode counts as a user cancel,
        // becomes OperationCanceledException; any other pD3 value is thrown as an AuthException
        // carrying that code.
        if (waiter.getResultCode().intValue() == 0) {
            if (!waiter.getResultBundle().containsKey("pD3")) {
                throw new OperationCanceledException();
            } else {
                int errorCode = waiter.getResultBundle().getInt("pD3");
                if (CommonReasonCode.isUserCancel(errorCode)) {
                    throw new OperationCanceledException();
                }
                throw new AuthException(errorCode);
            }
        }

        return waiter.getResultBundle();
    }
}
