/*
 * Runs a four-digit passcode login screen on top of a bound session service. Binding starts in
 * onCreate; once connected, command 2 supplies the server data and the screen moves into passcode
 * input. Each digit field has a watcher that stores the digit, masks it and tries to submit. A
 * full valid code sends command 20 and arms a 60-second timeout. Service results arrive through
 * onResultReady and are re-posted to PasscodeHandler, which calls handleResult; that method
 * finishes with success, clears the code and shows a warning, or reports the error. One state
 * field, changed only through setState and one fallback, controls which layout, keyboard and
 * progress view are active.
 */
package com.ralverio.companionutil;

import com.alvilia.psxandroid.util.Logger;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class CompanionUtilPassCodeActivity extends CompanionUtilBaseActivity implements CompanionUtilResultListener {

	private static final String TAG = CompanionUtilPassCodeActivity.class.getSimpleName();

	/**
	 * Message codes for PasscodeHandler. FAIL_TIMEOUT (3) is also one, so all four codes must stay
	 * distinct.
	 */
	private final static int MSG_LOGIN = 1;
	private final static int MSG_LOGIN_TIMEOUT = 2;

	/**
	 * Screen states. STATE_SUSPEND is terminal: finish(), finishResult and handleResult all do
	 * nothing further once it is set.
	 */
	private final static int STATE_INIT = -1;
	private final static int STATE_PASSCODE_INPUT = 0;
	private final static int STATE_LOGIN_PROCESSING = 1;
	private final static int STATE_ERROR_DIALOG = 2;
	private final static int STATE_SUSPEND = 3;

	/**
	 * Filled only after command 2 succeeds. The input and processing layouts read its name, so
	 * neither state may be entered before the service connects.
	 */
	private CompanionUtilServerData serverData = null;
	private int state = STATE_INIT;

	/**
	 * Holds the activity weakly, so queued messages, including the delayed login timeout, do not
	 * keep a destroyed activity alive.
	 */
	private final PasscodeHandler handler = new PasscodeHandler(this);

	private CompanionUtilSessionManager sessionController;

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			Logger.debug(TAG, "onServiceConnected");

			// The binder is cast to the local service binder, so this relies on the service
			// running in the same process.
			sessionController = ((CompanionUtilSessionService.SessionServiceBinder) binder).getService();
			if (sessionController == null) {
				Logger.error(TAG, "getService() is failed");
				return;
			}

			// Registers before issuing commands, so results triggered by later commands reach
			// onResultReady.
			sessionController.registerCallback(CompanionUtilPassCodeActivity.this);
			String result[] = sessionController.serviceCommand(2, null);
			CommandResponse cmdResp = new CommandResponse(result);
			if (!cmdResp.isError()) {
				CompanionUtilPassCodeActivity.this.serverData = cmdResp.getServerData();
				CompanionUtilPassCodeActivity.this.setState(STATE_PASSCODE_INPUT);
			} else {
				Logger.error(TAG, "fail to get ServerData");
				// Server data is unavailable, so the activity finishes with result code 3 and this
				// fixed error detail.
				finishResult(3, -2131228415);
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			Logger.debug(TAG, "onServiceDisconnected");
			if (sessionController != null) {
				sessionController.unregisterCallback(CompanionUtilPassCodeActivity.this);
				sessionController = null;
			}
		}
	};

	/**
	 * Milliseconds, 60 seconds, between sending the login command and the synthesized timeout
	 * result.
	 */
	private final int LOGIN_TIMEOUT = 60000;
	private final static int FAIL_TIMEOUT = 3;

	/**
	 * One slot per field. '\0' marks an empty slot, and submitPasscode only accepts the code once
	 * all four slots hold digits.
	 */
	char digits[] = new char[4];
	/**
	 * Set when a passcode is rejected (error 24). It swaps the instruction text for the warning
	 * until the next edit.
	 */
	boolean warningShown = false;

	private EditText passcodeEdit1;
	private EditText passcodeEdit2;
	private EditText passcodeEdit3;
	private EditText passcodeEdit4;
	private CompanionUtilErrorDialog passcodeDialog;
	private int errorCode;
	private LinearLayout instructionLayout;
	private TextView warningText;
	private boolean hasWindowFocus = false;
	/**
	 * True when none of the low four flag bits are set. Errors then end the activity directly
	 * instead of showing a dialog.
	 */
	private boolean useInlineError = false;
	/**
	 * Chooses the compact input layout. The soft-key listener sets it, and configuration changes
	 * reset it.
	 */
	protected boolean smallLayout = false;
	private final static int MSG_RESIZE = 4;
	private CompanionUtilSoftKeyListenerLinearLayout softKeyLayout;
	/**
	 * Switches layouts when the space left beside the soft keyboard crosses a density-scaled
	 * threshold. It only posts a resize when smallLayout actually flips, to avoid rebuilding on
	 * every report.
	 */
	private final CompanionUtilSoftKeyListenerLinearLayout.OnSoftKeyShownListener softKeyListener = new CompanionUtilSoftKeyListenerLinearLayout.OnSoftKeyShownListener() {
		@Override
		public void onSoftKeyShown(final int height) {

			if (state == STATE_PASSCODE_INPUT) {
				// Converts 110 dp to pixels; for example, a density of 2.0 gives 220. A reported
				// height of 200 is below that and picks the small layout.
				final int threshold = (int) (110 * CompanionUtilPassCodeActivity.this.getResources().getDisplayMetrics().density);
				Logger.debug(TAG, "### onSoftKeyShownListener: [limitHeight]" + threshold + " [viewHeight]" + height);

				if (threshold > height) {
					if (!smallLayout) {
						smallLayout = true;
						final Message msg = handler.obtainMessage();
						msg.what = MSG_RESIZE;
						msg.obj = STATE_PASSCODE_INPUT;
						// Drops any resize still queued, so only the latest layout choice is
						// applied.
						handler.removeMessages(MSG_RESIZE);
						handler.sendMessage(msg);
					}
				} else {
					if (smallLayout) {
						smallLayout = false;
						final Message msg = handler.obtainMessage();
						msg.what = MSG_RESIZE;
						msg.obj = STATE_PASSCODE_INPUT;
						handler.removeMessages(MSG_RESIZE);
						handler.sendMessage(msg);
					}
				}
			}
		}
	};

	protected CompanionUtilAdjustProgressHorizontalView progressView;

	// --- Activity Methods ---

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		final int systemFunction = CompanionUtilSystemInfo.getInstance().getFlags();
		// Any set bit among the low four system flags selects the dialog path; all four clear
		// selects inline error handling.
		if ((systemFunction & 0xf) != 0) {
			useInlineError = false;
		} else { // inline error
			useInlineError = true;
		}
		final Intent intent = new Intent(this, CompanionUtilSessionService.class);
		// The screen stays empty until onServiceConnected calls setState, which inflates the first
		// layout.
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onConfigurationChanged(final Configuration config) {
		super.onConfigurationChanged(config);

		// The configuration may now give a different keyboard height, so the normal layout is
		// rebuilt and the soft-key listener decides again.
		smallLayout = false;

		if (state == STATE_PASSCODE_INPUT) {
			final Message msg = handler.obtainMessage();
			msg.what = MSG_RESIZE;
			msg.obj = STATE_PASSCODE_INPUT;
			handler.removeMessages(MSG_RESIZE);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		this.hasWindowFocus = hasFocus;

		// Open soft key board
		final Handler handler = new Handler();
		// A Handler created here on the main looper defers the keyboard request until after this
		// focus callback returns. The focus and state checks are repeated at run time because
		// either may change meanwhile.
		handler.sendMessage(Message.obtain(handler, new Runnable() {
			public void run() {
				if (hasWindowFocus) {
					if (state == STATE_PASSCODE_INPUT) {
						showSoftKeyboard();
					}
				}
			}
		}));
	}

	// --- UI Event Handler ---

	public void onButtonCancelClick(final View view) {
		Logger.debug(TAG, "onButtonCancelClick");

		finishWithResult(RESULT_CANCELED);
	}

	public void onClickPasscodeArea(final View view) {
		Logger.debug(TAG, "onClickPasscodeArea");
		showSoftKeyboard();
	}

	// --- Key Event Handler ---

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		// Back on key-down finishes with RESULT_CANCELED and is consumed. All other keys go to the
		// default dispatch.
		boolean ret = false;

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				finishWithResult(RESULT_CANCELED);
				ret = true;
				break;
			default:
				break;
			}
		}

		if (!ret) {
			ret = super.dispatchKeyEvent(event);
		}

		return ret;
	}

	// --- Life Cycle Management ---

	@Override
	protected void onPause() {
		super.onPause();

		// The keyboard belongs to the passcode fields, so it is hidden only while they are shown.
		if (state == STATE_PASSCODE_INPUT) {
			hideSoftKeyboard();
		}
		// The pending login timeout is dropped only when leaving for good. A paused but live
		// activity still gets its timeout.
		if (isFinishing()) {
			handler.removeMessages(MSG_LOGIN_TIMEOUT);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (progressView != null) {
			progressView.stopAnimations();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (progressView != null) {
			progressView.startAnimations();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (progressView != null) {
			progressView.hide();
		}
		// Unbinds whether or not the service connected. The pending messages are cleared too.
		if (this.sessionController != null) {
			this.sessionController.unregisterCallback(this);
			this.sessionController = null;
		}
		unbindService(this.serviceConnection);
		// FAIL_TIMEOUT is removed too because it doubles as a message code.
		handler.removeMessages(MSG_LOGIN);
		handler.removeMessages(MSG_LOGIN_TIMEOUT);
		handler.removeMessages(FAIL_TIMEOUT);
		handler.removeMessages(MSG_RESIZE);
	}

	@Override
	public void finish() {
		// Moves to STATE_SUSPEND and sends command 5 only if no earlier path did. finishResult
		// sets STATE_SUSPEND first, so command 5 is not sent twice.
		if (state != STATE_SUSPEND) {
			setState(STATE_SUSPEND);
			if (this.sessionController != null) {
				this.sessionController.serviceCommand(5, null);
			}
		}
		super.finish();
	}

	/**
	 * Response event handler
	 *
	 * @param what command type
	 * @param event response data
	 */
	@Override
	public void onResultReady(final int what, final Object event) {
		Logger.info(TAG, "onResultReady recv[" + what + "]");
		final Message msg = handler.obtainMessage();
		// Result type 0 (login) and type 8 (failure) are re-posted to the handler so they run on
		// the main thread and pass its liveness checks. Other types are ignored.
		switch (what) {
		case 0:
			msg.what = MSG_LOGIN;
			msg.obj = event;
			handler.sendMessage(msg);
			break;

		case 8:
			msg.what = FAIL_TIMEOUT;
			msg.obj = event;
			handler.sendMessage(msg);
			break;

		default:
			break;
		}
	}

	/**
	 * Called on every digit edit. It restores the instruction text once the user reacts to a
	 * rejected code.
	 */
	private void hideWarning() {
		if (warningShown) {
			warningShown = false;
			instructionLayout.setVisibility(View.VISIBLE);
			warningText.setVisibility(View.GONE);
		}
	}

	/**
	 * Inflating a new layout replaces every view. Callers must re-run findViewById afterwards, and
	 * the progress view from the processing layout is dropped when returning to input.
	 */
	protected void showLayout(final int state) {
		if (state == STATE_PASSCODE_INPUT) {
			if (smallLayout) {
				setContentView(CompanionUtilPassCodeActivity.this.getLayoutId("companionutil_layout_activity_passcode_input_small"));
			} else {
				setContentView(CompanionUtilPassCodeActivity.this.getLayoutId("companionutil_layout_activity_passcode_input"));
			}
			if (progressView != null) {
				progressView.hide();
				progressView = null;
			}

		} else if (state == STATE_LOGIN_PROCESSING) {
			setContentView(CompanionUtilPassCodeActivity.this.getLayoutId("companionutil_layout_activity_login_processing"));
			progressView = (CompanionUtilAdjustProgressHorizontalView) findViewById(CompanionUtilPassCodeActivity.this
					.getViewId("com_ralverio_companionutil_id_login_processing_loading_image"));
		}
	}

	/**
	 * Called again with the same state for a resize, it re-inflates the layout and rebinds every
	 * view, listener and typed digit.
	 */
	private void setState(final int state) {
		final int prevState = this.state;
		this.state = state;
		switch (state) {
		case STATE_PASSCODE_INPUT: {
			// State: STATE_PASSCODE_INPUT

			showLayout(state);
			((TextView) findViewById(getViewId("com_ralverio_companionutil_id_passcode_input_title_text"))).setText(serverData.getName());

			// The layout reports keyboard-driven height changes to softKeyListener, which may post
			// MSG_RESIZE back to this case.
			softKeyLayout = (CompanionUtilSoftKeyListenerLinearLayout) findViewById(getViewId("com_ralverio_companionutil_id_passcode_linear_layout"));
			softKeyLayout.setListener(softKeyListener);

			passcodeEdit1 = (EditText) findViewById(getViewId("com_ralverio_companionutil_id_passcode_edit_text1"));
			passcodeEdit2 = (EditText) findViewById(getViewId("com_ralverio_companionutil_id_passcode_edit_text2"));
			passcodeEdit3 = (EditText) findViewById(getViewId("com_ralverio_companionutil_id_passcode_edit_text3"));
			passcodeEdit4 = (EditText) findViewById(getViewId("com_ralverio_companionutil_id_passcode_edit_text4"));

			instructionLayout = (LinearLayout) findViewById(getViewId("com_ralverio_companionutil_id_passcode_instruction_layout"));
			warningText = (TextView) findViewById(getViewId("com_ralverio_companionutil_id_passcode_warning_text"));

			// Each watcher knows its slot (1 to 4) and the field to focus next. The last field has
			// no next field.
			passcodeEdit1.addTextChangedListener(new PasscodeTextWatcher(1, passcodeEdit1, passcodeEdit2));
			passcodeEdit2.addTextChangedListener(new PasscodeTextWatcher(2, passcodeEdit2, passcodeEdit3));
			passcodeEdit3.addTextChangedListener(new PasscodeTextWatcher(3, passcodeEdit3, passcodeEdit4));
			passcodeEdit4.addTextChangedListener(new PasscodeTextWatcher(4, passcodeEdit4, null));

			// Each key listener knows the field before it for backspace handling. The first field
			// has none.
			passcodeEdit1.setOnKeyListener(new PasscodeKeyListener(passcodeEdit1, null));
			passcodeEdit2.setOnKeyListener(new PasscodeKeyListener(passcodeEdit2, passcodeEdit1));
			passcodeEdit3.setOnKeyListener(new PasscodeKeyListener(passcodeEdit3, passcodeEdit2));
			passcodeEdit4.setOnKeyListener(new PasscodeKeyListener(passcodeEdit4, passcodeEdit3));
			if (warningShown) {
				instructionLayout.setVisibility(View.GONE);
				warningText.setVisibility(View.VISIBLE);
			} else {
				instructionLayout.setVisibility(View.VISIBLE);
				warningText.setVisibility(View.GONE);
			}
			passcodeEdit1.requestFocus();

			// Restore the digits the user entered before.
			if (digits[0] != '\0') {
				// setText fires that field's watcher, which stores the digit again, masks it and
				// calls submitPasscode. Restoring all four digits therefore submits again.
				passcodeEdit1.setText(String.valueOf(digits[0]));
			}
			if (digits[1] != '\0') {
				passcodeEdit2.setText(String.valueOf(digits[1]));
			}
			if (digits[2] != '\0') {
				passcodeEdit3.setText(String.valueOf(digits[2]));
			}
			if (digits[3] != '\0') {
				passcodeEdit4.setText(String.valueOf(digits[3]));
			}

			showSoftKeyboard();
		}
			break;
		// The keyboard is hidden before the layout swap, while the passcode fields still exist.
		case STATE_LOGIN_PROCESSING:
			// State: STATE_LOGIN_PROCESSING
			hideSoftKeyboard();
			showLayout(state);
			((TextView) findViewById(getViewId("com_ralverio_companionutil_id_login_processing_title_text"))).setText(serverData.getName());
			// A restarted login clears the slots and restarts the animation from the beginning.
			if (progressView != null) {
				progressView.resetSlots();
				progressView.setVisibility(View.VISIBLE);
				progressView.startAnimations();
			}
			break;

		case STATE_SUSPEND:
		case STATE_ERROR_DIALOG:
			if (progressView != null) {
				progressView.hide();
				progressView = null;
			}

			// The keyboard is hidden only when leaving input; from other states no passcode field
			// holds it.
			if (prevState == STATE_PASSCODE_INPUT) {
				hideSoftKeyboard();
			}

			break;

		// Any unknown state value is turned into STATE_SUSPEND.
		default:
			this.state = STATE_SUSPEND;
			break;
		}
	}

	/**
	 * Does nothing until the input layout has bound all four fields. The keyboard targets the
	 * focused field, or the first field if none has focus.
	 */
	private void showSoftKeyboard() {
		if ((this.passcodeEdit1 != null) && (this.passcodeEdit2 != null) && (this.passcodeEdit3 != null) && (this.passcodeEdit4 != null)) {
			EditText targetEdit = this.passcodeEdit1;
			if (this.passcodeEdit1.isFocused()) {
				targetEdit = this.passcodeEdit1;
			} else if (this.passcodeEdit2.isFocused()) {
				targetEdit = this.passcodeEdit2;
			} else if (this.passcodeEdit3.isFocused()) {
				targetEdit = this.passcodeEdit3;
			} else if (this.passcodeEdit4.isFocused()) {
				targetEdit = this.passcodeEdit4;
			}

			final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(targetEdit, InputMethodManager.SHOW_FORCED);
		}
	}

	private void hideSoftKeyboard() {
		if ((this.passcodeEdit1 != null) && (this.passcodeEdit2 != null) && (this.passcodeEdit3 != null) && (this.passcodeEdit4 != null)) {
			EditText targetEdit = this.passcodeEdit1;
			if (this.passcodeEdit1.isFocused()) {
				targetEdit = this.passcodeEdit1;
			} else if (this.passcodeEdit2.isFocused()) {
				targetEdit = this.passcodeEdit2;
			} else if (this.passcodeEdit3.isFocused()) {
				targetEdit = this.passcodeEdit3;
			} else if (this.passcodeEdit4.isFocused()) {
				targetEdit = this.passcodeEdit4;
			}

			final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(targetEdit.getWindowToken(), 0);
		}
	}

	private void submitPasscode() {
		if (state == STATE_PASSCODE_INPUT) {
			// Empty slots become '\0' characters, which fail the digit check, so nothing is sent
			// until all four are filled.
			String passcodeStr = new String(CompanionUtilPassCodeActivity.this.digits);
			if (isValidPasscode(passcodeStr)) {
				startLogin(passcodeStr);
			}
		}
	}

	/**
	 * Expects a CompanionUtilEvent. Login results, the login timeout and the failure timeout all
	 * end up here.
	 */
	private void handleResult(final Object event) {
		final CompanionUtilEvent evt = (CompanionUtilEvent) event;
		final int error = evt.getErrorCode();

		// A real result counts only while a login is in progress. Code 2051, which both
		// synthesized timeouts use, counts in any non-suspended state, so a failure can end the
		// screen even during input.
		if ((CompanionUtilPassCodeActivity.this.state != STATE_SUSPEND)
				&& ((CompanionUtilPassCodeActivity.this.state == STATE_LOGIN_PROCESSING) || (error == 2051))) {
			// Whatever the outcome, this result ends the attempt, so its pending timeout must not
			// fire later.
			this.handler.removeMessages(MSG_LOGIN_TIMEOUT);
			switch (error) {
			case 0:
				CompanionUtilNotifier.showNotification(CompanionUtilPassCodeActivity.this, serverData.getId());
				finishWithResult(RESULT_OK);
				break;
			// Error 24 keeps the session. The code is cleared, the warning is shown and input
			// starts again.
			case 24:
				CompanionUtilPassCodeActivity.this.resetPasscode(error);
				break;
			default:
				// Inline mode finishes immediately with the raw code. The dialog path maps the
				// code first.
				if (CompanionUtilPassCodeActivity.this.useInlineError) {
					CompanionUtilPassCodeActivity.this.errorCode = error;
					finishResult(3, CompanionUtilPassCodeActivity.this.errorCode);
				} else {
					CompanionUtilPassCodeActivity.this.showErrorDialog(error);
				}
				break;
			}
		}
	}

	/**
	 * Static to avoid an implicit activity reference. Messages for a finishing or disconnected
	 * activity are discarded without action.
	 */
	private static class PasscodeHandler extends Handler {
		private final WeakReference<CompanionUtilPassCodeActivity> activityRef;

		public PasscodeHandler(final CompanionUtilPassCodeActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			Logger.info(TAG, "what[" + msg.what + "]");
			CompanionUtilPassCodeActivity activity;
			activity = this.activityRef.get();
			if ((activity != null) && !activity.isFinishing() && (activity.sessionController != null)) {
				switch (msg.what) {
				case MSG_LOGIN:
					// Login result
					activity.handleResult(msg.obj);
					break;
				case MSG_LOGIN_TIMEOUT:
					// Login Timeout
					activity.onLoginTimeout();
					break;
				case FAIL_TIMEOUT:
					// Failure notification
					activity.onFailureTimeout();
					break;
				case MSG_RESIZE:
					// A resize posted for one state is ignored if the state changed before it ran.
					final int state = (Integer) msg.obj;
					if (activity.state == state) {
						activity.setState(state);
					}
					break;
				default:
					// No control
					break;
				}
			}
		}
	}

	/**
	 * TextWatcher for 4 digits passcode input
	 */
	private class PasscodeTextWatcher implements TextWatcher {
		EditText currentEdit;
		EditText nextEdit;
		int index;
		/**
		 * Suppresses the callback caused by this watcher's own masking setText("*"), which would
		 * otherwise store '*' as the digit.
		 */
		boolean ignoreChange = false;

		public PasscodeTextWatcher(final int index, final EditText current, final EditText next) {
			this.index = index;
			this.currentEdit = current;
			this.nextEdit = next;
		}

		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			return;
		}

		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			return;
		}

		/**
		 * Only the first character is kept as the digit. Fields are cleared by the previous
		 * field's backspace handler or by user deletion.
		 */
		public void afterTextChanged(final Editable s) {
			Logger.debug(TAG, "afterTextChanged:" + s.toString());
			if (ignoreChange) {
				ignoreChange = false;
				return;
			}
			final CompanionUtilPassCodeActivity activity = CompanionUtilPassCodeActivity.this;

			hideWarning();
			final String asteriskIdName = "com_ralverio_companionutil_id_passcode_asterisk" + this.index;
			// The mask image is looked up by name each time, because the layout and its ids can be
			// inflated again.
			final int asteriskId = getResources().getIdentifier(asteriskIdName, "id", getPackageName());
			final ImageView asteriskImage = (ImageView) findViewById(asteriskId);
			if (s.length() == 0) { // delete
				// Clearing the slot to 0 keeps it unfilled for submitPasscode.
				activity.digits[this.index - 1] = 0;
				asteriskImage.setVisibility(View.INVISIBLE);
			} else { // add
				activity.digits[this.index - 1] = s.charAt(0);
				// Set just before masking so the nested afterTextChanged call returns early and
				// resets the flag.
				this.ignoreChange = true;
				this.currentEdit.setText("*");
				asteriskImage.setVisibility(View.VISIBLE);
				this.currentEdit.setSelection(1);

				if (this.nextEdit != null) {
					this.nextEdit.requestFocus();
				}
				// Called after every entered digit. It only proceeds once all four slots are valid
				// and the state is still input.
				activity.submitPasscode();
			}
		}
	}

	/**
	 * OnKeyListener
	 */
	private static class PasscodeKeyListener implements View.OnKeyListener {
		EditText currentEdit;
		EditText previousEdit;

		public PasscodeKeyListener(final EditText current, final EditText previous) {
			this.currentEdit = current;
			this.previousEdit = previous;
		}

		/**
		 * Backspace on key-up in a non-first field clears the previous field and moves focus
		 * there. Left and right arrows are consumed so focus cannot jump between fields.
		 */
		public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
			boolean consumed = false;
			switch (keyCode) {
			case KeyEvent.KEYCODE_DEL:
				// HARD_KEY_BACKSPACE
				if (event.getAction() == KeyEvent.ACTION_UP) {
					// Clearing the previous field fires its watcher, which empties that slot and
					// hides its mask.
					if (this.currentEdit.isFocused() && (this.previousEdit != null)) {
						this.previousEdit.setText("");
						this.previousEdit.requestFocus();
					}
				}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				/* fall through */
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				consumed = true;
				break;
			default:
				break;
			}
			return consumed;
		}
	}

	/**
	 * The state is switched first so further digit edits cannot submit again. The code reaches the
	 * service through AccountStore before command 20 starts the login.
	 */
	private void startLogin(final String passcode) {
		setState(STATE_LOGIN_PROCESSING);
		final AccountStore aStore = AccountStore.getInstance();
		aStore.setAccountId("");
		aStore.setPassCode(passcode);
		this.sessionController.serviceCommand(20, null);
		// If no result clears this first, onLoginTimeout reports the attempt as failed after
		// LOGIN_TIMEOUT.
		this.handler.sendMessageDelayed(this.handler.obtainMessage(MSG_LOGIN_TIMEOUT), this.LOGIN_TIMEOUT);
	}

	/**
	 * Synthesizes code 2051 so the timeout uses handleResult's error handling.
	 */
	private void onLoginTimeout() {
		final Object event = new CompanionUtilEvent(2051, 0);
		handleResult(event);
	}

	/**
	 * Sent by the service as result type 8. Like the login timeout, it becomes code 2051.
	 */
	private void onFailureTimeout() {
		final Object event = new CompanionUtilEvent(2051, 0);
		handleResult(event);
	}

	/**
	 * A new array clears every slot, so the rebuilt input screen restores nothing.
	 */
	private void resetPasscode(final int errCode) {
		warningShown = true;
		digits = new char[4];
		setState(STATE_PASSCODE_INPUT);
	}

	/**
	 * A dialog is created only once. Both the OK button and cancel finish with the mapped code
	 * stored in errorCode.
	 */
	private void showErrorDialog(final int errCode) {
		if (passcodeDialog == null) {
			setState(STATE_ERROR_DIALOG);

			final String errMsg = CompanionUtilErrorMessages.getMessage(this, errCode);
			// The message comes from the raw code, but the mapped value is what the caller
			// receives.
			errorCode = CompanionUtilErrorCodeMapper.map(errCode);

			passcodeDialog = new CompanionUtilErrorDialog(this);
			passcodeDialog.setMessage(errMsg);
			passcodeDialog.setButton(getResources().getString(getStringId("com_ralverio_companionutil_msg_ok")), new View.OnClickListener() {
				public void onClick(final View v) {
					CompanionUtilPassCodeActivity.this.finishResult(3,
							CompanionUtilPassCodeActivity.this.errorCode);
				}
			});
			passcodeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(final DialogInterface dialog) {

					CompanionUtilPassCodeActivity.this.finishResult(3,
							CompanionUtilPassCodeActivity.this.errorCode);
				}
			});
			// Skips showing the dialog on a finishing activity.
			if (!isFinishing()) {
				passcodeDialog.show();
			}
		}
	}

	private boolean isValidPasscode(final String passcodeStr) {
		if (passcodeStr == null) {
			return false;
		}
		// Checks that the string holds ASCII digits 0 to 9 only. The length check then requires
		// exactly four.
		final boolean result = passcodeStr.matches("^[\\u0030-\\u0039]+$");
		return result && (passcodeStr.length() == 4.0F);
	}

	/**
	 * Finish activity with result
	 *
	 * @param result return value of onActivityResult
	 */
	private void finishWithResult(final int result) {
		finishResult(result, 0);
	}

	/**
	 * Finish activity with result and error code
	 *
	 * @param result    return value of onActivityResult
	 * @param errorCode error code
	 */
	private void finishResult(final int result, final int errorCode) {
		// Runs once: STATE_SUSPEND guards repeat calls from dialogs, timeouts and back presses.
		if (CompanionUtilPassCodeActivity.this.state != STATE_SUSPEND) {
			Logger.info(TAG, "finishResult");

			setState(STATE_SUSPEND);
			// Command 5 is sent only for non-success results. A successful login leaves the
			// session alone, and the finish() call below skips command 5 because the state is
			// already STATE_SUSPEND.
			if (result != RESULT_OK) {
				if (this.sessionController != null) {
					this.sessionController
							.serviceCommand(5, null);
				}
			}
			final Intent retintent = new Intent();
			final Bundle bundle = new Bundle();

			// The caller reads the detail from the "errorDetail" extra. For finishWithResult it is
			// 0.
			bundle.putInt("errorDetail", errorCode);
			retintent.putExtras(bundle);
			setResult(result, retintent);
			finish();
		}
	}
}
