/*
 * Headless activity that routes a request by its "request_code" extra. For 256 it binds the
 * session service and chains the sign-in (1), discovery (2) and connecting (3) screens with
 * startActivityForResult, then finishes with a "ServerData" result. Codes 258 to 260 echo
 * "result_code" and finish after 500 ms. Codes 261 to 267 hand off to sign-in or authorize screens
 * with FLAG_ACTIVITY_FORWARD_RESULT and finish. onActivityResult needs the bound service, so a
 * result that arrives earlier is parked in pendingResult and replayed from onServiceConnected. A
 * missing network shows a dialog whose dismissal returns a state 3 error record shaped for the
 * request code.
 */
package com.ralverio.companionutil;

import com.alvilia.psxandroid.util.Logger;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;

import java.util.concurrent.ConcurrentHashMap;

public class CompanionUtilDummyActivity extends CompanionUtilBaseActivity implements CompanionUtilResultListener {
    private static final String TAG = CompanionUtilDummyActivity.class.getSimpleName();

    private CompanionUtilSessionManager sessionService = null;
    private boolean bound;
    /**
     * Copied from the launch intent and used by finishWithError to pick the result shape. The
     * requestCode parameter of onActivityResult shadows it.
     */
    private int requestCode = 0;
    /**
     * Starts as the caller's server for request 256 and is then replaced by discovery or
     * connecting results. Null means no server has been chosen yet.
     */
    private CompanionUtilServerData serverData = null;
    /**
     * True only after finishDelayed runs, and gates the back key in dispatchKeyEvent.
     */
    private boolean finishing = false;

    private static class PendingActivityResult {
        int requestCode;
        int resultCode;
        Intent data;
        PendingActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }
    /**
     * Holds at most one early result, so a second result that arrives before the connection
     * overwrites the first.
     */
    PendingActivityResult pendingResult = null;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.d(TAG, "onServiceConnected()");
            sessionService = ((CompanionUtilSessionService.SessionServiceBinder) service).getService();
            if (sessionService == null) {
                Logger.e(TAG, "getService() is failed");
            }
            else {
                sessionService.registerCallback(CompanionUtilDummyActivity.this);

                // A parked result means the flow is already partway through its chain, so the
                // replay replaces the start-up path of command 1 and the sign-in check.
                if (pendingResult != null) {
                    onActivityResult(pendingResult.requestCode, pendingResult.resultCode, pendingResult.data);
                }
                else {
                    if (serverData != null) {
                        ConcurrentHashMap<String, Object> params = new ConcurrentHashMap<>();
                        params.put("ServerData", serverData);
                        sessionService.serviceCommand(1, params);
                    }

                    // Signed-in users go straight to the status check. Otherwise sign-in needs a
                    // connected network of any type, and without one the error dialog is shown.
                    if (AppSettings.getInstance().isSignedIn()) {
                        // signed-in
                        proceedAfterStatus(true);
                    }
                    else {
                        if (isNetworkConnected(CompanionUtilDummyActivity.this)) {
                            startSigninActivity(true);
                        }
                        else {
                            showNetworkErrorDialog();
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.d(TAG, "onServiceDisconnected");
            if (sessionService != null) {
                sessionService.unregisterCallback(CompanionUtilDummyActivity.this);
                sessionService = null;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.d(TAG, "onCreate start");

        // A non-null bundle means the activity was recreated, and it finishes at once instead of
        // resuming the chain.
        if (savedInstanceState == null) {
            requestCode = getIntent().getIntExtra("request_code", 0);
            int resultCode = getIntent().getIntExtra("result_code", 0);

            switch (requestCode) {
                case 256: {
                    // Request 256 needs Wi-Fi or an emulator, and it is the only path that binds
                    // the service, so the other codes never have sessionService.
                    if (isConnectedOrEmulator()) {
                        serverData = (CompanionUtilServerData) getIntent().getSerializableExtra("ServerData");

                        bindService(new Intent(this, CompanionUtilSessionService.class),
                                serviceConnection, Context.BIND_AUTO_CREATE);
                        bound = true;
                    }
                    else {
                        showNetworkErrorDialog();
                    }
                    break;
                }
                case 258:
                case 259:
                case 260:
                    // Echoes the caller's "result_code" with no data, then keeps the activity up
                    // for 500 ms before finishing.
                    setResult(resultCode);
                    finishDelayed(500);
                    break;
                case 261:
                case 262: {
                    if (isNetworkConnected(CompanionUtilDummyActivity.this)) {
                        Intent signinIntent = new Intent(this, CompanionUtilSigninActivity.class);
                        // The sign-in screen's result goes straight to this activity's caller, and
                        // finishing right away removes this activity from the stack.
                        signinIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        signinIntent.putExtra("request_code", requestCode);
                        startActivity(signinIntent);
                        finish();
                    } else {
                        showNetworkErrorDialog();
                    }
                    break;
                }
                case 263:
                case 264: {
                    if (isNetworkConnected(CompanionUtilDummyActivity.this)) {
                        Intent signinIntent = new Intent(this, CompanionUtilSigninTransparentActivity.class);
                        signinIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        signinIntent.putExtra("request_code", requestCode);
                        // Passes the caller's "type" extra through, with a default of 0.
                        signinIntent.putExtra("type",
                                getIntent().getIntExtra("type", 0));
                        startActivity(signinIntent);
                        finish();
                    } else {
                        showNetworkErrorDialog();
                    }
                    break;
                }
                case 265:
                case 266: {
                    if (isNetworkConnected(CompanionUtilDummyActivity.this)) {
                        Intent authorizeIntent = new Intent(this, CompanionUtilAuthorizeActivity.class);
                        authorizeIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        authorizeIntent.putExtra("request_code", requestCode);
                        startActivity(authorizeIntent);
                        finish();
                    } else {
                        showNetworkErrorDialog();
                    }
                    break;
                }
                case 267: {
                    if (isNetworkConnected(CompanionUtilDummyActivity.this)) {
                        Intent authorizeIntent = new Intent(this, CompanionUtilAuthorizeTransparentActivity.class);
                        authorizeIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        authorizeIntent.putExtra("request_code", requestCode);
                        authorizeIntent.putExtra("type",
                                getIntent().getIntExtra("type", 0));
                        startActivity(authorizeIntent);
                        finish();
                    } else {
                        showNetworkErrorDialog();
                    }
                    break;
                }
                default:
                    break;
            }
        }
        else {
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        boolean ret;

        // Back key-down events are consumed while finishing is false. Only finishDelayed sets it,
        // so for codes 258 to 260 back works during the 500 ms wait. Other keys and key-up events
        // pass through.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // ignore the back key until a delayed finish is scheduled
            if (!finishing) {
                Logger.d(TAG, "dispatchKeyEvent KEYCODE_BACK canceled");
                ret = true;
            }
            else {
                ret = super.dispatchKeyEvent(keyEvent);
            }
        }
        else {
            ret = super.dispatchKeyEvent(keyEvent);
        }

        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "onDestroy()");
        // Unregisters the callback first, and the bound guard keeps unbindService to a single
        // call.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d(TAG, "onActivityResult requestCode[" + requestCode + "],resultCode[" + resultCode + "]");
        CompanionUtilSigninData signinData = null;

        // Here requestCode is the child's code 1, 2 or 3, not the launch code stored in the field.
        if (sessionService == null) {
            // service not bound yet; the result is handled once it is connected
            pendingResult = new PendingActivityResult(requestCode, resultCode, data);
        }
        else {
            pendingResult = null;
            switch (requestCode) {
                case 1: {
                    // A successful sign-in moves on to the status check without animation. Any
                    // other result finishes with an empty record taken from the SigninData state
                    // and error when present, or else from resultCode. For example,
                    // RESULT_CANCELED (0) with no data gives state 0 and error 0.
                    if (resultCode == Activity.RESULT_OK) {
                        proceedAfterStatus(false);
                    }
                    else {
                        serverData = new CompanionUtilServerData("", "", "", 0);
                        if (data != null) {
                            Bundle bundle = data.getExtras();
                            if (bundle != null) {
                                signinData = (CompanionUtilSigninData) bundle.getSerializable("SigninData");
                            }
                        }
                        if (signinData != null) {
                            serverData.setState(signinData.getState());
                            serverData.setErrorCode(signinData.getErrorCode());
                        }
                        else {
                            serverData.setState(resultCode);
                            serverData.setErrorCode(0);
                        }

                        finishWithServerData();
                    }
                    break;
                }
                case 2: {
                    // hasValidResult replaces serverData with the discovery result. A state -1
                    // pick is sent to the service with command 1, and the connecting screen opens
                    // in non-start mode. Otherwise the search is stopped with command 22 and the
                    // record goes back as it is, so Cancel's state 0 reaches the caller.
                    if (hasValidResult(data)) {
                        ConcurrentHashMap<String, Object> params = new ConcurrentHashMap<>();
                        params.put("ServerData", serverData);
                        sessionService.serviceCommand(1, params);
                        startConnectingActivity(false, false);
                    }
                    else {
                        sessionService.serviceCommand(22, null);
                        finishWithServerData();
                    }
                    break;
                }
                case 3: {
                    if (serverData == null) {
                        serverData = new CompanionUtilServerData("", "", "", 0);
                    }
                    // RESULT_OK copies the running app name and the "connectableGameNpTitleId"
                    // value into the record and marks it state -1. Code 3 returns state 3 with
                    // "errorDetail". Code 101 reopens discovery without animation and keeps this
                    // activity alive. Any other code returns state 0.
                    if (resultCode == Activity.RESULT_OK) {
                        if (data != null) {
                            Bundle bundle = data.getExtras();
                            if (bundle != null) {
                                String runningAppName = bundle.getString("runningAppName", null);
                                serverData.setRunningAppName(runningAppName);
                                String gameAppTitleId = bundle.getString("connectableGameNpTitleId", null);
                                serverData.setTitleId(gameAppTitleId);
                            }
                        }
                        serverData.setState(-1);
                        serverData.setErrorCode(0);
                        finishWithServerData();
                    }
                    else if (resultCode == 3) {
                        Logger.d(TAG, "onActivityResult ERROR_SESSION_FAILED");
                        serverData.setState(3);
                        serverData.setErrorCode(data.getExtras().getInt("errorDetail"));
                        finishWithServerData();
                    }
                    else if (resultCode == 101) {
                        serverData.setState(0);
                        serverData.setErrorCode(0);
                        startDiscoveryActivity(false);
                    }
                    else {
                        serverData.setState(0);
                        serverData.setErrorCode(0);
                        finishWithServerData();
                    }
                    break;
                }
                default:
                    Logger.e(TAG, "onActivityResult default");
                    break;
            }
        }
    }

    /**
     * Always uses RESULT_OK, so success or failure is read from the record's state. serverData
     * must be non-null here because getTitle is called on it.
     */
    private void finishWithServerData() {
        Intent result = new Intent();
        result.putExtra("ServerData", serverData);
        setResult(Activity.RESULT_OK, result);
        Logger.d(TAG, "setResult ServerData[" + serverData.getTitle() + "]");
        finish();
    }

    private void finishWithError() {
        // Always finishes with result code 3. The extra's type follows the launch code: ServerData
        // for 256, SigninData for 261 to 264 and AuthorizationCodeData for 265 to 267. Any other
        // code finishes without setting a result here.
        switch (requestCode) {
            case 256: {
                Intent result = new Intent();
                CompanionUtilServerData invalidServerData = new CompanionUtilServerData("", "", "", 0);
                invalidServerData.setState(3);
                invalidServerData.setErrorCode(-2131228671);
                result.putExtra("ServerData", invalidServerData);
                setResult(3, result);
                break;
            }
            case 261:
            case 262:
            case 263:
            case 264: {
                Intent result = new Intent();
                CompanionUtilSigninData signinData = new CompanionUtilSigninData();
                signinData.setState(3);
                signinData.setErrorCode(-2131228671);
                result.putExtra("SigninData", signinData);
                setResult(3, result);
                break;
            }
            case 265:
            case 266:
            case 267: {
                Intent result = new Intent();
                AuthorizationCodeData codeData = new AuthorizationCodeData();
                codeData.setState(3);
                codeData.setErrorCode(-2131228671);
                result.putExtra("AuthorizationCodeData", codeData);
                setResult(3, result);
                break;
            }
            default:
                break;
        }
        finish();
    }

    /**
     * Decides by Build.PRODUCT. It is package-visible and static so that the discovery activity's
     * Wi-Fi check can share it.
     */
    static boolean isEmulator() {
        return Build.PRODUCT.contains("google_sdk") || Build.PRODUCT.startsWith("sdk");
    }

    /**
     * Overwrites serverData as a side effect. Any exception, such as null data, a missing bundle,
     * a missing extra failing at getTitle or a wrong type, gives an empty state 0 record and
     * false. The result is true only for state -1 while the service is bound.
     */
    private boolean hasValidResult(Intent data) {
        boolean condition = false;
        try {
            Bundle bundle = data.getExtras();
            serverData = (CompanionUtilServerData) bundle.getSerializable("ServerData");
            Logger.v(TAG, "getResult=" + serverData.getTitle());
            Logger.v(TAG, "getResult=" + serverData.getTitleId());
            Logger.v(TAG, "getResult=" + serverData.getDescription());
            if ((serverData.getState() == -1) &&
                    (sessionService != null)) {
                condition = true;
            }
        }
        catch (Exception ex) {
            serverData = new CompanionUtilServerData("", "", "", 0);
            serverData.setState(0);
            serverData.setErrorCode(0);
        }

        return condition;
    }

    private void proceedAfterStatus(boolean useAnimation) {
        // Command 0's reply is wrapped in CommandResponse, and a reply that is not OK selects
        // start mode. With a known server the flow goes to connecting in that mode. With no server
        // and a failed reply, the server comes from the response and start mode is used. With no
        // server and an OK reply, discovery opens.
        String[] result = sessionService.serviceCommand(0, null);
        CommandResponse response = new CommandResponse(result);

        boolean forStart = false;
        if (!response.isOk()) {
            forStart = true;
        }
        if (serverData != null) {
            // server assigned, do connecting
            startConnectingActivity(useAnimation, forStart);
        }
        else if (forStart) {
            serverData = response.getServerData();
            startConnectingActivity(useAnimation, true);
        }
        else {
            startDiscoveryActivity(useAnimation);
        }
    }


    private void startSigninActivity(boolean useAnimation) {
        Intent signinIntent = new Intent(this, CompanionUtilSigninActivity.class);
        if (!useAnimation) {
            signinIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        // Request code 1 matches the sign-in branch of onActivityResult.
        startActivityForResult(signinIntent, 1);
    }

    private void startDiscoveryActivity(boolean useAnimation) {
        Intent discoveryIntent = new Intent(this, CompanionUtilDiscoveryActivity.class);
        if (!useAnimation) {
            discoveryIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        startActivityForResult(discoveryIntent, 2);
    }

    private void startConnectingActivity(boolean useAnimation, boolean start) {
        Intent connectingIntent = new Intent(this, CompanionUtilConnectingActivity.class);
        // start_mode is 1 for a start and 0 otherwise, so proceedAfterStatus sends 1 only when the
        // status reply was not OK.
        connectingIntent.putExtra("start_mode", start ? 1 : 0);
        if (!useAnimation) {
            connectingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        startActivityForResult(connectingIntent, 3);
    }

    @Override
    public void onResultReady(int method, Object data) {
        Logger.d(TAG, "onResultReady recv[" + method + "]");
    }

    /**
     * Accepts any connected network type, unlike isConnectedOrEmulator, which requires Wi-Fi
     * unless on an emulator.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    private boolean isConnectedOrEmulator() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return (info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) ||
                isEmulator();
    }

    /**
     * The OK button and a cancel both go through finishWithError, so the result follows the launch
     * code. The dialog is skipped once finishing.
     */
    private void showNetworkErrorDialog() {
        String message = getResources().getString(getStringId("com_ralverio_companionutil_msg_error_network_connection"));
        CompanionUtilErrorDialog dialog = new CompanionUtilErrorDialog(CompanionUtilDummyActivity.this);
        dialog.setMessage(message);
        dialog.setButton(getResources().getString(getStringId("com_ralverio_companionutil_msg_ok")), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithError();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finishWithError();
            }
        });

        if (!isFinishing()) {
            dialog.show();
        }
    }

    private void finishDelayed(long delayMillis) {
        // finishing is set before the delay so the back key works while waiting. The Handler uses
        // the current thread's looper. The delayed run skips finish if something else already
        // finished the activity, and overridePendingTransition(0, 0) removes the exit animation.
        finishing = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "finish call");
                if (!isFinishing()) {
                    finish();
                    overridePendingTransition(0, 0);
                }
            }
        }, delayMillis);
    }
}
