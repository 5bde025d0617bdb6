/*
 * Runs a bound Android service that owns one session connection to a discovered console, plus
 * server discovery, a wakeup session for consoles in standby, and timers that disconnect when the
 * app leaves the foreground. Clients bind, get this object through SessionServiceBinder, register
 * CompanionUtilResultListener instances and drive everything through serviceCommand with integer
 * command codes. Session, discovery and account results come back through the callback methods and
 * are fanned out by notifyCallbacks with integer "what" codes. onBind builds the receivers,
 * singletons, handler and SessionInitializer that serviceCommand relies on, and onUnbind tears
 * them down, so commands are only valid between the two.
 */
package com.ralverio.companionutil;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import com.alvilia.psxandroid.util.Logger;
import com.alvilia.psxandroid.util.PermissionUtil;
import com.ralverio.companionutil.account.SessionEventListener;
import com.ralverio.companionutil.account.SessionInitializer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays three roles: ServerListener for the named discovery, SessionResultCallbacks for
 * SessionConnection (wired with setCallback(this)), and CompanionUtilSessionManager, the interface
 * clients get from the binder.
 */
public class CompanionUtilSessionService extends Service implements
        ServerListener, SessionResultCallbacks, CompanionUtilSessionManager {

    private static final String TAG = CompanionUtilSessionService.class
            .getSimpleName();

    /**
     * Registered listeners in registration order. There is no duplicate check, so a listener added
     * twice is called twice. Command 4 reads the size to decide whether other clients still need
     * the session.
     */
    private final ArrayList<CompanionUtilResultListener> callbacks = new ArrayList<CompanionUtilResultListener>();

    /**
     * The current console connection, or null when none exists. Commands 3 and changeServer
     * replace it, and commands 4, 5 and releaseServices close and null it. socketCloseCallback
     * leaves it set, so liveness checks go through isSocketAlive.
     */
    private SessionConnection session = null;

    /**
     * Created lazily by command 21 and kept across stops. It reports to this service's addServer,
     * deleteServer and changeServer.
     */
    private DiscoveryService discovery = null;

    /**
     * A second discovery instance whose results go to serverListener and accumulate in
     * discoveryResult instead of reaching listeners one by one.
     */
    private DiscoveryService anonymousDiscovery = null;

    /**
     * Sends the stored credential to the selected console's host on port 987 while standbyActive
     * is set. A new one is built per standby login.
     */
    private WakeupSession wakeupAlarm = null;

    /**
     * Set by command 21 and cleared only when discovery fails to start. Command 3 takes the wakeup
     * path only while it is true.
     */
    private boolean discoveryStarted = false;

    /**
     * The console chosen by the client through command 1. addServer refreshes it when a
     * rediscovered server has the same id, and changeServer replaces it before reconnecting.
     */
    private CompanionUtilServerData serverData;

    /**
     * True between a standby login (command 3 with server status 2) and the selected server being
     * deleted or changed, or command 22. deleteServer and changeServer act on the selected server
     * only while it is set.
     */
    private boolean standbyActive = false;

    /**
     * Stored by command 15 as the caller's list object itself, not a copy. Commands 8, 21 and 25
     * read it.
     */
    private ArrayList<String> titleIds = null;

    /**
     * Seeded in initServices and afterwards changed only by onWifiChanged. Command 27 refuses to
     * search without it unless running on an emulator.
     */
    private boolean wifiConnected = false;

    /**
     * Guards appActive, which ActiveCheckTask writes and alarmReceiver reads.
     */
    private final Object appStateLock = new Object();

    private boolean appActive = false;

    /**
     * Singletons fetched in initServices and each cleared in releaseServices. The field names do
     * not match the held types; for example accountManager holds the AppSettings instance.
     */
    private AppSettings accountManager;

    private AccountStore standbyManager;

    private SessionManager httpdStatusManager;

    private StatusManager statusManager;

    private CompanionUtilSystemInfo sessionManager;

    private HttpdStatusHolder httpdStatusHolder;

    private ScreenStatusManager screenStatusManager;

    private ServerStatusManager serverStatusManager;

    /**
     * Built in initServices with sessionEventListener and terminated in releaseServices. Command
     * 34 changes its SSO type.
     */
    private SessionInitializer sessionClient;

    /**
     * The current foreground-polling task, or null when stopped. It is replaced on each
     * startAlarms.
     */
    private ActiveCheckTask activeCheckTask;

    private AnonymousServerListener serverListener;

    /**
     * Created in onBind on the thread that runs it. It delivers the what-768 message that ends an
     * anonymous search.
     */
    private ServiceHandler handler;

    /**
     * Result of the latest anonymous search. Command 27 replaces it before each search, so the
     * listener always fills the current one.
     */
    private DiscoveryResult discoveryResult;

    /**
     * Only logs. All real setup happens per bind in initServices.
     */
    @SuppressLint({ "WorldReadableFiles", "WorldWriteableFiles" })
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug(TAG, "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug(TAG, "onBind");

        // The argument is passed straight to SessionInitializer.initialize. Each onBind registers
        // both receivers again, so it must be paired with the onUnbind that unregisters them.
        initServices(1);

        return new SessionServiceBinder();
    }

    /**
     * In-process binder. Clients cast the IBinder they receive and call getService, which hands
     * back this service as a CompanionUtilSessionManager with no marshaling.
     */
    public class SessionServiceBinder extends Binder {

        public CompanionUtilSessionManager getService() {
            return CompanionUtilSessionService.this;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        Logger.debug(TAG, "onUnbind");

        // Stops discovery, wakeup and the session, clears the singletons and unregisters the
        // receivers.
        releaseServices();

        // No onRebind: the next bind goes through onBind, which sets the services up again.
        return false;
    }

    @Override
    public void registerCallback(CompanionUtilResultListener callback) {
        // Not synchronized. It is expected to be called on the same thread as notifyCallbacks.
        callbacks.add(callback);
        int num = callbacks.size();
        String msg = "ISessionService.Stub registerCallback[" + num + "]";
        Logger.info(TAG, msg);
    }

    @Override
    public void unregisterCallback(CompanionUtilResultListener callback) {
        // Removes one occurrence; a listener registered twice stays once.
        callbacks.remove(callback);
        int num = callbacks.size();
        String msg = "ISessionService.Stub unregisterCallback[" + num + "]";
        Logger.info(TAG, msg);
    }

    /**
     * Dispatches one command and returns the strings collected in a CommandResponse. Most cases
     * return an empty array when there is nothing to report. Command 21 on success, 22 and 23
     * leave codes null, so those callers receive null. Unknown codes fall to default and get an
     * empty array.
     */
    @Override
    public String[] serviceCommand(int command, Object object) {
        String[] codes = null;
        CommandResponse response = new CommandResponse();

        String msg = "ISessionService.serviceCommand[" + command + "]";
        Logger.info(TAG, msg);

        switch (command) {
        // Returns an empty array when there is no session or its socket is down. Otherwise it
        // returns id, name, host, port and status of serverData in that order, so an empty array
        // also results when the socket is alive but no server was selected.
        case 0:
            Logger.debug(TAG, "SERVICE_COMMAND_SESSION_ALIVE");
            if (null == session) {
                Logger.debug(TAG, "ISessionService.serviceCommand session==null");

                codes = response.toArray();
                break;
            }

            if (false == session.isSocketAlive()) {
                Logger.debug(TAG, "ISessionService.serviceCommand isSocketAlive==false");
                codes = response.toArray();
                break;
            }
            Logger.debug(TAG, "ISessionService.serviceCommand isSocketAlive==true");

            if (null != serverData) {
                response.add(serverData.getId());
                response.add(serverData.getName());
                response.add(serverData.getHostAddress());
                response.add(serverData.getPort());
                response.add(serverData.getStatus());
            }

            codes = response.toArray();
            break;

        // The object must be a ConcurrentHashMap keyed by "ServerData"; any other type throws
        // ClassCastException. A map without that key sets serverData to null.
        case 1:
            @SuppressWarnings("unchecked")
            ConcurrentHashMap<String, CompanionUtilServerData> map = (ConcurrentHashMap<String, CompanionUtilServerData>) object;
            serverData = map.get("ServerData");

            msg = "SERVICE_COMMAND_SET_SERVERDATA[" + serverData + "]";
            Logger.debug(TAG, msg);
            codes = response.toArray();
            break;

        case 2:
            Logger.debug(TAG, "SERVICE_COMMAND_GET_SERVERDATA");

            if (null != serverData) {
                response.add(serverData.getId());
                response.add(serverData.getName());
                response.add(serverData.getHostAddress());
                response.add(serverData.getPort());
                response.add(serverData.getStatus());
            }

            codes = response.toArray();
            break;

        // If discovery is running and the selected server reports status 2 (logged as standby), no
        // session is opened yet. A wakeup session is sent and discovery restarted with mode 1, and
        // the connection is made later in changeServer when the same console reappears. Otherwise
        // any old session is closed and a new one is opened to serverData's host and port.
        case 3:
            Logger.debug(TAG, "SERVICE_COMMAND_LOGIN");

            if ((true == discoveryStarted)
                    && (serverData.getStatus() == 2)) {
                standbyActive = true;
                Logger.debug(TAG, "STATUS_STANDBY .. start wakeup");

                String argument = AccountStore.getInstance().getCredential();
                // A new wakeup session is built for each request, so it uses the host address
                // of the console currently set in serverData.
                if (wakeupAlarm != null) {
                    wakeupAlarm.stop();
                }
                wakeupAlarm = new WakeupSession(serverData.getHostAddress(),
                        987, argument);

                wakeupAlarm.start();
                discovery.restart(1);
                codes = response.toArray();
                break;
            }

            if (null != session) {
                session.close();
            }

            session = new SessionConnection(serverData.getHostAddress(), serverData.getPort());
            session.setCallback(this);
            // Alarms and the foreground check start before the socket so the disconnect deadline
            // covers the connection attempt as well.
            startAlarms();
            session.start();

            codes = response.toArray();
            break;

        // Alarms are cancelled regardless, but the session closes only when at most one listener
        // remains. For example, with two registered listeners the connection stays up without its
        // disconnect timers, because another client still uses it.
        case 4:
            Logger.debug(TAG, "SERVICE_COMMAND_CLOSE [" + callbacks.size() + "]");
            cancelAlarms();
            if ((null != session) && (callbacks.size() <= 1)) {
                session.close();
                session = null;
            }
            codes = response.toArray();
            break;

        // Unconditional close. The disconnect alarm, Wi-Fi loss and account changes all route
        // through this case.
        case 5:
            Logger.debug(TAG, "SERVICE_COMMAND_FORCE_CLOSE");
            cancelAlarms();
            if (null != session) {
                session.close();
                session = null;
            }
            codes = response.toArray();
            break;

        // Boots using the list stored by command 15. It answers -1 (0xFFFFFFFF as an int) when the
        // request was handed to the session and 3 when there is no session.
        case 8:
            Logger.debug(TAG, "SERVICE_COMMAND_GAME_BOOT");
            if (null != session) {
                session.bootGame(titleIds);
                response.add(0xFFFFFFFF);
            } else {
                response.add(3);
            }
            codes = response.toArray();
            break;

        case 11:
            Logger.debug(TAG, "SERVICE_COMMAND_OSK_START");
            if (null != session) {
                session.startOsk();
            }
            codes = response.toArray();
            break;

        case 12:
            Logger.debug(TAG, "SERVICE_COMMAND_OSK_CHANGE_STRING");
            if (null != session) {
                session.changeOskString(object);
            }
            codes = response.toArray();
            break;

        case 13:
            Logger.debug(TAG, "SERVICE_COMMAND_OSK_CONTROL");
            if (null != session) {
                session.controlOsk(object);
            }
            codes = response.toArray();
            break;

        case 15:
            Logger.debug(TAG, "SERVICE_COMMAND_SET_TITLE_ID");
            // Raw cast: any ArrayList is accepted without checking its element types, and null
            // clears the list.
            titleIds = (ArrayList) object;
            codes = response.toArray();
            break;

        case 16:
            Logger.debug(TAG, "SERVICE_COMMAND_GAME_BOOT_RESET");

            if (null != session) {
                session.resetGameBoot();
            }
            codes = response.toArray();
            break;

        case 17:
            Logger.debug(TAG, "SERVICE_COMMAND_STANDBY");
            if (null != session) {
                session.standby();
            }
            codes = response.toArray();
            break;

        case 18:
            Logger.debug(TAG, "SERVICE_COMMAND_STANDBY_RESET");
            if (null != session) {
                session.resetStandby();
            }
            codes = response.toArray();
            break;

        case 19:
            Logger.debug(TAG, "SERVICE_COMMAND_RC_STATUS");
            if (null != session) {
                session.sendRcStatus(object);
            }

            codes = response.toArray();
            break;

        case 20:
            Logger.debug(TAG, "SERVICE_COMMAND_RETRY_LOGIN");
            if (session != null) {
                session.retryLogin();
            }
            codes = response.toArray();
            break;

        // The discovery object is created once and reused. If start fails, both the object and the
        // flag are dropped and the caller gets {"false"}, so the next command 21 builds a fresh
        // instance.
        case 21:
            Logger.debug(TAG, "SERVICE_COMMAND_START_DISCOVERY");
            discoveryStarted = true;

            if (discovery == null) {
                discovery = new DiscoveryService(
                        CompanionUtilDummyActivity.isEmulator(), ContextHolder.context);
                discovery.setListener(this);
            }
            if (!discovery.start(titleIds)) {
                discovery = null;
                discoveryStarted = false;
                codes = new String[] { "false" };
            }
            break;

        // Leaves discovery allocated and discoveryStarted set, so a later command 3 can still take
        // the standby path.
        case 22:
            Logger.debug(TAG, "SERVICE_COMMAND_STOP_DISCOVERY");
            if (discovery != null) {
                discovery.stop();
            }
            if (wakeupAlarm != null) {
                wakeupAlarm.stop();
            }
            standbyActive = false;
            break;

        case 23:
            Logger.debug(TAG, "SERVICE_COMMAND_LOGOUT");
            if (session != null) {
                session.logout();
            }
            break;

        case 24:
            Logger.debug(TAG, "SERVICE_COMMAND_GAME_BOOT2");
            if (null != session) {
                session.bootGame(object);
                response.add(0xFFFFFFFF);
            } else {
                response.add(3);
            }
            codes = response.toArray();
            break;

        case 25:
            Logger.debug(TAG, "SERVICE_COMMAND_GET_TITLE_ID");
            // Copies the stored list into a new array; with no list it returns an empty one.
            codes = titleIds == null ? response.toArray() : titleIds.toArray(new String[titleIds.size()]);
            break;

        case 26:
            Logger.debug(TAG, "SERVICE_COMMAND_IS_ANONYMOUS_DISCOVERY");
            if (anonymousDiscovery != null) {
                codes = anonymousDiscovery.isRunning() ? response.add("true").toArray()
                        : response.add("false").toArray();
            } else {
                codes = response.add("false").toArray();
            }
            break;

        // A search runs only with Wi-Fi or on an emulator, and the object must be an ArrayList of
        // strings. On success, message 768 fires after 5000 ms; the handler stops the search and
        // delivers discoveryResult as what 14, carrying result -1 plus whatever servers arrived
        // meanwhile. On failure the failure result is posted at once through the same message.
        // Either way the reply comes asynchronously after this method returns.
        case 27:
            Logger.debug(TAG, "SERVICE_COMMAND_START_ANONYMOUS_DISCOVERY");
            if (anonymousDiscovery == null) {
                anonymousDiscovery = new DiscoveryService(
                        CompanionUtilDummyActivity.isEmulator(), ContextHolder.context);
                anonymousDiscovery.setListener(serverListener);
            }

            if (wifiConnected || CompanionUtilDummyActivity.isEmulator()) {

                @SuppressWarnings("unchecked")
                ArrayList<String> arrayList = (ArrayList<String>) object;

                if (anonymousDiscovery.start(arrayList)) {
                    discoveryResult = new DiscoveryResult();
                    discoveryResult.setResultCode(-1);
                    discoveryResult.setErrorCode(0);
                    discoveryResult.setErrorType(0);

                    // the result is reported after a 5 second search
                    handler.removeMessages(768);
                    handler.sendEmptyMessageDelayed(768, 5000L);
                    codes = response.add("true").toArray();
                    break;
                } else {
                    // A failed start discards the instance so the next request builds a new one.
                    anonymousDiscovery = null;
                }
            }
            discoveryResult = new DiscoveryResult();
            discoveryResult.setResultCode(3);
            discoveryResult.setErrorCode(-2131228671);
            discoveryResult.setErrorType(1);

            handler.removeMessages(768);
            handler.sendEmptyMessage(768);
            codes = response.add("false").toArray();
            break;

        // Removing the pending message means no what-14 result is delivered for a cancelled
        // search.
        case 28:
            Logger.debug(TAG, "SERVICE_COMMAND_CANCEL_ANONYMOUS_DISCOVERY");
            if ((anonymousDiscovery != null) && anonymousDiscovery.isRunning()) {
                handler.removeMessages(768);
                anonymousDiscovery.stop();
            }
            codes = response.toArray();
            break;

        case 29:
            Logger.debug(TAG, "SERVICE_COMMAND_BOOT_DIALOG_CANCEL2");
            if (session != null) {
                session.cancelBootDialog(object);
            }
            codes = response.toArray();
            break;

        case 30:
            Logger.debug(TAG, "SERVICE_COMMAND_SEND_CLIENT_STATUS");
            if (session != null) {
                session.sendClientStatus();
            }
            codes = response.toArray();
            break;

        case 31:
            Logger.debug(TAG, "SERVICE_COMMAND_COMMENT_VIEWER_START_REQUEST");
            if (session != null) {
                session.startCommentViewer(object);
            }
            codes = response.toArray();
            break;

        case 32:
            Logger.debug(TAG, "SERVICE_COMMAND_COMMENT_VIEWER_START_REQUEST");
            if (session != null) {
                session.endCommentViewer(object);
            }
            codes = response.toArray();
            break;

        case 33:
            Logger.debug(TAG, "SERVICE_COMMAND_COMMENT_VIEWER_SEND_COMMENT");
            if (session != null) {
                session.sendComment(object);
            }
            codes = response.toArray();
            break;

        case 34: {
            Logger.debug(TAG, "SERVICE_COMMAND_CHANGE_SIGNIN_SSO_TYPE");

            // A null object is ignored; anything other than an Integer throws ClassCastException.
            Integer ssoType = (Integer) object;
            if (ssoType != null) {
                sessionClient.setSsoType(ssoType);
            }
            codes = response.toArray();
        }
            break;
        default:
            codes = response.toArray();
        }
        return codes;
    }

    /**
     * Reads the current Wi-Fi state first so networkReceiver's onWifiChanged reacts only to real
     * changes afterwards. The alarm receiver is registered as not exported, so only this app's own
     * alarm broadcasts reach it. The handler is created last on the binding thread.
     */
    private void initServices(int test) {
        wifiConnected = false;
        ConnectivityManager manager = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if ((networkInfo != null)
                && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                && networkInfo.isConnected()) {
            wifiConnected = true;
        }

        sessionClient = new SessionInitializer(getApplicationContext(),
                sessionEventListener);
        sessionClient.initialize(test);

        registerReceiver(networkReceiver, new IntentFilter(
                "android.net.conn.CONNECTIVITY_CHANGE"));

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralverio.companionutil.ACTION_REPEAT_ALARM");
        filter.addAction("com.ralverio.companionutil.ACTION_DISCONNECT_ALARM");
        registerReceiver(alarmReceiver, filter, RECEIVER_NOT_EXPORTED);

        accountManager = AppSettings.getInstance();
        standbyManager = AccountStore.getInstance();
        httpdStatusManager = SessionManager.getInstance();
        statusManager = StatusManager.getInstance();
        sessionManager = CompanionUtilSystemInfo.getInstance();
        httpdStatusHolder = HttpdStatusHolder.getInstance();
        screenStatusManager = ScreenStatusManager.getInstance();
        serverStatusManager = ServerStatusManager.getInstance();

        serverListener = new AnonymousServerListener();

        handler = new ServiceHandler(this);
    }

    /**
     * Must follow initServices: it unregisters both receivers and dereferences handler and the
     * singletons, and unregisterReceiver throws IllegalArgumentException for a receiver that is
     * not registered. Alarms are cancelled only when a session exists.
     */
    private void releaseServices() {

        // Alarms are torn down only when a session exists. Discovery, wakeup and the shared
        // singletons below are cleared on every unbind.
        if (discovery != null) {
            discovery.stop();
        }
        if (anonymousDiscovery != null) {
            handler.removeMessages(768);
            anonymousDiscovery.stop();
        }
        if (wakeupAlarm != null) {
            wakeupAlarm.stop();
        }
        if (null != session) {
            cancelAlarms();

            session.close();
            session = null;
        }

        accountManager.clear();
        standbyManager.clear();
        httpdStatusManager.clear();
        statusManager.clear();
        sessionManager.clear();
        httpdStatusHolder.clear();
        screenStatusManager.clear();
        serverStatusManager.clear();

        unregisterReceiver(networkReceiver);
        unregisterReceiver(alarmReceiver);
        sessionClient.terminate();
    }

    /**
     * Three cooperating timers: a 30-second repeat alarm, a 10-minute one-shot disconnect alarm,
     * and a task that samples foreground state every 10 seconds. alarmReceiver combines them.
     */
    private void startAlarms() {
        Logger.info(TAG, "startAlarm");
        startRepeatAlarm();
        startDisconnectAlarm();
        startActiveCheck();
    }

    /**
     * First tick 30 s from now, then every 30 s on the elapsed-time clock without waking the
     * device. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this action. Request code
     * 0 is shared with the disconnect alarm, but the differing actions keep the two PendingIntents
     * distinct.
     */
    @SuppressLint("ShortAlarm")
    private void startRepeatAlarm() {
        Logger.info(TAG, "startRepeatAlarm");
        Intent intent = new Intent();
        intent.setAction("com.ralverio.companionutil.ACTION_REPEAT_ALARM");
        intent.setPackage(getPackageName());
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long repeat = 30000L;
        long firstTime = SystemClock.elapsedRealtime() + repeat;
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME, firstTime,
                repeat, sender);
    }

    /**
     * One-shot alarm 600000 ms (10 minutes) ahead that may wake the device. Each call replaces the
     * previous PendingIntent, so calling it again moves the deadline to 10 minutes from the new
     * call.
     */
    private void startDisconnectAlarm() {
        Logger.info(TAG, "startDisconnectAlarm");
        Intent intent = new Intent();
        intent.setAction("com.ralverio.companionutil.ACTION_DISCONNECT_ALARM");
        intent.setPackage(getPackageName());
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long delay = 600000L;
        long firstTime = SystemClock.elapsedRealtime() + delay;
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, sender);
    }

    /**
     * An AsyncTask cannot be executed twice, so the old one is stopped and a new one built.
     * THREAD_POOL_EXECUTOR keeps its endless loop off the serial default executor, where it would
     * block other tasks.
     */
    private void startActiveCheck() {
        if (activeCheckTask != null) {
            activeCheckTask.setRunning(false);
            activeCheckTask.cancel(true);
        }

        activeCheckTask = new ActiveCheckTask();
        activeCheckTask.setRunning(true);

        activeCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void cancelAlarms() {
        Logger.info(TAG, "cancelAlarm");
        cancelRepeatAlarm();
        cancelDisconnectAlarm();
        stopActiveCheck();
    }

    /**
     * Rebuilds a PendingIntent with the same action, package and request code as the scheduled one
     * so AlarmManager.cancel matches it.
     */
    private void cancelRepeatAlarm() {
        Logger.info(TAG, "cancelRepeatAlarm");
        Intent intent = new Intent();
        intent.setAction("com.ralverio.companionutil.ACTION_REPEAT_ALARM");
        intent.setPackage(getPackageName());
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    private void cancelDisconnectAlarm() {
        Logger.info(TAG, "cancelDisconnectAlarm");
        Intent intent = new Intent();
        intent.setAction("com.ralverio.companionutil.ACTION_DISCONNECT_ALARM");
        intent.setPackage(getPackageName());
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    /**
     * Clearing running ends the loop at its next check, and cancel(true) interrupts the 10-second
     * sleep. The interrupt is caught and logged inside the loop, which then exits.
     */
    private void stopActiveCheck() {
        if (activeCheckTask != null) {
            activeCheckTask.setRunning(false);
            activeCheckTask.cancel(true);
            activeCheckTask = null;
        }
    }

    /**
     * Iterates a snapshot, so a listener may register or unregister while being notified without a
     * ConcurrentModificationException. The what codes used here: 0 login, 1/13 boot results, 2–4
     * OSK, 5 standby, 6 httpd, 7 screen, 8 socket closed, 9–11 server added/deleted/changed, 12
     * logout, 14 anonymous search, 15–18 comment viewer, 19 screen change, 20 account, 21 server
     * status change.
     */
    private void notifyCallbacks(int what, Object param) {
        ArrayList<CompanionUtilResultListener> callbackCopy = new ArrayList<CompanionUtilResultListener>(
                callbacks);
        for (CompanionUtilResultListener callback : callbackCopy) {
            callback.onResultReady(what, param);
        }
    }

    @Override
    public void loginResultCallback(CompanionUtilEvent result) {
        String msg = "loginResultCallback Result" + result;
        Logger.info(TAG, msg);
        notifyCallbacks(0, result);

        // Discovery is stopped once any login result arrives, whether it succeeded or failed.
        if (discovery != null) {
            discovery.stop();
        }
    }

    @Override
    public void logoutResultCallback(LogoutResult result) {
        String msg = "logoutResultCallback Result" + result;
        Logger.info(TAG, msg);
        notifyCallbacks(12, result);
    }

    @Override
    public void packetBootResultCallback(LegacyBootResultPacket result) {
        String msg = "PacketBootResult Result " + result;
        Logger.info(TAG, msg);
        notifyCallbacks(1, result);
    }

    @Override
    public void packetBootResult2Callback(BootResultPacket result) {
        String msg = "PacketBootResult2 Result " + result;
        Logger.info(TAG, msg);
        notifyCallbacks(13, result);
    }

    @Override
    public void oskStartResultCallback(InitialStringData result) {
        String msg = "oskStartResultCallback Result " + result;
        Logger.info(TAG, msg);
        notifyCallbacks(2, result);
    }

    @Override
    public void oskChangeStringsCallback(ChangeStringData result) {
        String msg = "oskChangeStringsCallback Result " + result;
        Logger.info(TAG, msg);
        notifyCallbacks(3, result);
    }

    @Override
    public void oskControlCallback(OptionData option) {
        String msg = "oskControlCallback Option [" + option.getOption() + "]";
        Logger.info(TAG, msg);
        notifyCallbacks(4, option);
    }

    @Override
    public void standbyResultCallback(StandbyResult result) {
        String msg = "standbyResultCallback Result " + result;
        Logger.info(TAG, msg);
        notifyCallbacks(5, result);
    }

    @Override
    public void httpdStatusCallback(HttpdStatusResult result) {
        String msg = "httpdStatusCallback Result " + result;
        Logger.info(TAG, msg);

        // All fields are copied into the shared holder before notifying, so listeners can read
        // HttpdStatusHolder as well as the result.
        httpdStatusHolder.setStatus(result.getStatus());
        httpdStatusHolder.setPort(result.getPort());
        httpdStatusHolder.setAddress(result.getAddress());
        httpdStatusHolder.setStatusDetail(result.getStatusDetail());
        httpdStatusHolder.setVersion(result.getVersion());
        httpdStatusHolder.setTitleId(result.getTitleId());
        httpdStatusHolder.setTitleName(result.getTitleName());
        httpdStatusHolder.setUrl(result.getUrl());
        httpdStatusHolder.setOption(result.getOption());
        httpdStatusHolder.setAddressType(result.getAddressType());
        notifyCallbacks(6, result);
    }

    @Override
    public void screenStatusCallback(ScreenStatusResult result) {
        String msg = "screenStatusCallback Result " + result;
        Logger.info(TAG, msg);

        // Always notifies with 7, unlike serverStatusCallback, which reports changes only.
        screenStatusManager.setStatus(result.getStatus());
        notifyCallbacks(7, result);
    }

    @Override
    public void serverStatusCallback(ServerStatusResult result) {
        String msg = "serverStatusCallback Result " + result;
        Logger.info(TAG, msg);

        // Each flag notifies only on a transition. For example, an old screen status of false and
        // a new one of true store true and send 19 with TRUE; a repeat of true sends nothing.
        boolean oldScreenStatus = screenStatusManager.getStatus();
        boolean newScreenStatus = result.getScreenStatus();
        screenStatusManager.setStatus(newScreenStatus);
        if (oldScreenStatus != newScreenStatus) {
            notifyCallbacks(19,
                    Boolean.valueOf(newScreenStatus));
        }

        boolean oldStatus = serverStatusManager.getStatus();
        boolean newStatus = result.getServerStatus();
        serverStatusManager.setStatus(newStatus);
        if (oldStatus != newStatus) {
            notifyCallbacks(21, Boolean.valueOf(newStatus));
        }
    }

    @Override
    public void socketCloseCallback() {
        Logger.info(TAG, "socketCloseCallback");

        // Reports the server going down only if it was last known up, then resets the shared
        // status so the next connection starts from false.
        if (serverStatusManager.getStatus()) {
            notifyCallbacks(21, Boolean.valueOf(false));
        }

        httpdStatusHolder.clear();
        screenStatusManager.clear();
        serverStatusManager.clear();
        cancelAlarms();
        notifyCallbacks(8, null);
    }

    @Override
    public void commentViewerStartResultCallback(CommentViewerStartResult result) {
        String msg = "commentViewerStartResultCallback Result "
                + result;
        Logger.info(TAG, msg);
        notifyCallbacks(15, result);
    }

    @Override
    public void commentViewerNewCommentCallback(CommentViewerNewComment result) {
        String msg = "commentViewerNewCommentCallback Result "
                + result;
        Logger.info(TAG, msg);
        notifyCallbacks(16, result);
    }

    @Override
    public void commentViewerNewCommentHalfCallback(
            CommentViewerNewCommentHalf result) {
        String msg = "commentViewerNewCommentHalfCallback Result " + result;
        Logger.info(TAG, msg);
        notifyCallbacks(17, result);
    }

    @Override
    public void commentViewerEventCallback(CommentViewerEvent result) {
        String msg = "commentViewerEventCallback Result "
                + result;
        Logger.info(TAG, msg);
        notifyCallbacks(18, result);
    }

    /**
     * Every 30 s while the app is in the foreground, the repeat alarm pushes the disconnect
     * deadline 10 minutes ahead. Once the app stays in the background, pushes stop and the
     * disconnect alarm fires about 10 minutes after the last active tick. If the app is still
     * inactive then, it force-closes through command 5; if it is active again, it rearms.
     */
    private final BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent argIntent) {
            if ((null != session) && (true == session.isSocketAlive())) {
                boolean isActive = isAppActive();
                Logger.debug(TAG, "onReceive : " + isActive);

                if (argIntent.getAction().equals("com.ralverio.companionutil.ACTION_REPEAT_ALARM")) {
                    Logger.info(TAG, "ACTION_REPEAT_ALARM time up");

                    if (isActive) {
                        startDisconnectAlarm();
                    }
                } else if (argIntent.getAction().equals(
                        "com.ralverio.companionutil.ACTION_DISCONNECT_ALARM")) {
                    Logger.info(TAG, "ACTION_DISCONNECT_ALARM time up");

                    // Disconnect when application in background
                    if (isActive) {
                        startDisconnectAlarm();
                    } else {
                        serviceCommand(5, null);
                    }
                }
            } else {
                // No live socket means nothing to supervise, so leftover alarms and the polling
                // task are stopped.
                cancelAlarms();
            }
        }
    };

    /**
     * Only a connected Wi-Fi network counts. A mobile-only or absent network reports false, which
     * force-closes the session through onWifiChanged.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager manager = (ConnectivityManager) getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            boolean isConnect = false;
            if (networkInfo != null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    isConnect = networkInfo.isConnected();
                }
            }
            onWifiChanged(isConnect);
        }
    };

    private final SessionEventListener sessionEventListener = new SessionEventListener() {
        // Acts only when a user is signed in: it clears the account singletons, force-closes the
        // session, then reports what 20 with the event. A signed-out state ignores the event.
        public void notifyAccountUpdated(final SessionInitializer.Event event) {
            boolean isSignin = AppSettings.getInstance().isSignedIn();
            Logger.debug(TAG, "notifyAccountUpdated:[" + isSignin + "]" + event);
            if (isSignin) {
                AppSettings.getInstance().clear();
                AccountStore.getInstance().clear();

                serviceCommand(5, null);
                notifyCallbacks(20, event);
            }
        }

        @Override
        public void notifyEvent(final SessionInitializer.Event event,
                final Bundle extras) {
            Logger.info(TAG, "notifyEvent:" + event);
            // ACCOUNT_CHANGED is handled only when the new digest differs from the current
            // account's. Events not listed here are ignored.
            switch (event) {
            case ACCOUNT_REMOVED:
                notifyAccountUpdated(event);
                break;
            case ACCOUNT_CHANGED:
                if (!checkMatchDigest(extras))
                    notifyAccountUpdated(event);
                break;
            case ACCOUNT_SIGNED_OUT:
                notifyAccountUpdated(event);
                break;
            case INSTANCE_INVALIDATED:
                notifyAccountUpdated(event);
                break;
            }
        }

        // Compares the "pl1" string in extras with the stored account digest. A null bundle, or a
        // missing or empty value, gives false, so the change is treated as a different account.
        private boolean checkMatchDigest(final Bundle extras) {
            boolean isEqual = false;
            if (null != extras) {
                String chgDigest = extras.getString("pl1", "");
                String nowDigest = accountManager.getAccountInfo().digest;
                Logger.debug(TAG, "[now]:" + nowDigest + " [chg]:" + chgDigest);
                if (!chgDigest.isEmpty() && chgDigest.equals(nowDigest)) {
                    isEqual = true;
                }
            }
            Logger.debug(TAG, "checkMatchDigest: " + isEqual);
            return isEqual;
        }
    };

    /**
     * Acts only on transitions. Losing Wi-Fi force-closes the session, but regaining it does not
     * reconnect.
     */
    private void onWifiChanged(boolean isWifi) {
        if (isWifi != wifiConnected) {
            wifiConnected = isWifi;
            if (!wifiConnected) {
                Logger.info(TAG, "Wifi Disconnected!!");
                serviceCommand(5, null);
            }
        }
    }

    /**
     * Every discovered server is forwarded as what 9. The selected one is also refreshed so the
     * next login uses its current host, port and status.
     */
    @Override
    public void addServer(CompanionUtilServerData server) {
        Logger.debug(TAG + ":addServer", server.toString());

        notifyCallbacks(9, server);

        if ((serverData != null)
                && (server.getId().equals(serverData.getId()))) {
            serverData = server;
        }
    }

    @Override
    public void deleteServer(CompanionUtilServerData server) {
        Logger.debug(TAG + ":deleteServer", server.toString());
        notifyCallbacks(10, server);

        // Applies only while a standby wakeup targets this console. Its disappearance is reported
        // as a login event with code 2050, and discovery restarts with mode 0.
        if ((serverData != null)
                && (standbyActive == true)
                && (server.getId().equals(serverData.getId()))) {
            notifyCallbacks(
                    0,
                    new CompanionUtilEvent(2050, 0));
            discovery.stop();
            wakeupAlarm.stop();
            standbyActive = false;
            discovery.restart(0);
        }
    }

    @Override
    public void changeServer(CompanionUtilServerData server) {
        Logger.debug(TAG + ":changeServer", server.toString());
        notifyCallbacks(11, server);

        // While a standby wakeup targets this console, wakeup stops on any change. Only a change
        // to status 1 adopts the new data, opens the session as command 3 does, and restarts
        // discovery with mode 2; any other status just ends the standby wait.
        if ((null != serverData)
                && (true == standbyActive)
                && (server.getId().equals(serverData.getId()))) {

            discovery.stop();
            wakeupAlarm.stop();
            standbyActive = false;
            if (server.getStatus() == 1) {
                serverData = server;

                if (null != session) {
                    session.close();
                }

                session = new SessionConnection(serverData.getHostAddress(),
                        serverData.getPort());
                session.setCallback(this);
                startAlarms();
                session.start();

                discovery.restart(2);
            }

        }
    }

    @Override
    public String getIpAddress() {
        return getIpAddressString();
    }

    /**
     * Returns the Wi-Fi address, followed by the broadcast address when DHCP
     * information is available.
     */
    public String getIpAddressString() {
        String address = null;
        if (!PermissionUtil.isGranted(this,
                android.Manifest.permission.ACCESS_WIFI_STATE)) {
            Logger.warn(TAG,
                    "no permission warning:android.Manifest.permission.ACCESS_WIFI_STATE");
            return address;
        }
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return address;
        }

        int ip = wifiInfo.getIpAddress();
        address = formatIpAddress(ip);

        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo != null) {
            // Sets every host bit of the address. For example, ip 0x0100A8C0 with netmask
            // 0x00FFFFFF gives ~netmask 0xFF000000, OR ip 0xFF00A8C0, formatted as 192.168.0.255.
            int broadcastAddress = ~dhcpInfo.netmask | wifiInfo.getIpAddress();
            address += ("," + formatIpAddress(broadcastAddress));
        }
        return address;
    }

    /**
     * The lowest byte comes first, matching how WifiInfo and DhcpInfo pack IPv4 addresses;
     * 0x0100A8C0 formats as 192.168.0.1. The & 0xff strips sign bits from the arithmetic shift,
     * and Locale.ENGLISH keeps the digits ASCII.
     */
    private String formatIpAddress(int address) {
        return String.format(Locale.ENGLISH, "%d.%d.%d.%d", address & 0xff,
                (address >> 8) & 0xff, (address >> 16) & 0xff,
                (address >> 24) & 0xff);
    }

    @Override
    public Notifier getServerNotifier() {
        return null;
    }

    /**
     * Background loop that publishes a tick every 10 s until running is cleared. Each tick runs
     * onProgressUpdate on the main thread, which stores the foreground check in appActive for
     * alarmReceiver.
     */
    private class ActiveCheckTask extends AsyncTask<Void, String, String> {
        private boolean running = false;

        @Override
        protected String doInBackground(Void... params) {
            Logger.debug(TAG, "doInBackground start");

            while (running) {
                publishProgress(new String[] { "" });
                try {
                    Thread.sleep(10000);
                } catch (Exception e) {
                    Logger.error(TAG, e.getClass() + " : " + e.getCause());
                }
            }
            Logger.debug(TAG, "doInBackground end");

            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);

            setAppActive(isApplicationActive());
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Logger.debug(TAG, "onPostExecute");
        }

        public void setRunning(boolean bool) {
            running = bool;
        }

        /**
         * True only when a process named exactly like the package has IMPORTANCE_FOREGROUND. A
         * null process list or any exception also returns true, which keeps the disconnect
         * deadline being pushed back instead of dropping the session.
         */
        private boolean isApplicationActive() {
            Logger.debug(TAG, "isApplicationActive");

            try {
                ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

                List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                        .getRunningAppProcesses();
                if (null != appProcesses) {
                    final String packageName = getPackageName();
                    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                        if (appProcess.processName.equals(packageName)) {
                            Logger.debug(TAG,
                                    "isApplicationActive:true:importance = "
                                            + appProcess.importance);
                            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                Logger.debug(TAG, "isApplicationActive:true");
                                return true;
                            }
                        }
                    }
                    Logger.debug(TAG, "isApplicationActive:false");
                    return false;
                } else {
                    Logger.warn(TAG, "isApplicationActive:true[appProcesses is null]");
                    return true;
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getClass() + " : " + e.getCause());
                Logger.warn(TAG, "isApplicationActive:true[unknown]");
                return true;
            }
        }
    }

    /**
     * Static with a weak reference, so a pending delayed message does not keep an unbound service
     * alive. A message arriving after the service is collected is dropped.
     */
    private static class ServiceHandler extends Handler {
        private final WeakReference<CompanionUtilSessionService> serviceRef;

        public ServiceHandler(CompanionUtilSessionService serviceInstance) {
            serviceRef = new WeakReference<CompanionUtilSessionService>(
                    serviceInstance);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.debug(TAG, "what[" + msg.what + "]");

            final CompanionUtilSessionService service = serviceRef.get();
            if (null != service) {
                switch (msg.what) {
                // Ends an anonymous search, whether the 5-second timer expired or a failure was
                // posted, and delivers the accumulated result.
                case 768:
                    if (service.anonymousDiscovery != null) {
                        service.anonymousDiscovery.stop();
                    }
                    service.notifyCallbacks(
                            14,
                            service.discoveryResult);
                    break;
                }
            }
        }
    }

    private void setAppActive(boolean bool) {
        synchronized (appStateLock) {
            appActive = bool;
        }
    }

    private boolean isAppActive() {
        synchronized (appStateLock) {
            return appActive;
        }
    }

    /**
     * Inner class so getIpAddress can reach the service. Events only update discoveryResult, which
     * is sent once through message 768 rather than per server.
     */
    class AnonymousServerListener implements ServerListener {

        @Override
        public void addServer(CompanionUtilServerData server) {
            Logger.debug(TAG, "Anonymous:addServer");
            discoveryResult.addServer(server);
        }

        @Override
        public void deleteServer(CompanionUtilServerData server) {
            Logger.debug(TAG, "Anonymous:deleteServer");
            discoveryResult.deleteServer(server);
        }

        @Override
        public void changeServer(CompanionUtilServerData server) {
            Logger.debug(TAG, "Anonymous:changeServer");
            discoveryResult.changeServer(server);
        }

        @Override
        public String getIpAddress() {
            return getIpAddressString();
        }
    }

}
