package com.ralverio.companionutil;

import com.alvilia.psxandroid.util.Logger;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Class that starts/notifies account authorization.
 */
public class CompanionUtilAuthorizeTransparentActivity extends BaseAuthActivity {

	private static final String logTag = CompanionUtilAuthorizeTransparentActivity.class.getSimpleName();

	private final TransparentAuthorizeHandler handler = new TransparentAuthorizeHandler(this);
	/**
	 * True only for type 0. It gates pollStatus, so the poll loop runs only while the transparent
	 * layout is shown.
	 */
	private boolean useTransparentLayout = false;

	/**
	 * Logs the call, switches on transparent mode and, for type 0,
	 * shows the transparent layout.
	 *
	 * {@inheritDoc}
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		Logger.debug(logTag, "onCreate called");

		// Set before super.onCreate, so the mode is already true when the base setup runs.
		SessionManager.getInstance().setTransparentMode(true);

		super.onCreate(savedInstanceState);

		// A missing "type" extra counts as 0. For any other type no content view is set.
		if (getIntent().getIntExtra("type", 0) == 0) {
			useTransparentLayout = true;
			final int id = getLayoutId("companionutil_layout_activity_signin_transparent");
			setContentView(id);
		}
	}

	/**
	 * Schedules polling for the status of the account.
	 *
	 * {@inheritDoc}
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		Logger.debug(logTag, "onStart called");

		super.onStart();
		// For types other than 0, this message reaches pollStatus, which does nothing and does not
		// re-post, so polling never starts.
		handler.sendMessageDelayed(handler.obtainMessage(1), 40L);
	}

	/**
	 * Removes messages that have been scheduled.
	 *
	 * {@inheritDoc}
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		handler.removeMessages(1);
	}

	/**
	 * Removes messages that have been scheduled.
	 *
	 * {@inheritDoc}
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		Logger.debug(logTag, "onDestroy called");

		super.onDestroy();
		handler.removeMessages(1);
	}

	/**
	 * Logs the call and passes the intent on.
	 *
	 * {@inheritDoc}
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	protected void onNewIntent(final Intent intent) {
		Logger.debug(logTag, "onNewIntent called");

		super.onNewIntent(intent);
	}

	/**
	 * {@inheritDoc}
	 * @see com.ralverio.companionutil.BaseAuthActivity#pollStatus()
	 */
	@Override
	protected void pollStatus() {
		if (useTransparentLayout) {
			super.pollStatus();
			handler.sendMessageDelayed(handler.obtainMessage(1), 40L);
		}
	}

	/**
	 * {@inheritDoc}
	 * @see com.ralverio.companionutil.BaseAuthActivity#doAuthorize()
	 */
	@Override
	protected void doAuthorize() {
		try {
			// Request code 266 completes the flow. Any other code starts a new authorization.
			switch (requestCode) {
			case 266: {
				completeAuthorize();
				break;
			}
			default: {
				startAuthorization();
				break;
			}
			}

		} catch (final ActivityNotFoundException e) {
			Logger.error(logTag, "doAuthorize: No Activity");

			super.setResultCode(0);
			super.releaseResources();
		}
	}

	/**
	 * {@inheritDoc}
	 * @see com.ralverio.companionutil.BaseAuthActivity#cancelAuthorize()
	 */
	@Override
	protected void cancelAuthorize() {
		// The state is reset before the hand-off, and this activity finishes straight after. The
		// authorize screen carries on with code 265.
		authState = AuthState.UNKNOWN;
		launchAuthorizeActivity(265);
		finish();
	}

	/**
	 * Method that prepares the account authorization process.
	 */
	private void startAuthorization() {
		authState = AuthState.AUTH;
		authManager.startAuth(SessionManager.getInstance().getSession(), clientId, scope);
	}

	/**
	 * {@inheritDoc}
	 * @see com.ralverio.companionutil.BaseAuthActivity#completeAuthorize()
	 */
	@Override
	protected void completeAuthorize() {
		// Same hand-off as cancelAuthorize, but with code 266.
		authState = AuthState.UNKNOWN;
		launchAuthorizeActivity(266);
		finish();
	}

	/**
	 * Launches authorize activity based on the given request code.
	 *
	 * @param requestCode The request code meant for which operation to follow
	 *                    in the authorize activity.
	 */
	private void launchAuthorizeActivity(final int requestCode) {
		final Intent launchIntent = new Intent(this, CompanionUtilAuthorizeActivity.class);
		// Whatever result the launched activity sets goes to the caller of this one. This activity
		// finishes right after launching.
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		launchIntent.putExtra("request_code", requestCode);

		startActivity(launchIntent);
	}

	/**
	 * Schedules the periodic status polling of the activity.
	 */
	private static class TransparentAuthorizeHandler extends Handler {
		private final WeakReference<CompanionUtilAuthorizeTransparentActivity> activityRef;

		/**
		 * Constructor of TransparentAuthorizeHandler class object.
		 *
		 * @param activity instance of the CompanionUtilAuthorizeTransparentActivity
		 */
		public TransparentAuthorizeHandler(final CompanionUtilAuthorizeTransparentActivity activity) {
			activityRef = new WeakReference<CompanionUtilAuthorizeTransparentActivity>(activity);
		}

		/**
		 * {@inheritDoc}
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(final Message msg) {
			Logger.verbose(logTag, "what[" + msg.what + "]");

			final CompanionUtilAuthorizeTransparentActivity activity = activityRef.get();

			if (activity != null && !activity.isFinishing()) {

				switch (msg.what) {
				case 1:
					activity.pollStatus();
					break;
				default:
					break;
				}
			}
		}
	}
}
