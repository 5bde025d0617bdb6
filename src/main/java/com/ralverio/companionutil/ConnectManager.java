/*
 * Binds an Activity to ConnectService and relays commands one way and results the other. bind
 * stores the activity and UI handler, binds the service and starts AccountChangeWatchService. On
 * connection, the listener is registered, first-time session setup runs, and message 4 is posted;
 * disconnection posts message 5. Command methods forward a ServiceAction only while connected.
 * resultListener turns results into JavaScript strings for a nativeCommand object posted as
 * message 1, or opens PIN and passcode screens, and sign-out events become messages 2 and 3.
 * Client credentials come from the native library loaded in the static block.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.alvilia.psxandroid.util.ActivityResolver;
import com.alvilia.psxandroid.util.Logger;
import com.ralverio.companionutil.account.SessionInitializer;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectManager {
    public static String sharedId = null;
    private static final String TAG = ConnectManager.class.getSimpleName();
    /**
     * Static, so credentials loaded by one instance are seen by all of them; filled by
     * loadClientInfo.
     */
    private static String clientId = null;
    private static String clientSecret = null;
    private Activity activity;
    private ConnectionService connectionService = null;
    /**
     * Set as soon as binding has been requested, so unbind releases it even if no connection was
     * ever delivered.
     */
    private boolean bound;
    private Handler uiHandler;
    /**
     * Filled on the first getCachedAccountId call.
     */
    private String cachedAccountId = null;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.debug(TAG, "onServiceConnected");
            // The cast only holds for the binder type ConnectService returns; any other IBinder
            // throws ClassCastException.
            connectionService = ((ConnectService.SystemCompanionServiceBinder) service).getService();
            if (connectionService == null) {
                Logger.error(TAG, "getService() is failed");
            } else {
                connectionService.registerCallback(resultListener);
                // First-time setup registers client credentials and fills system info before
                // SessionInitializer runs, and it is skipped once SessionManager reports itself
                // initialized.
                if (!SessionManager.getInstance().isInitialized()) {
                    registerClient();
                    setupSystemInfo();
                    SessionInitializer.initialize(activity, AppIdentity.getTargetPlatform(activity));
                } else {
                    Logger.debug(TAG, "already initialize");
                }

                // Message 4 is posted on every successful connection, whether or not setup ran.
                Message message = uiHandler.obtainMessage();
                message.what = 4;
                uiHandler.sendMessage(message);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.debug(TAG, "onServiceDisconnected");
            if (connectionService != null) {
                connectionService.unregisterCallback(resultListener);
                connectionService = null;
            }
            // Message 5 is posted even if the service reference was already null.
            Message message = uiHandler.obtainMessage();
            message.what = 5;
            uiHandler.sendMessage(message);
        }
    };

    private final ConnectListener resultListener = new ConnectListener() {

        private String buildNativeCall(String func, String json) {
            // For example, buildNativeCall("setOrbisInfo", "\"result\":\"Searching\"") yields
            // javascript:if (nativeCommand) {
            // nativeCommand.setOrbisInfo('{"result":"Searching"}')}. The braces are added here,
            // and escaping keeps the payload inside the single-quoted JS string.
            return "javascript:if (nativeCommand) { nativeCommand." + func + "('{" + escapeJs(json) + "}')}";
        }

        private String buildOrbisInfoCall(String json) {
            return buildNativeCall("setOrbisInfo", json);
        }

        private String escapeJs(String src) {
            // Backslashes are doubled first, so the backslashes added before quotes are not
            // doubled again.
            return src.replace("\\", "\\\\").replace("'", "\\'");
        }

        // Builds one JSON member without braces by serializing a one-key JSONObject and cutting
        // off its first and last character, so the value is JSON-escaped; ("name", "TV") gives
        // "name":"TV". If put fails, the value falls back to "_".
        private String buildJsonPair(String name, String value) {
            JSONObject object = new JSONObject();
            String json = "";
            try {
                object.put(name, value);
                String tmp = object.toString();
                json = tmp.substring(1, tmp.length() - 1);
            } catch (JSONException e) {
                json = "\"" + name + "\":\"_\"";
            }
            return json;
        }

        private String buildOrbisJson(CompanionUtilServerData data) {
            // Only status 1 maps to Boot; every other value is reported as Stand-by.
            String status = data.getStatus() == 1 ? "Boot" : "Stand-by";
            StringBuffer orbisJson = new StringBuffer();
            orbisJson.append(buildJsonPair("host-id", data.getHostId()) + ",");
            orbisJson.append(buildJsonPair("host-type", "ORBIS") + ",");
            orbisJson.append(buildJsonPair("name", data.getName()) + ",");
            orbisJson.append(buildJsonPair("status", status) + ",");
            orbisJson.append(buildJsonPair("title", "") + ",");
            orbisJson.append(buildJsonPair("supportStandby", data.isSupportStandby() ? "enable" : "disable"));
            return orbisJson.toString();    
        }

        private String buildResultJson(String name, String result, Object resultData) {        
            CompanionUtilServerData data = (CompanionUtilServerData)resultData;
            // Wraps a single server in a one-element orbis array; resultData must be a
            // CompanionUtilServerData or the cast throws.
            return buildJsonPair(name, result) + ", \"orbis\":[{" + buildOrbisJson(data) + "}]";
        }

        private String buildResultWithOrbisList(String name, String result, String error, Object resultData) {
            StringBuffer json = new StringBuffer();
            json.append(buildJsonPair(name, result) + ", ");
            // The error member is added only when non-empty, and error must not be null or equals
            // throws.
            if (!error.equals("")) {
                json.append(buildJsonPair("error", error) + ",");
            }
            json.append("\"orbis\":[");
            // Null data yields an empty array, "orbis":[].
            if (resultData != null) {
                @SuppressWarnings("unchecked")
                Map<String, CompanionUtilServerData> map = (Map<String, CompanionUtilServerData>)resultData;
                for(Map.Entry<String, CompanionUtilServerData> e : map.entrySet()) {
                    json.append("{" + buildOrbisJson(e.getValue()) + "},");
                }
                int len = map.size();
                // Removes the comma after the last element; an empty map appended nothing, so
                // nothing is deleted. Two servers give "orbis":[{...},{...}].
                if (len > 0) {
                    json.delete(json.length() - 1, json.length());
                }
            }
            json.append("]");
            return json.toString();
        }

        @Override
        public void onResult(ConnectListener.CallbackEvent evt, Object o) {
            Logger.debug(TAG, "onResultNotify recv[" + evt + "]");

            // Results that arrive before bind has supplied a handler are dropped.
            if (uiHandler == null) {
                Logger.debug(TAG, "mHandler == null");
                return;
            }
            Message message = uiHandler.obtainMessage();
            // Every result that reaches sendMessage uses message 1 carrying a JavaScript string;
            // PIN and passcode events return before sending anything.
            message.what = 1;
            String rs;
            switch (evt) {
            case NO_WIFI:
                message.obj = buildOrbisInfoCall(buildJsonPair("result", "No Wi-Fi"));
                break;
            case SEARCHING:
                message.obj = buildOrbisInfoCall(buildJsonPair("result", "Searching"));
                break;
            case NO_ORBIS:
                message.obj = buildOrbisInfoCall(buildJsonPair("result", "No Orbis"));
                break;
            case ORBIS_FOUND:
                message.obj = buildOrbisInfoCall(buildResultWithOrbisList("result", "Orbis Found", "", o));
                break;
            case NOT_FOUND:
                message.obj = buildOrbisInfoCall(buildJsonPair("result", "Not Found"));
                break;
            case AUTO_CONNECT:
                message.obj = buildOrbisInfoCall(buildResultJson("result", "Auto Connect", o));
                break;
            case CONNECTING:
                message.obj = buildOrbisInfoCall(buildResultJson("result", "Connecting", o));
                break;
            case CONNECTED:
                message.obj = buildOrbisInfoCall(buildResultJson("result", "Connected", o));
                break;
            case START_GAME:
                LegacyBootResultPacket startGameResult = (LegacyBootResultPacket) o;
                // Codes 0 and 10 map to RESULT_OK, 16 maps to RESULT_BOOTING, and any other code
                // maps to RESULT_FAILED. This call is not wrapped in the nativeCommand check.
                switch (startGameResult.getResultCode()) {
                case 0:
                case 10:
                    rs = "RESULT_OK";
                    break;
                case 16:
                    rs = "RESULT_BOOTING";
                    break;
                default:
                    rs = "RESULT_FAILED";
                    break;
                }
                message.obj = "javascript:nativeCommand.setResultForStartGame('" + rs + "')";
                break;
            case CONNECT_FAILED:
                @SuppressWarnings("unchecked")
                Map<String, Object> failedParam = (ConcurrentHashMap<String, Object>) o;
                int resultCd = (Integer) failedParam.get("LoginResult");
                @SuppressWarnings("unchecked")
                Map<String, CompanionUtilServerData> map = (ConcurrentHashMap<String, CompanionUtilServerData>) failedParam.get("OrbisMap");
                // The failure code is formatted by toHexCode and sent together with the server
                // list.
                message.obj = buildOrbisInfoCall(buildResultWithOrbisList("result", "Connect Failed", ConnectManager.toHexCode(resultCd), map));
                break;
            case EXECUTING_POWER_OFF:
                message.obj = buildOrbisInfoCall(buildResultJson("result", "Executing Power Off", o));
                break;
            case POWER_OFF_FAILED:
                @SuppressWarnings("unchecked")
                Map<String, Object> failedParam2 = (ConcurrentHashMap<String, Object>) o;
                resultCd = (Integer) failedParam2.get("PowerOffResult");
                CompanionUtilServerData data = (CompanionUtilServerData) failedParam2.get("TargetOrbis");
                // Without a TargetOrbis, the result still carries the error but has no orbis
                // array.
                if (data != null) {
                    message.obj = buildOrbisInfoCall(
                        buildResultJson("result", "Power Off Failed", data) + "," + buildJsonPair("error", ConnectManager.toHexCode(resultCd)));
                } else {
                    message.obj = buildOrbisInfoCall(
                        buildJsonPair("result", "Power Off Failed") + "," + buildJsonPair("error", ConnectManager.toHexCode(resultCd)));
                }
                break;
            case SOCKET_CLOSE:
                message.obj = buildOrbisInfoCall(
                    buildJsonPair("result", "Disconnected") + "," + buildJsonPair("error", ConnectManager.toHexCode(-2131228669)));
                break;
            case DISPLAY_PIN:
                Intent pinInputIntent = new Intent(activity, ActivityResolver.getPinCodeActivityClass(activity));
                // setFlags replaces any earlier flags with NO_ANIMATION, and REORDER_TO_FRONT is
                // then added so an existing instance is brought forward instead of a new one being
                // created.
                pinInputIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                pinInputIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // The PIN screen opens for result under request code 256, and no UI message is
                // sent.
                activity.startActivityForResult(pinInputIntent, 256);
                return;
            case DISPLAY_PASSCODE:
                Intent passCodeInputIntent = new Intent(activity, ActivityResolver.getPasscodeActivityClass(activity));
                passCodeInputIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                passCodeInputIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // The passcode screen uses request code 257 and likewise returns without a
                // message.
                activity.startActivityForResult(passCodeInputIntent, 257);
                return;
            case EXECUTING_LOGOUT:
                message.obj = buildOrbisInfoCall(buildResultJson("result", "Executing Logout", o));
                break;
            case LOGOUT_FINISHED:
                @SuppressWarnings("unchecked")
                Map<String, Object> logoutParam = (ConcurrentHashMap<String, Object>) o;
                resultCd = (Integer) logoutParam.get("LogoutResult");
                data = (CompanionUtilServerData) logoutParam.get("TargetOrbis");
                if (data != null) {
                    message.obj = buildOrbisInfoCall(
                        buildResultJson("result", "Logout Finished", data) + "," + buildJsonPair("error", ConnectManager.toHexCode(resultCd)));
                } else {
                    message.obj = buildOrbisInfoCall(
                        buildJsonPair("result", "Logout Finished") + "," + buildJsonPair("error", ConnectManager.toHexCode(resultCd)));
                }
                break;
            default:
                // Unknown events are logged and dropped without a message.
                Logger.error(TAG, "result is Not Match:" + evt.toString());
                return;
            }

            uiHandler.sendMessage(message);
        }

        @Override
        public void onEvent(ConnectListener.EventType evt, Object o) {
            Logger.debug(TAG, "onEventNotify recv[" + evt + "]");

            if (uiHandler == null) {
                Logger.debug(TAG, "mHandler == null");
                return;
            }
            Message message = uiHandler.obtainMessage();
            switch (evt) {
            case SIGNOUT:
                // SIGNOUT posts message 2 with no payload, and an account-update sign-out posts
                // message 3 carrying the event object.
                message.what = 2;
                break;
            case SIGNOUT_FOR_ACCOUNT_UPDATED:
                message.what = 3;
                message.obj = o;
                break;
            default:
                Logger.error(TAG, "event is Not Match:" + evt.toString());
                return;
            }

            uiHandler.sendMessage(message);
        }
    };

    public void bind(Activity act, Handler hdl) {
        activity = act;
        uiHandler = hdl;
        // The activity and handler are replaced on every call, so later results go to the newest
        // handler, but binding happens only while no service is connected.
        if (connectionService == null) {
            Intent intent = new Intent(activity, ConnectService.class);
            activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bound = true;

            Intent accountWatchSrvIntent = new Intent(activity, AccountChangeWatchService.class);
            // The watch service is started alongside the binding, and unbind does not stop it.
            activity.startService(accountWatchSrvIntent);
        }
    }

    public void unbind() {
        Logger.debug(TAG, "unbindService");
        // This unbinds whether or not a connection has been delivered. The listener is removed
        // here because onServiceDisconnected is not called for an explicit unbind.
        if (bound) {
            bound = false;
            activity.unbindService(serviceConnection);
        }
        if (connectionService != null) {
            connectionService.unregisterCallback(resultListener);
            connectionService = null;
        }
    }

    public void startupConnect() {
        Logger.debug(TAG, "startupConnect start");
        // Like every command method below, this does nothing while not connected, so calls made
        // before onServiceConnected are lost.
        if (connectionService != null) {
            connectionService.serviceCommand(ConnectionService.ServiceAction.STARTUP_CONNECT, null);
        }
    }

    public void startDiscovery() {
        Logger.debug(TAG, "discovery start");
        if (connectionService != null) {
            connectionService.serviceCommand(ConnectionService.ServiceAction.DISCOVERY, null);
        }
    }

    public void connect(String targetOrbisId) {
        Logger.debug(TAG, "connect start");
        if (connectionService != null) {
            connectionService.serviceCommand(ConnectionService.ServiceAction.CONNECT, targetOrbisId);
        }
    }

    public void startGame(ArrayList<String> args) {
        Logger.debug(TAG, "startGame start");
        if (connectionService != null) {
            connectionService.serviceCommand(ConnectionService.ServiceAction.START_GAME, args);
        }
    }

    public void getOrbisInfo() {
        Logger.debug(TAG, "getOrbisInfo start");
        if (connectionService != null) {
            connectionService.serviceCommand(ConnectionService.ServiceAction.GET_ORBIS_INFO, null);
        }
    }

    public void logout() {
        Logger.debug(TAG, "logout start");
        if (connectionService != null) {
            connectionService.serviceCommand(ConnectionService.ServiceAction.LOGOUT, null);
        }
    }

    public void disconnect() {
        Logger.debug(TAG, "disconnect start");
        if (connectionService != null) {
            connectionService.serviceCommand(ConnectionService.ServiceAction.DISCONNECT, null);
        }
    }

    public void disconnectAuto() {
        Logger.debug(TAG, "disconnectAuto start");
        if (connectionService != null) {
            connectionService.serviceCommand(ConnectionService.ServiceAction.DISCONNECT_AUTO, null);
        }
    }

    public void powerOff() {
        Logger.debug(TAG, "powerOff start");
        if (connectionService != null) {
            connectionService.serviceCommand(ConnectionService.ServiceAction.POWER_OFF, null);
        }
    }

    public void resume() {
        Logger.debug(TAG, "resume start");
        if (connectionService != null) {
            connectionService.serviceCommand(ConnectionService.ServiceAction.RESUME, null);
        }
    }

    public void pause() {
        Logger.debug(TAG, "pause start");
        if (connectionService != null) {
            connectionService.serviceCommand(ConnectionService.ServiceAction.PAUSE, null);
        }
    }

    public ConnectState.ConnectMode getState() {
        // Reports OFF whenever no service is connected.
        ConnectState.ConnectMode ret = ConnectState.ConnectMode.OFF;
        if (connectionService != null) {
            ret = connectionService.getConnectState();
        }

        return ret;
    }

    public boolean isForeground() {
        // False when not connected.
        return connectionService != null && ConnectState.AppState.FOREGROUND == connectionService.getAppState();
    }

    public void setPinPassResult(int resultCode, int detailResult) {
        Logger.debug(TAG, "setPinPassResult");
        if (connectionService != null) {
            // The service receives both codes under the keys ResultCode and ErrorDetail.
            Map<String, Integer> map = new ConcurrentHashMap<String, Integer>();
            map.put("ResultCode", resultCode);
            map.put("ErrorDetail", detailResult);
            connectionService.serviceCommand(ConnectionService.ServiceAction.PIN_PASS_RESULT, map);
        }
    }

    public void notifySignout() {
        Logger.debug(TAG, "notifySignout start");
        if (connectionService != null) {
            connectionService.serviceCommand(ConnectionService.ServiceAction.SIGNOUT, null);
        }
    }

    public static String toHexCode(int code) {
        int value = code;
        // When the upper 16 bits equal 0x80F8, the mask clears exactly those bits, so 0x80F81234
        // prints as "0x00001234". Any other value prints as its 8-digit two's-complement hex, for
        // example -1 as "0xffffffff".
        if ((~0xffff & value) == 0x80F80000) value = (value & 0x7f07ffff);
        return String.format(Locale.ENGLISH, "0x%08x", value);
    }

    public static native String getClientInfoFromNDK(int targ);

    static {
        // Loaded at class initialization and provides getClientInfoFromNDK.
        System.loadLibrary("scepsxandroidutil");
    }

    private void loadClientInfo(int platform) {
        // Platform 2 reads native indices 0 and 1, and every other platform reads 2 and 3.
        if (platform == 2) {
            clientId = getClientInfoFromNDK(0);
            clientSecret = getClientInfoFromNDK(1);
        } else {
            clientId = getClientInfoFromNDK(2);
            clientSecret = getClientInfoFromNDK(3);
        }
    }

    public void registerClient() {
        // Requires activity to be set by bind first; onServiceConnected calls this during
        // first-time setup.
        int appPlatform = AppIdentity.getTargetPlatform(activity);
        ClientInfoRequest request = new ClientInfoRequest();
        loadClientInfo(appPlatform);
        request.setClientId(clientId);
        request.setClientSecret(clientSecret);
        request.setTargetPlatform(appPlatform);
        // The request carrying the credentials and platform is handed to DeviceInfo.
        DeviceInfo.getInstance().setClientInfo(request);
    }

    public boolean isSignedIn() {
        return AppSettings.getInstance().isSignedIn();
    }

    public String getSignedInUser() {
        AccountStore accStore = AccountStore.getInstance();
        return accStore.getUserName();
    }

    public String getDeviceName() {
        // Also depends on the activity stored by bind.
        return new DeviceIdProvider().getDeviceId(activity);
    }

    public String getAppKey() {
        return getClientInfoFromNDK(20);
    }

    public String getAppSecret() {
        return getClientInfoFromNDK(21);
    }

    public String getCachedAccountId() {
        // The native value is fetched once and reused; a null result is fetched again on the next
        // call.
        if (cachedAccountId == null) {
            cachedAccountId = getClientInfoFromNDK(30);
        }
        return cachedAccountId;
    }

    private void setupSystemInfo() {
        CompanionUtilSystemInfo sysInfo = CompanionUtilSystemInfo.getInstance();
        // The width is a fixed 2560, whatever the actual screen is.
        sysInfo.setScreenWidth(2560);

        String appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
        sysInfo.setAppName(appName);
        sysInfo.setOsVersion(Build.VERSION.RELEASE);
        sysInfo.setDeviceModel(Build.MANUFACTURER + "/" + Build.MODEL);
        String pkgName = activity.getPackageName();
        sysInfo.setPackageName(pkgName);

        try {
            // On NameNotFoundException, the app version stays unset.
            sysInfo.setAppVersion(activity.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // The app version is left unset.
        }

        AccountStore accStore = AccountStore.getInstance();
        // First-time setup resets the stored user name and id to empty.
        accStore.setUserName("");
        accStore.setUserId("");
    }
}
