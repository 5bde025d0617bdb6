/*
 * Binds the session service on create. Once it connects, the main thread checks the session and
 * starts the console's viewer, setting started. Service events arrive on other threads and are
 * posted to a handler that holds the activity weakly; comment events use their event number as the
 * message code. Both finishWithResult and onDestroy call endCommentViewer, which sends the end
 * command once.
 */
package com.alvilia.psxandroid.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralverio.companionutil.CommandResponse;
import com.ralverio.companionutil.CommentViewerNewComment;
import com.ralverio.companionutil.CommentViewerNewCommentHalf;
import com.ralverio.companionutil.CompanionUtilErrorDialog;
import com.ralverio.companionutil.CompanionUtilResultListener;
import com.ralverio.companionutil.CompanionUtilSessionManager;
import com.ralverio.companionutil.CompanionUtilSessionService;
import com.alvilia.psxandroid.ActivityHandler;
import com.alvilia.psxandroid.BaseActivity;
import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.util.AppState;
import com.alvilia.psxandroid.util.Logger;

/**
 * The console's comment viewer: starts it on the console (session command 31), lists the comments the console
 * relays (events 16 and 17), ends it (command 32) when the screen closes and returns to the screen that opened it.
 * A lost session shows the lost-connection dialog.
 */
public class CommentViewerActivity extends BaseActivity implements CompanionUtilResultListener {

    private static final String TAG = CommentViewerActivity.class.getSimpleName();
    /**
     * MSG_CONNECTED and MSG_DISCONNECTED stay clear of 16 and 17, which are used directly as
     * message codes.
     */
    private static final int MSG_CONNECTED = 1;
    private static final int MSG_DISCONNECTED = 101;

    private CompanionUtilSessionManager sessionClient;
    private Handler handler;
    private ArrayAdapter<String> comments;
    private CompanionUtilErrorDialog disconnectDialog;
    private boolean slideOut;
    /**
     * True only between sending the start command and sending the end command.
     */
    private boolean started;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service's local binder hands over the session manager. The callback is
            // registered before MSG_CONNECTED is posted, so events can arrive from then on.
            sessionClient = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
            sessionClient.registerCallback(CommentViewerActivity.this);
            handler.sendEmptyMessage(MSG_CONNECTED);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the service connection is lost unexpectedly; onDestroy
            // then skips unregistering.
            sessionClient = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // slideOut picks the closing animation in finishWithResult.
            slideOut = extras.getBoolean("slideOut", false);
            if (extras.getBoolean("fullScreen", false)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
        setContentView(R.layout.layout_activity_comment_viewer);
        comments = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.comment_viewer_list)).setAdapter(comments);
        // The handler must exist before bindService, since onServiceConnected posts to it.
        handler = new MainHandler(this);
        AppState.registerScreen(TAG);
        bindService(new Intent(this, CompanionUtilSessionService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();
        AppState.unregisterScreen(TAG);
        // Removed so that a late MSG_CONNECTED cannot start the viewer on a screen that is being
        // destroyed.
        handler.removeMessages(MSG_CONNECTED);
        handler.removeMessages(MSG_DISCONNECTED);
        // Ends the viewer while sessionClient is still set; after the lines below, the command
        // could no longer be sent.
        endCommentViewer();
        if (sessionClient != null) {
            sessionClient.unregisterCallback(this);
            sessionClient = null;
        }
        unbindService(serviceConnection);
        dismissDialog();
    }

    @Override
    public void onBackPressed() {
        // Back counts as a normal close with RESULT_OK, whereas a lost session closes with
        // RESULT_CANCELED.
        finishWithResult(Activity.RESULT_OK);
    }

    /** Events of the session service, from its threads: each goes to the main thread. */
    @Override
    public void onResultReady(int event, Object data) {
        Logger.debug(TAG, "onResultReady [" + event + "] " + data);
        if (event == 8) {
            // Event 8 is the one that raises the lost-connection dialog; events other than 8, 16
            // and 17 are ignored.
            handler.sendEmptyMessage(MSG_DISCONNECTED);
        } else if (event == 16 || event == 17) {
            // The event payload travels as obj and is cast in the handler according to the code.
            handler.sendMessage(handler.obtainMessage(event, data));
        }
    }

    private void finishWithResult(int result) {
        // Guards against a second close, for example the dialog's button and its cancel both
        // firing, so the end command and the result happen once.
        if (isFinishing()) {
            return;
        }
        endCommentViewer();
        setResult(result);
        finish();
        // The exit animation is set right after finish so that it replaces the default transition.
        if (slideOut) {
            overridePendingTransition(0, R.anim.companionutil_anim_slide_out_osk);
        } else {
            overridePendingTransition(0, 0);
        }
    }

    /** The console's comment viewer ends once, when the screen closes. */
    private void endCommentViewer() {
        if (started && sessionClient != null) {
            // Cleared before the command, so a repeat call does nothing.
            started = false;
            sessionClient.serviceCommand(32, null);
        }
    }

    private void showDisconnectedDialog() {
        // At most one lost-connection dialog is shown; a further disconnect event while it shows
        // is ignored.
        if (isFinishing() || disconnectDialog != null) {
            return;
        }
        disconnectDialog = new CompanionUtilErrorDialog(this);
        disconnectDialog.setMessage(getResources().getString(R.string.msg_comp_error_disconnected));
        disconnectDialog.setButton(getResources().getString(R.string.com_ralverio_companionutil_msg_ok),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishWithResult(Activity.RESULT_CANCELED);
                    }
                });
        // Cancelling the dialog closes the screen the same way as its button.
        disconnectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finishWithResult(Activity.RESULT_CANCELED);
            }
        });
        disconnectDialog.show();
    }

    private void dismissDialog() {
        if (disconnectDialog != null) {
            disconnectDialog.dismiss();
            disconnectDialog = null;
        }
    }

    private static class MainHandler extends ActivityHandler {

        MainHandler(Activity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The weak reference is empty once the activity has been collected, and the message is
            // then dropped.
            CommentViewerActivity activity = (CommentViewerActivity) activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
            case MSG_CONNECTED:
                // A session that is gone shows the dialog; else the console starts its comment viewer.
                if (new CommandResponse(activity.sessionClient.serviceCommand(0, null)).isError()) {
                    activity.showDisconnectedDialog();
                } else {
                    activity.sessionClient.serviceCommand(31, null);
                    // Set only after the start command, so the end command is sent only for a
                    // viewer this screen started.
                    activity.started = true;
                }
                break;
            case MSG_DISCONNECTED:
                activity.showDisconnectedDialog();
                break;
            case 16:
                // Each comment is appended to the adapter, which refreshes the list. Codes 16 and
                // 17 carry different payload types.
                activity.comments.add(((CommentViewerNewComment) msg.obj).getValue());
                break;
            case 17:
                activity.comments.add(((CommentViewerNewCommentHalf) msg.obj).getValue());
                break;
            default:
                break;
            }
        }
    }
}
