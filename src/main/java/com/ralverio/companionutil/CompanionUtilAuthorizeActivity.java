package com.ralverio.companionutil;

import com.alvilia.psxandroid.util.Logger;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Class that provides/notifies the status of account authorization.
 */
public class CompanionUtilAuthorizeActivity extends BaseAuthActivity {
	private static final String logTag = CompanionUtilAuthorizeActivity.class.getSimpleName();

	/**
	 * Static handler with only a weak reference, so a pending delayed message does not keep a
	 * destroyed activity reachable.
	 */
	private final AuthorizeHandler handler = new AuthorizeHandler(this);

	/**
	 * Logs the call, switches off transparent mode and inflates the layout.
	 *
	 * {@inheritDoc}
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		Logger.debug(logTag, "onCreate called");

		// Set before super.onCreate, so the mode is already false when the base setup runs.
		SessionManager.getInstance().setTransparentMode(false);

		super.onCreate(savedInstanceState);

		inflateLayout();
	}

	/**
	 * {@inheritDoc}
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Logger.info(logTag, "onConfigurationChanged");
		// Re-inflating resolves the layout against the new configuration and replaces the old view
		// tree.
		inflateLayout();
	}

	/**
	 * Inflates layout file for displaying authorize screen.
	 */
	private void inflateLayout() {
		final int id = getLayoutId("companionutil_layout_activity_signin");
		setContentView(id);
	}

	/**
	 * Removes messages that might have been scheduled.
	 *
	 * {@inheritDoc}
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Stops the poll loop while the activity is not visible; onStart restarts it.
		handler.removeMessages(1);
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
		// First tick of the poll loop. Each pollStatus call re-posts itself 40 ms later.
		handler.sendMessageDelayed(handler.obtainMessage(1), 40L);
	}

	/**
	 * Removes messages that might have been scheduled.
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
	 *
	 * Callback method to handle the click of Cancel button.
	 *
	 * @param view Cancel button's view.
	 */
	public void onButtonCancelClick(final View view) {
		Logger.info(logTag, "onButtonCancelClick");
		finishWithResult(null, 0, 0, 0);
	}

	/**
	 * {@inheritDoc}
	 * @see com.ralverio.companionutil.BaseAuthActivity#pollStatus()
	 */
	@Override
	protected void pollStatus() {
		super.pollStatus();
		handler.sendMessageDelayed(handler.obtainMessage(1), 40L);
	}

	/**
	 * Schedules the periodic status polling of the activity.
	 *
	 */
	private static class AuthorizeHandler extends Handler {

		private final WeakReference<CompanionUtilAuthorizeActivity> activityRef;

		/**
		 * Constructs an AuthorizeHandler object.
		 * @param activity The reference to CompanionUtilAuthorizeActivity object.
		 */
		private AuthorizeHandler(final CompanionUtilAuthorizeActivity activity) {
			activityRef = new WeakReference<CompanionUtilAuthorizeActivity>(activity);
		}

		/**
		 * {@inheritDoc}
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(final Message msg) {
			final CompanionUtilAuthorizeActivity activity = activityRef.get();
			// A message can arrive after the activity is collected or finishing. It is then
			// dropped, and nothing re-posts, so the loop ends.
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
