/*
 * Connects to a remote server through a bound session service, asks it to boot an app, and returns
 * the outcome to the caller with setResult. Binding in onCreate leads to onServiceConnected, which
 * fetches the server data and title list. It then starts a session when start_mode is 0, or goes
 * straight to the game boot. Service callbacks arrive in onResultReady and are re-posted as
 * Handler messages, so handleSessionResponse and handleBootResult run from the handler and are
 * gated by the state field. Delayed messages act as timeouts and an auto-close. The dialogs and
 * finishWithResult set state to -1, after which every queued message is ignored.
 */
package com.ralverio.companionutil;

import com.alvilia.psxandroid.util.Logger;
import android.app.Activity;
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
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class CompanionUtilConnectingActivity extends CompanionUtilBaseActivity implements CompanionUtilResultListener {
    private static final String TAG = CompanionUtilConnectingActivity.class.getSimpleName();

    /**
     * Holds the activity only weakly, so delayed messages (up to 600000 ms) cannot keep a finished
     * activity alive. Message codes: 1 session response, 2 boot result, 3 auto close, 5 app start
     * timeout, 6 connection timeout, 7 rest mode, 8 status text refresh.
     */
    private final ConnectingHandler handler = new ConnectingHandler(this);

    private Button cancelButton;
    // -1: finished, 0: session, 1: pin/pass code, 2: game boot, 3: complete
    private int state;
    /**
     * Mapped code of the last error or retry dialog that was built; the dialogs' button and cancel
     * handlers read it when finishing.
     */
    private int errorCode;
    private CompanionUtilSessionManager sessionClient;
    private CompanionUtilErrorDialog errorDialog;
    private CompanionUtilErrorDialog retryDialog;
    private ConfirmDialog closeAppDialog;
    /**
     * Taken from the start_mode extra; 0 runs the session step first, any other value skips
     * straight to the game boot.
     */
    private int startMode;
    private CompanionUtilAdjustProgressView progressView;
    private CompanionUtilServerData serverInfo = null;
    
    /**
     * -1 means no status text; kept in a field so setupViews can restore the text after the layout
     * is rebuilt.
     */
    private int statusResId = -1;
    private String serverName = "";
    /**
     * Filled from a BootResultPacket; 0 means no app is known, which makes sendCloseAppRequest do
     * nothing.
     */
    private int appId = 0;
    private String appTitle = null;
    private String appSubtitle = null;
    private String npTitleId = null;
    private String runningAppName = null;
    /**
     * Result of service command 25; it is passed into every boot request and searched by
     * findConnectableTitle.
     */
    private ArrayList<String> connectableTitles = null;
    /**
     * Chooses the message of the close-app dialog.
     */
    private int bootMode = 0;

    private static class ConnectingHandler extends Handler {
        private final WeakReference<CompanionUtilConnectingActivity> activityRef;

        public ConnectingHandler(final CompanionUtilConnectingActivity activity) {
            super();
            activityRef = new WeakReference<CompanionUtilConnectingActivity>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            Logger.verbose(TAG, "what[" + msg.what + "]");
            final CompanionUtilConnectingActivity activity = activityRef.get();
            // Drops messages once the activity is gone, finishing or already finished, so a late
            // timeout or response cannot restart a flow after the result has been set.
            if (activity == null || activity.isFinishing() || activity.state == -1) {
                return;
            }
            switch (msg.what) {
            case 1:
                activity.handleSessionResponse(msg.obj);
                break;
            case 2:
                activity.handleBootResult(msg.obj);
                break;
            case 3:
                // auto close
                if (activity.state == 3) {
                    activity.finishConnecting(Activity.RESULT_OK);
                }
                break;
            case 5:
                // application start timeout
                if (activity.state == 2) {
                    // Tells the service to stop with command 16 and removes any queued boot result
                    // so it cannot be handled twice. A synthetic result 2050 then goes through the
                    // normal path and, being neither 0, 10 nor 31, ends in showRetryDialog.
                    activity.sessionClient.serviceCommand(16, null);
                    activity.handler.removeMessages(2);
                    msg.obj = new BootResultPacket(2050);
                    activity.handleBootResult(msg.obj);
                }
                break;
            case 6:
                // connection timeout
                if (activity.state == 0) {
                    // Same pattern for the session step: command 5, drop queued session responses,
                    // then a synthetic event 2051 reaches the default branch of
                    // handleSessionResponse and shows the error dialog.
                    activity.sessionClient.serviceCommand(5, null);
                    activity.handler.removeMessages(1);
                    msg.obj = new CompanionUtilEvent(2051, 0);
                    activity.handleSessionResponse(msg.obj);
                }
                break;
            case 7:
                // server went into rest mode while connecting
                if (activity.state == 0) {
                    // Unlike the timeout above, rest mode feeds code 2050 into the error dialog.
                    activity.sessionClient.serviceCommand(5, null);
                    activity.handler.removeMessages(1);
                    msg.obj = new CompanionUtilEvent(2050, 0);
                    activity.handleSessionResponse(msg.obj);
                }
                break;
            case 8:
                activity.updateStatusText();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Cancel ends the activity with RESULT_CANCELED and error detail 0.
     */
    class CancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            finishConnecting(Activity.RESULT_CANCELED);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startMode = getIntent().getIntExtra("start_mode", 0);

        //Abandon the title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Binding completes asynchronously, so sessionClient stays null and nothing is sent until
        // onServiceConnected runs.
        final Intent it = new Intent(this, CompanionUtilSessionService.class);
        this.bindService(it, this.serviceConnection, Context.BIND_AUTO_CREATE);

        setupViews();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.debug(TAG, "onConfigurationChanged");
        // The layout is inflated again, so views are re-fetched and their texts restored from
        // statusResId and serverName.
        setupViews();
    }

    /**
     * Holds an activity result that arrived before the service was bound; onServiceConnected
     * replays it instead of starting a new connection.
     */
    PendingResult pendingResult = null;

    private static class PendingResult {
        int requestCode;
        int resultCode;
        Intent data;

        PendingResult(final int requestCode, final int resultCode, final Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    private void setupViews() {
        setContentView(getLayoutId("companionutil_layout_activity_connecting"));
        cancelButton = (Button)findViewById(getViewId("com_ralverio_companionutil_id_connecting_cancel_button"));
        cancelButton.setOnClickListener(new CancelClickListener());

        TextView statusText = (TextView)findViewById(getViewId("com_ralverio_companionutil_id_connecting_status_text"));
        statusText.setText((statusResId != -1) ? getResources().getString(statusResId) : "");
        statusText.setText((statusResId != -1) ? getResources().getString(statusResId) : "");

        progressView = (CompanionUtilAdjustProgressView)findViewById(getViewId("com_ralverio_companionutil_id_phone_loading_image_view"));
        // The layout may lack the progress view, so every use of it checks for null.
        if (progressView != null) {
            progressView.startAnimations();
        }

        // set connected machine name
        ((TextView)findViewById(getViewId("com_ralverio_companionutil_id_connecting_name_text"))).setText(serverName);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        boolean result;
        // Only the Back key-down is consumed and turned into a cancel; Back key-up and all other
        // keys keep the default handling.
        switch (event.getAction()) {
        case KeyEvent.ACTION_DOWN:
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                finishConnecting(Activity.RESULT_CANCELED);
                result = true;
                break;
            default:
                result = super.dispatchKeyEvent(event);
                break;
            }
            break;
        default:
            result = super.dispatchKeyEvent(event);
            break;
        }
        return result;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Animations run only while the activity is visible and restart in onStart.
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

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            Logger.debug(TAG, "onServiceConnected");

            // The cast expects the binder of CompanionUtilSessionService; a null service leaves
            // the activity waiting with no session started.
            sessionClient = ((CompanionUtilSessionService.SessionServiceBinder)service).getService();
            if (sessionClient == null) {
                Logger.error(TAG, "getService() is failed");
                return;
            }
            // Registered before any command is sent, so replies reach onResultReady.
            sessionClient.registerCallback(CompanionUtilConnectingActivity.this);

            // Command 2 returns the server data; if it fails, the activity finishes with result
            // code 3 and that fixed error detail.
            String[] temp = sessionClient.serviceCommand(2, null);
            CommandResponse response = new CommandResponse(temp);
            if (response.isError()) {
                Logger.error(TAG, "fail to get ServerData");
                finishWithResult(3, -2131228415);
                return;
            }

            serverInfo = response.getServerData();
            Logger.info(TAG, "guid = " + serverInfo.getGuid());
            Logger.info(TAG, "addr = " + serverInfo.getAddress());
            Logger.info(TAG, "name = " + serverInfo.getName());
            Logger.info(TAG, "port = " + serverInfo.getPort());
            Logger.info(TAG, "status = " + serverInfo.getStatus());

            temp = sessionClient.serviceCommand(25, null);
            response = new CommandResponse(temp);
            // The error state of this response is not checked, and findConnectableTitle also
            // accepts a null list.
            connectableTitles = response.getTitleList();

            // A replayed result takes priority, and onActivityResult then goes on to the boot step
            // or finishes.
            if (pendingResult != null) {
                onActivityResult(pendingResult.requestCode, pendingResult.resultCode, pendingResult.data);
            } else if (startMode == 0) {
                // Status 2 (shown as rest by updateStatusText) gets a 180000 ms connection timeout
                // and any other status 60000 ms. The timeout is queued before the session starts.
                if (serverInfo.getStatus() == 2) {
                    handler.sendMessageDelayed(handler.obtainMessage(6), 180000L);
                } else {
                    handler.sendMessageDelayed(handler.obtainMessage(6), 60000L);
                }
                startConnecting();
            } else {
                startGameBoot();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            Logger.debug(TAG, "onServiceDisconnected");
            // Unregisters and clears the client so that onDestroy does not send commands to a
            // service that is gone.
            if (sessionClient != null) {
                sessionClient.unregisterCallback(CompanionUtilConnectingActivity.this);
                sessionClient = null;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (progressView != null) {
            progressView.resetSlots();
        }
        if (sessionClient != null) {
            // Command 22 is sent while the callback is still registered, then the binding is
            // released.
            sessionClient.serviceCommand(22, null);
            sessionClient.unregisterCallback(CompanionUtilConnectingActivity.this);
            sessionClient = null;
        }
        this.unbindService(this.serviceConnection);
        // Removes every message code the handler uses, so no timeout or auto close runs after
        // destruction.
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        handler.removeMessages(5);
        handler.removeMessages(6);
        handler.removeMessages(7);
        handler.removeMessages(8);

        // Dismissing the dialogs here keeps them from outliving the destroyed activity's window.
        dismissErrorDialog();
        dismissRetryDialog();
        dismissCloseAppDialog();
    }

    @Override
    public void finish() {
        // Catches finish calls that bypassed finishWithResult. Because that method sets state to
        // -1 first, command 5 is not sent twice.
        if (state != -1) {
            state = -1;
            if (sessionClient != null) {
                sessionClient.serviceCommand(5, null);
            }
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Logger.debug(TAG, "onActivityResult requestCode[" + requestCode + "]" +
                ",resultCode[" + resultCode + "]");
        // Results that arrive before the service is bound are parked in pendingResult and replayed
        // from onServiceConnected.
        if (sessionClient == null) {
            pendingResult = new PendingResult(requestCode, resultCode, data);
            return;
        }
        pendingResult = null;
        switch (requestCode) {
        case 0:
        case 1:
            // Request codes 0 (PIN) and 1 (pass code) both reset state to 0. A failure then counts
            // as the session phase in finishWithResult, which clears the notification and sends
            // command 5.
            state = 0;
            if (resultCode == Activity.RESULT_OK) {
                startGameBoot();
            } else {
                // Expects the code-entry activity to return an Intent with an errorDetail extra on
                // failure.
                finishWithResult(resultCode, data.getExtras().getInt("errorDetail"));
            }
            break;
        default:
            Logger.error(TAG, "onActivityResult default");
            break;
        }
    }
    /**
     * Status 1 selects the running text, status 2 the rest text, and any other status clears it.
     */
    private void updateStatusText() {
        statusResId = -1;
        if (serverInfo.getStatus() == 1) {
            statusResId = getStringId("com_ralverio_companionutil_msg_comp_running");
        } else if (serverInfo.getStatus() == 2) {
            statusResId = getStringId("com_ralverio_companionutil_msg_comp_rest");
        }
        TextView statusText = (TextView)findViewById(getViewId("com_ralverio_companionutil_id_connecting_status_text"));
        statusText.setText((statusResId != -1) ? getResources().getString(statusResId) : "") ;
    }

    private void startConnecting() {
        // Clearing the reference lets a new session error open a fresh dialog, since
        // showErrorDialog only builds one when none exists.
        errorDialog = null;
        resetSessionState();

        // gui
        TextView nameText = (TextView)findViewById(getViewId("com_ralverio_companionutil_id_connecting_name_text"));
        serverName = serverInfo.getAddress();
        nameText.setText(serverName);
        updateStatusText();

        TextView statusText = (TextView)findViewById(getViewId("com_ralverio_companionutil_id_connecting_progress_text"));
        statusText.setText(getResources().getString(getStringId("com_ralverio_companionutil_msg_comp_connecting")));

        final ConcurrentHashMap<String, Object> param = new ConcurrentHashMap<String, Object>();
        param.put("ServerData", serverInfo);
        // Command 3 starts the session. Responses come back as handler messages that run after
        // this method returns, so state is already 0 when they are checked.
        sessionClient.serviceCommand(3, param);
        state = 0;
    }

    private void handleSessionResponse(final Object obj) {
        // Only the session phase accepts responses; states 1 to 3 ignore late or duplicate events.
        if (state != 0) {
            return;
        }
        final int result = ((CompanionUtilEvent)obj).getCode();
        // Any session response, including a synthetic one, cancels both the connection timeout and
        // a queued rest-mode message.
        handler.removeMessages(6);
        handler.removeMessages(7);
        switch (result) {
        case 20: {
            final Intent it = new Intent(this, CompanionUtilPinCodeActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(it, 0);
            // State 1 blocks further session responses until onActivityResult resets it.
            state = 1;
            break;
        }
        case 22: {
            final Intent it = new Intent(this, CompanionUtilPassCodeActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(it, 1);
            state = 1;
            break;
        }
        case 0:
            // notification
            CompanionUtilNotifier.showNotification(this, serverInfo.getGuid());
            // Event 0 means the session is up, so the notification is shown and the boot step
            // begins.
            startGameBoot();
            break;
        default:
            showErrorDialog(result);
            break;
        }
    }

    /**
     * Called after a successful session, after code entry, directly when start_mode is not 0, and
     * again when the close-app dialog retries.
     */
    private void startGameBoot() {
        // gui
        TextView nameText = (TextView)findViewById(getViewId("com_ralverio_companionutil_id_connecting_name_text"));
        serverName = serverInfo.getAddress();
        nameText.setText(serverName);

        TextView statusText = (TextView)findViewById(getViewId("com_ralverio_companionutil_id_connecting_status_text"));
        statusResId = getStringId("com_ralverio_companionutil_msg_comp_connected");
        statusText.setText(getResources().getString(statusResId));

        TextView progressText = (TextView)findViewById(getViewId("com_ralverio_companionutil_id_connecting_progress_text"));
        progressText.setText(getResources().getString(getStringId("com_ralverio_companionutil_msg_comp_app_starting")));


        handler.removeMessages(3);
        handler.removeMessages(5);
        handler.removeMessages(6);

        // The 2000 ms auto close sets a minimum display time. A boot result at 500 ms sets state 3
        // and finishing waits until message 3 fires at 2000 ms; a result at 3000 ms finishes at
        // once.
        handler.sendMessageDelayed(handler.obtainMessage(3), 2000L);
        handler.sendMessageDelayed(handler.obtainMessage(5), 600000L);

        try {
            // appId is 0 on the first attempt, or the value from the previous boot result when
            // retried from the close-app dialog.
            GameBootRequest req = new GameBootRequest(appId, 0, connectableTitles);
            final String[] obj = sessionClient.serviceCommand(24, req);
            final CommandResponse response = new CommandResponse(obj);
            Logger.verbose(TAG, "serviceCommand(SERVICE_COMMAND_GAME_BOOT2[" + response.getValue(0) + "]");
            // A value of 3 is treated as a failed session. state is left unchanged rather than set
            // to 2, so later boot results are ignored while the retry dialog shows.
            if (response.getValue(0) == 3) {
                Logger.warn(TAG, "ERROR_SESSION_FAILED");
                showRetryDialog(-2131228415);
            } else {
                state = 2;
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception:" + e.getClass());
            Logger.warn(TAG, "ERROR_SESSION_FAILED");
            showRetryDialog(-2131228415);
        }
    }

    /**
     * Does nothing when no app id is known, for example after a legacy packet reset appId to 0.
     */
    private void sendCloseAppRequest() {
        if (appId != 0) {
            // Send close app command.
            StopRequestPacket packet = new StopRequestPacket(appId);
            sessionClient.serviceCommand(29, packet);
        }
    }

    /**
     * Accepts results only in state 2. The legacy packet carries only a result code, so all app
     * fields are reset to null or 0.
     */
    private void handleBootResult(final Object obj) {
        if (state != 2) {
            return;
        }

        int result;

        if (obj instanceof BootResultPacket) {
            Logger.debug(TAG, "recv CompanionUtilPacketBootResult2");
            final BootResultPacket packet = (BootResultPacket)obj;
            result = packet.getResultCode();
            appTitle = packet.getTitle();
            appSubtitle = packet.getSubtitle();
            bootMode = packet.getBootMode();
            appId = packet.getAppId();
            npTitleId = packet.getNpTitleId();
            runningAppName = packet.getRunningAppName();
        } else {
            Logger.debug(TAG, "recv CompanionUtilPacketBootResult");
            final LegacyBootResultPacket packet = (LegacyBootResultPacket)obj;
            result = packet.getResultCode();
            appTitle = null;
            appSubtitle = null;
            bootMode = 0;
            appId = 0;
            npTitleId = null;
            runningAppName = null;
        }
        switch (result) {
        // Codes 0 and 10 both count as success. Finishing happens at once only if the auto-close
        // delay has already run out.
        case 0:
        case 10:
            state = 3;
            if (!handler.hasMessages(3)) {
                finishConnecting(Activity.RESULT_OK);
            }
            break;
        // Code 31 asks the user whether the running app should be closed; every other code ends in
        // the retry dialog.
        case 31:
            showCloseAppDialog();
            break;
        default:
            showRetryDialog(result);
            break;
        }
    }

    /**
     * Only one error dialog exists at a time, and a second call while it is shown is dropped with
     * the first errorCode kept. OK and cancel both finish with result code 3 and the mapped code.
     */
    private void showErrorDialog(final int oriCode) {
        final String errorMessage = CompanionUtilErrorMessages.getMessage(this, oriCode);

        if (errorDialog == null) {
            errorCode = CompanionUtilErrorCodeMapper.map(oriCode);
            errorDialog = new CompanionUtilErrorDialog(this);
            errorDialog.setMessage(errorMessage);
            errorDialog.setButton(getResources().getString(getStringId("com_ralverio_companionutil_msg_ok")),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            dismissErrorDialog();
                            finishWithResult(3, errorCode);
                        }
                    });
            errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    dismissErrorDialog();
                    finishWithResult(3, errorCode);
                }
            });
            if (!isFinishing()) {
                errorDialog.show();
            }
        }
    }

    private void dismissErrorDialog() {
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    /**
     * Besides building the dialog, it stops the boot timeout, the connection timeout and the auto
     * close so none of them fire behind the dialog. OK and cancel both finish with result code 3
     * and the shared errorCode.
     */
    private void showRetryDialog(final int oriCode) {
        final String errorMessage = CompanionUtilErrorMessages.getRetryMessage(this, oriCode);

        if (retryDialog == null) {
            errorCode = CompanionUtilErrorCodeMapper.map(oriCode);

            handler.removeMessages(5);
            handler.removeMessages(6);
            handler.removeMessages(3);

            retryDialog = new CompanionUtilErrorDialog(this);
            retryDialog.setMessage(errorMessage);
            retryDialog.setButton(getResources().getString(getStringId("com_ralverio_companionutil_msg_ok")),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            dismissRetryDialog();
                            finishWithResult(3, errorCode);
                        }
                    });
            retryDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    dismissRetryDialog();
                    finishWithResult(3, errorCode);
                }
            });
            if (!isFinishing()) {
                retryDialog.show();
            }
        }
    }

    private void dismissRetryDialog() {
        if (retryDialog != null) {
            retryDialog.dismiss();
            retryDialog = null;
        }
    }

    /**
     * Stops the same three delayed messages as the retry dialog. The message depends on bootMode
     * (2, 3, otherwise plural when both title and subtitle are known).
     */
    private void showCloseAppDialog() {
        if (closeAppDialog == null) {
            handler.removeMessages(5);
            handler.removeMessages(6);
            handler.removeMessages(3);

            closeAppDialog = new ConfirmDialog(this);

            String message = null;

            switch (bootMode) {
            case 2:
                message = getString(getStringId("com_ralverio_companionutil_msg_app_close_and_start_again"));
                break;
            case 3:
                message = getString(getStringId("com_ralverio_companionutil_msg_suspend_application_conf"));
                break;
            default:
                if (appTitle != null && appSubtitle != null) {
                    message = getString(getStringId("com_ralverio_companionutil_msg_close_following_application_plural"));
                } else {
                    message = getString(getStringId("com_ralverio_companionutil_msg_close_following_application"));
                }
                break;
            }
            closeAppDialog.setMessage(message);

            if (appTitle != null && appSubtitle != null) {
                closeAppDialog.setTitleAndSubtitle(appTitle, appSubtitle);
            } else {
                closeAppDialog.setTitle(appTitle);
            }

            closeAppDialog.setPositiveListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // state is still 2 here, so startGameBoot can accept the next boot
                            // result and the cycle repeats.
                            dismissCloseAppDialog();
                            // retry to start game.
                            startGameBoot();
                        }
                    });
            closeAppDialog.setNegativeListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            dismissCloseAppDialog();
                            // Cancel and the negative button both send a stop request for appId,
                            // then end with RESULT_CANCELED.
                            sendCloseAppRequest();
                            finishConnecting(Activity.RESULT_CANCELED);
                        }
                    });
            closeAppDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    dismissCloseAppDialog();
                    sendCloseAppRequest();
                    finishConnecting(Activity.RESULT_CANCELED);
                }
            });
            if (!isFinishing()) {
                closeAppDialog.show();
            }
        }
    }

    private void dismissCloseAppDialog() {
        if (closeAppDialog != null) {
            closeAppDialog.dismiss();
            // Listeners are cleared after dismissing so the dropped dialog no longer refers to
            // this activity's callbacks.
            closeAppDialog.setPositiveListener(null);
            closeAppDialog.setNegativeListener(null);
            closeAppDialog = null;
        }
    }

    /**
     * Re-initialises the companion state and blanks the stored account id and name before every
     * new session.
     */
    private void resetSessionState() {
        CompanionInitializer.init(getApplicationContext());

        final AccountStore store = AccountStore.getInstance();
        store.setAccountId("");
        store.setAccountName("");
    }

    private String findConnectableTitle(final String npTitleId) {
        // titles are matched on their first 9 characters
        if (connectableTitles != null && npTitleId != null && npTitleId.length() >= 9) {
            for (int i = 0; i < connectableTitles.size(); i++) {
                final String tmp = connectableTitles.get(i);
                if (tmp.startsWith(npTitleId.substring(0, 9))) {
                    return tmp;
                }
            }
        }
        return null;
    }

    /**
     * Shortcut for finishWithResult with error detail 0.
     */
    private void finishConnecting(final int result) {
        finishWithResult(result, 0);
    }
    
    private void finishWithResult(final int result, final int errorDetail) {
        // state -1 makes this method run at most once; later calls from timers or dialogs do
        // nothing.
        if (state != -1) {
            // Only a failure during the session phase clears the notification.
            if (state == 0 && result != Activity.RESULT_OK) {
                CompanionUtilNotifier.clearNotification(this);
            }
            // Command 5 is sent while still in the session phase, or whenever the result code is
            // 101.
            if ((state == 0 || result == 101) && sessionClient != null) {
                sessionClient.serviceCommand(5, null);
            }
            state = -1;

            Logger.verbose(TAG, "finishResult");
            final Intent resultIntent = new Intent();
            final Bundle bundle = new Bundle();
            bundle.putInt("errorDetail", errorDetail);
            // Only a successful result carries the running app name and the matching connectable
            // title; errorDetail is always set.
            if (result == Activity.RESULT_OK) {
                bundle.putString("runningAppName", runningAppName);
                bundle.putString("connectableGameNpTitleId", findConnectableTitle(npTitleId));
            }
            resultIntent.putExtras(bundle);
            setResult(result, resultIntent);
            finish();
        }
    }

    @Override
    public void onResultReady(final int recv, final Object obj) {
        Logger.verbose(TAG, "onResultReady recv[" + recv + "]");
        Message msg = handler.obtainMessage();
        switch (recv) {
        case 0:
            msg.what = 1;
            msg.obj = obj;
            handler.sendMessage(msg);
            break;

        case 1:
        case 13:
            msg.what = 2;
            msg.obj = obj;
            handler.sendMessage(msg);
            break;
        case 11:
            final CompanionUtilServerData serverData = (CompanionUtilServerData)obj;
            // Only updates for the server being connected are used. A switch to status 2 replaces
            // the pending connection timeout with an immediate rest message, which acts only in
            // state 0.
            if (serverInfo.getGuid().equals(serverData.getGuid())) {
                serverInfo = serverData;

                handler.sendMessage(handler.obtainMessage(8));

                if (serverInfo.getStatus() == 2) {
                    handler.removeMessages(6);
                    handler.sendMessage(handler.obtainMessage(7));
                }
            }
            break;
        case 20:
            finishConnecting(Activity.RESULT_CANCELED);
            break;
        default:
            break;
        }
    }
}
