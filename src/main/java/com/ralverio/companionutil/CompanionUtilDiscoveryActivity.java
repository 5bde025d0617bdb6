/*
 * Shows a list of servers found by a bound session service and returns the one the user picks to
 * the calling activity. onCreate binds the service. Once it connects over Wi-Fi, the activity
 * registers itself as the result listener and sends command 22 and then 21 to restart the search.
 * onResultReady turns service events into messages for DiscoveryHandler, which changes the adapter
 * on the thread that created it in onCreate. onStart restarts the search, onStop stops it unless a
 * pick was made, and releaseSession undoes the registration and the binding. Every exit through a
 * pick, Cancel or the error dialog puts a "ServerData" extra in the result.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements CompanionUtilResultListener so the bound service can push discovery events into
 * onResultReady.
 */
public class CompanionUtilDiscoveryActivity extends ListBaseActivity implements CompanionUtilResultListener {
    private static final String TAG = CompanionUtilDiscoveryActivity.class.getSimpleName();

    private Button cancelButton = null;

    private CompanionUtilSessionManager sessionService = null;
    /**
     * Set right after bindService, whether or not the connection ever succeeds, so that
     * releaseSession knows an unbindService call is still owed.
     */
    private boolean bound;
    private ArrayList<CompanionUtilServerData> serverDataList = null;
    private ServerDataAdapter adapter = null;

    private DiscoveryHandler handler = null;
    /**
     * Set only by a list pick, which tells onStop not to send the stop command.
     */
    private boolean resultDelivered = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Checked at connect time: without Wi-Fi the service is never stored or registered, so
            // onStart cannot restart the search and only the error dialog is shown.
            if (isWifiConnected(CompanionUtilDiscoveryActivity.this)) {
                Logger.d(TAG, "onServiceConnected");
                sessionService = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
                if (sessionService == null) {
                    Logger.e(TAG, "getService() is failed");
                }
                else {
                    sessionService.registerCallback(CompanionUtilDiscoveryActivity.this);

                    // STOP SearchMedia
                    sessionService.serviceCommand(22, null);

                    // START SearchMedia
                    String[] result = sessionService.serviceCommand(21, null);
                    // A reply whose first element is "false" counts as a failed start, and a null
                    // reply counts as success. On failure only the callback is dropped:
                    // sessionService stays set, so onStart and onStop still send commands.
                    if ((result != null) && result[0].equals("false")) {
                        sessionService.unregisterCallback(CompanionUtilDiscoveryActivity.this);

                        showNetworkError();
                    }
                }
            }
            else {
                showNetworkError();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.d(TAG, "onServiceDisconnected");
            if (sessionService != null) {
                sessionService.unregisterCallback(CompanionUtilDiscoveryActivity.this);
                sessionService = null;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bindService(new Intent(this, CompanionUtilSessionService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        bound = true;

        // Created before onServiceConnected can run, because the connection callback is delivered
        // later on the main thread, never inside bindService.
        handler = new DiscoveryHandler(this);

        // Must come before the first setContentView, which initViews performs.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Created once and handed to every adapter that initViews builds, including after
        // configuration changes.
        serverDataList = new ArrayList<>();

        initViews();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.d(TAG, "onConfigurationChanged");

        // Rebuilds the layout, the adapter and the Cancel listener for the new configuration
        // without recreating the activity.
        initViews();
    }

    private void initViews() {
        setContentView(getLayoutId("companionutil_layout_activity_discovery"));

        adapter = new ServerDataAdapter(this, getLayoutId("companionutil_layout_column"), serverDataList);
        setListAdapter(adapter);

        cancelButton = (Button) findViewById(getViewId("com_ralverio_companionutil_id_discovery_cancel_button"));
        cancelButton.setOnClickListener(new CancelClickListener());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tear down only when finishing; an ordinary pause keeps the binding so onStart can
        // restart the search. Clearing sessionService and bound turns the same cleanup in
        // onDestroy into a no-op.
        if (isFinishing()) {
            releaseSession();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // sessionService is null here after a finishing pause, because onPause has already
        // released it.
        if (!resultDelivered && sessionService != null) {
            // Stop SearchMedia if no result data to be delivered to the caller activity.
            sessionService.serviceCommand(22, null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Null on the first start, because binding is still pending and onServiceConnected starts
        // the search itself. On later starts, stale rows are cleared before the stop and start
        // commands.
        if (sessionService != null) {
            adapter.clear();
            // re-start SearchMedia
            sessionService.serviceCommand(22, null);
            sessionService.serviceCommand(21, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "onDestroy");

        // Drops queued discovery messages so none reach the adapter after destruction.
        handler.removeMessages(DiscoveryHandler.MSG_SERVER_FOUND);
        handler.removeMessages(DiscoveryHandler.MSG_NOTIFY_DATASET_CHANGED);
        handler.removeMessages(DiscoveryHandler.MSG_SERVER_LOST);

        releaseSession();
    }

    /** Unbinds whether or not the service connected. */
    private void releaseSession() {
        // The callback is unregistered before unbinding. The bound guard keeps unbindService to
        // one call, because unbinding a connection that is not bound throws
        // IllegalArgumentException.
        if (sessionService != null) {
            sessionService.unregisterCallback(this);
            sessionService = null;
        }
        if (bound) {
            bound = false;
            unbindService(serviceConnection);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        CompanionUtilServerData serverData = (CompanionUtilServerData) l.getItemAtPosition(position);
        // State -1 with error 0 marks a real selection, unlike the state 0 record that Cancel
        // returns.
        serverData.setState(-1);
        serverData.setErrorCode(0);

        Logger.w(TAG, String.format(Locale.ENGLISH, "onListItemClick: %s", serverData.getTitle()));
        Intent data = new Intent();
        data.putExtra("ServerData", serverData);
        setResult(Activity.RESULT_OK, data);

        // Keeps onStop from sending the stop command for this exit.
        resultDelivered = true;
        finish();
    }

    /**
     * Returns true only for an active, connected Wi-Fi network, or on an emulator as decided by
     * CompanionUtilDummyActivity.isEmulator. No active network gives false unless on an emulator.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return (info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) ||
                CompanionUtilDummyActivity.isEmulator();
    }

    /**
     * The OK button and a cancel of the dialog both finish with result code 3 and a state 3 record
     * carrying a fixed error code. The dialog is not shown once the activity is finishing.
     */
    private void showNetworkError() {
        String message = getResources().getString(getStringId("com_ralverio_companionutil_msg_error_network_connection"));
        CompanionUtilErrorDialog dialog = new CompanionUtilErrorDialog(CompanionUtilDiscoveryActivity.this);
        dialog.setMessage(message);
        dialog.setButton(getResources().getString(getStringId("com_ralverio_companionutil_msg_ok")), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CompanionUtilServerData serverData;
                serverData = new CompanionUtilServerData("", "", "", 0);
                serverData.setState(3);
                serverData.setErrorCode(-2131228671);

                Intent data = new Intent();
                data.putExtra("ServerData", serverData);
                setResult(3, data);
                finish();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                CompanionUtilServerData serverData;
                serverData = new CompanionUtilServerData("", "", "", 0);
                serverData.setState(3);
                serverData.setErrorCode(-2131228671);

                Intent data = new Intent();
                data.putExtra("ServerData", serverData);
                setResult(3, data);
                finish();
            }
        });

        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Returns RESULT_OK with an empty state 0 record and explicitly stops the search before
     * finishing.
     */
    class CancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            CompanionUtilServerData serverData = new CompanionUtilServerData("", "", "", 0);
            serverData.setState(0);
            serverData.setErrorCode(0);

            Logger.d(TAG, String.format(Locale.ENGLISH, "onButtonCancelClick: %s", serverData.getTitle()));
            Intent result = new Intent();
            result.putExtra("ServerData", serverData);
            setResult(Activity.RESULT_OK, result);

            if (sessionService != null) {
                sessionService.serviceCommand(22, null);
            }
            finish();
        }
    }

    @Override
    public void onResultReady(int method, Object data) {
        Logger.w(TAG, "onResultReady recv[" + method + "]");
        // Method ids 9, 10 and 11 become found, lost and changed messages, and 20 finishes without
        // setting a result. Any other id is ignored.
        switch (method) {
            case 9:
                Message message = Message.obtain(handler, DiscoveryHandler.MSG_SERVER_FOUND, data);
                handler.sendMessage(message);
                break;
            case 10:
                message = Message.obtain(handler, DiscoveryHandler.MSG_SERVER_LOST, data);
                handler.sendMessage(message);
                break;
            case 11:
                handler.sendMessage(Message.obtain(handler, DiscoveryHandler.MSG_NOTIFY_DATASET_CHANGED, data));
                break;
            case 20:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Static, and holds the activity only weakly, so queued messages do not keep a destroyed
     * activity alive. Messages are ignored once the activity is finishing or collected.
     */
    private static class DiscoveryHandler extends Handler {
        private final WeakReference<CompanionUtilDiscoveryActivity> activityRef;
        static final int MSG_SERVER_FOUND = 0;
        static final int MSG_SERVER_LOST = 1;
        static final int MSG_NOTIFY_DATASET_CHANGED = 2;

        public DiscoveryHandler(CompanionUtilDiscoveryActivity activity) {
            activityRef = new WeakReference<CompanionUtilDiscoveryActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CompanionUtilDiscoveryActivity activity = activityRef.get();
            if ((activity != null) && !activity.isFinishing()) {
                switch(msg.what) {
                    case MSG_SERVER_FOUND:
                        activity.adapter.add((CompanionUtilServerData) msg.obj);
                        break;
                    case MSG_SERVER_LOST:
                        // Removal depends on the adapter finding an equal CompanionUtilServerData
                        // already in the list.
                        activity.adapter.remove((CompanionUtilServerData) msg.obj);
                        break;
                    case MSG_NOTIFY_DATASET_CHANGED:
                        activity.adapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
