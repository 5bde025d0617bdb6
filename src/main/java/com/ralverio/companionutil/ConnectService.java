/*
 * An Android service that keeps a connection to a discovered server. Wifi broadcasts, client
 * commands, discovery callbacks and results from a bound session service are each fed into a
 * ConnectState machine as events. The service then acts on the mode each event returns: it may
 * start discovery, a wakeup or a login, and it arms delayed timeout messages on a Handler.
 * ServiceHandler handles those timeouts under serviceLock and drops every message until the
 * session service has connected. Outcomes reach registered ConnectListener objects through
 * notifyCallbacks, and commands that forward to sessionService rely on onServiceConnected having
 * run first.
 */
package com.ralverio.companionutil;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;

import com.ralverio.companionutil.ConnectListener.CallbackEvent;
import com.ralverio.companionutil.ConnectListener.EventType;
import com.ralverio.companionutil.ConnectState.AppState;
import com.ralverio.companionutil.ConnectState.ConnectMode;
import com.ralverio.companionutil.ConnectState.Event;
import com.ralverio.companionutil.ConnectState.WifiState;
import com.ralverio.companionutil.ConnectionService.ServiceAction;
import com.alvilia.psxandroid.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays three roles: discovery reports servers through the ServerListener methods (addServer,
 * deleteServer, changeServer), the session service reports results through onResultReady, and
 * bound clients drive it through the ConnectionService methods.
 */
public class ConnectService extends Service implements ServerListener, CompanionUtilResultListener, ConnectionService {

	private static final String TAG = ConnectService.class.getSimpleName();

	/**
	 * Guarded by its own monitor. add does not check for duplicates, so a listener registered
	 * twice receives each event twice.
	 */
	private final ArrayList<ConnectListener> callbacks = new ArrayList<ConnectListener>();

	/**
	 * Rebuilt on every onBind and onRebind and set to null by onUnbind, so it only exists while a
	 * client is bound.
	 */
	private DiscoveryService discovery = null;

	/**
	 * Non-null only while a wakeup attempt runs. It is stopped and cleared when a login starts,
	 * when the wakeup times out, when changeServer sees the target reappear, and on unbind.
	 */
	private WakeupSession wakeupSession = null;
	/**
	 * Holds the result of bindService, so onDestroy calls unbindService only when a binding was
	 * actually made.
	 */
	private boolean sessionBound;

	/**
	 * Each handleEvent call returns the next ConnectMode, and most callers pass that mode to
	 * handleStateEntry so the mode's timers and actions start.
	 */
	private ConnectState connectState;

	private AppSettings appSettings;

	private AccountStore loginStore;

	private SessionManager networkMonitor;

	/**
	 * Set asynchronously in onServiceConnected and cleared on disconnect or destroy; while it is
	 * null, ServiceHandler ignores all timeout messages.
	 */
	private CompanionUtilSessionManager sessionService;

	/**
	 * Starts as true, but onCreate overwrites it and so does every connectivity broadcast.
	 */
	private boolean wifiConnected = true;

	/**
	 * Held by ServiceHandler while it processes a message and by onDestroy during teardown, so a
	 * timeout handler never interleaves with unbinding and message cancellation.
	 */
	private final Object serviceLock =  new Object();

	@SuppressLint({ "WorldReadableFiles", "WorldWriteableFiles" }) //< Avoid lint check : WorldWriteableFiles
	@Override
	public void onCreate() {
		super.onCreate();
		Logger.debug(TAG,"onCreate");
		// Receivers registered with a null handler run on the main thread, so onReceive cannot
		// fire until onCreate returns and connectState exists.
		registerReceiver(wifiReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION),null,null);

		appSettings = AppSettings.getInstance();
		loginStore = AccountStore.getInstance();
		networkMonitor = SessionManager.getInstance();

		// Binding is asynchronous: sessionService stays null until
		// sessionConnection.onServiceConnected runs later.
		Intent intent = new Intent(this, CompanionUtilSessionService.class);
		intent.putExtra("KEY_IS_SYSTEM_COMPANION", true);
		sessionBound = bindService(intent, sessionConnection, Context.BIND_AUTO_CREATE);
		if ( !sessionBound ) {
			Logger.error(TAG, "bind SessionService failed");
		}
		Logger.info(TAG, "bind SessionService");
		// The wifi state at creation picks ConnectState's starting WifiState; later changes arrive
		// through wifiReceiver.
		wifiConnected = isWifiConnected();
		if (wifiConnected) {
			Logger.info(TAG, "new ConnectState(this, WifiState.WIFI)");
			connectState = new ConnectState(this, WifiState.WIFI);
		} else {
			Logger.info(TAG, "new ConnectState(this, WifiState.NO_WIFI)");
			connectState = new ConnectState(this, WifiState.NO_WIFI);
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.debug(TAG,"onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		Logger.debug(TAG,"onBind");
		discovery = new DiscoveryService(CompanionUtilDummyActivity.isEmulator(), ContextHolder.context);
		discovery.setListener(this);
		discovery.setSharedId(ConnectManager.sharedId);
		return (new SystemCompanionServiceBinder());
	}

	@Override
	public void onRebind(final Intent intent) {
		super.onRebind(intent);
		Logger.debug(TAG,"onRebind");
		discovery = new DiscoveryService(CompanionUtilDummyActivity.isEmulator(), ContextHolder.context);
		discovery.setListener(this);
		discovery.setSharedId(ConnectManager.sharedId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.debug(TAG,"onDestroy");
		synchronized (serviceLock) {
			unregisterReceiver(wifiReceiver);
			if (sessionBound) {
				sessionBound = false;
				unbindService(sessionConnection);
			}
			if  (sessionService != null) {
				sessionService.unregisterCallback(this);
				sessionService = null;
			}
			cancelPendingMessages();
		}
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		super.onUnbind(intent);		
		Logger.debug(TAG,"onUnbind");
		if (discovery != null) {
			discovery.stop();
			discovery = null;
			// Pending timeouts are only cancelled when a discovery object existed.
			cancelPendingMessages();
		}
		if(wakeupSession != null){
			wakeupSession.stop();
			wakeupSession = null;
		}
		return true;
	}

	@Override
	public void registerCallback(final ConnectListener callback) {
		Logger.debug(TAG, "ISessionService.Stub registerCallback start");
		synchronized (callbacks) {
			callbacks.add(callback);
			int size = callbacks.size();
			Logger.info(TAG, "ISessionService.Stub registerCallback[" + size + "]");
		}
	}

	@Override
	public void unregisterCallback(final ConnectListener callback) {
		Logger.debug(TAG, "ISessionService.Stub unregisterCallback start");
		synchronized (callbacks) {
			callbacks.remove(callback);
			int size = callbacks.size();
			Logger.info(TAG, "ISessionService.Stub unregisterCallback[" + size + "]");
		}
	}

	/**
	 * WIFI_ON goes through handleStateEntry, which may start discovery. For WIFI_OFF the returned
	 * mode is ignored and only NO_WIFI is reported.
	 */
	private void onWifiConnectedChanged(boolean change) {
		wifiConnected = change;
		Logger.info(TAG,"onWifiConnectedChanged Wifi[" + wifiConnected + "]" );
		if(wifiConnected){
			ConnectMode mode = connectState.handleEvent(Event.WIFI_ON, null);
			handleStateEntry(mode);
		}else{
			connectState.handleEvent(Event.WIFI_OFF, null);
			notifyCallbacks(CallbackEvent.NO_WIFI, null);
		}
	}

	private final ServiceConnection sessionConnection = new ServiceConnection() {
		// Registers this service as the result listener, which is how onResultReady starts
		// receiving command results.
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Logger.debug(TAG, "onServiceConnected");
			// The cast assumes the binder comes from CompanionUtilSessionService.
			sessionService = ((CompanionUtilSessionService.SessionServiceBinder)binder).getService();
			if (sessionService == null) {
				Logger.error(TAG, "getService() is failed");
			} else {
				sessionService.registerCallback(ConnectService.this);
			}
		}
		public void onServiceDisconnected(ComponentName name) {
			Logger.debug(TAG, "onServiceDisconnected");
			if (sessionService != null) {
				sessionService.unregisterCallback(ConnectService.this);
				sessionService = null;
			}
		}

	};

	private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			boolean bConnect = isWifiConnected();
			onWifiConnectedChanged(bConnect);
		}
	};

	/**
	 * Handler() binds to the looper of the constructing thread, which for a Service is the main
	 * thread, so every timeout runs there.
	 */
	private final ServiceHandler handler = new ServiceHandler(this);

	/**
	 * Static and holding only a WeakReference, so delayed messages still in the queue do not keep
	 * a destroyed service alive.
	 */
	private static class ServiceHandler extends Handler {

		private final WeakReference<ConnectService> serviceRef;

		public ServiceHandler(final ConnectService service) {
			super();
			serviceRef = new WeakReference<ConnectService>(service);
		}

		@Override
		public void handleMessage(final Message msg) {
			Logger.info(TAG, "what[" + msg.what + "]");
			final ConnectService service = serviceRef.get();

			// The checks run in order: service collected, state not yet built, then session
			// service missing. Any failure drops the message silently.
			if (service == null) {
				return;
			}
			if(service.connectState == null){
				return;
			}
			synchronized (service.serviceLock) {

				if (service.sessionService == null) {
					return;
				}

				switch (msg.what) {
				case ConnectService.MSG_DISCOVERY_TIMEOUT:
					Logger.debug(TAG, "MSG_DISCOVERY_TIMEOUT");
					// stopDiscoveryAndNotify reports found or no servers only while the mode is
					// still a discovery mode, so it must run before DISCOVERY_TIME_OUT changes the
					// mode.
					service.stopDiscoveryAndNotify();
					service.connectState.handleEvent(Event.DISCOVERY_TIME_OUT, null);
					break;

				case ConnectService.MSG_START_LOGIN:
					Logger.debug(TAG, "MSG_START_LOGIN");

					// Discovery and any wakeup stop first. The stored account id and token are
					// blanked, then session command 1 is sent with the target's ServerData,
					// followed by command 3.
					service.stopDiscoveryAndNotify();
					if(service.wakeupSession != null){
						service.wakeupSession.stop();
						service.wakeupSession = null;
					}

					AccountStore loginStore = AccountStore.getInstance();
					loginStore.setAccountId("");
					loginStore.setAccountToken("");

					Map<String, Object> loginMap = new ConcurrentHashMap<String, Object>();
					loginMap.put("ServerData", service.connectState.getServerData());
					service.sessionService.serviceCommand(1, loginMap);
					service.sessionService.serviceCommand(3, null);
					break;

				case ConnectService.MSG_LOGIN_TIMEOUT:

					// Sends session command 5, reports CONNECT_FAILED with LoginResult 2050 and
					// the current server list, and only then tells the state machine
					// LOGIN_TIMEOUT.
					service.sessionService.serviceCommand(5, null);

					service.stopDiscoveryAndNotify();
					Map<String, Object> loginTimeoutMap = new ConcurrentHashMap<String, Object>();
					loginTimeoutMap.put("LoginResult", 2050);
					loginTimeoutMap.put("OrbisMap", service.connectState.getOrbisList());
					service.notifyCallbacks(CallbackEvent.CONNECT_FAILED, loginTimeoutMap);

					service.connectState.handleEvent(Event.LOGIN_TIMEOUT, null);
					break;

				case ConnectService.MSG_GAME_START_RESULT_TIMEOUT:

					// Uses the same START_GAME event as a real result in onResultReady case 1, so
					// listeners can only tell a timeout apart by the packet's contents.
					LegacyBootResultPacket startGameResult = new LegacyBootResultPacket(2050);
					service.notifyCallbacks(CallbackEvent.START_GAME, startGameResult);

					break;

				case ConnectService.MSG_POWER_OFF_TIMEOUT:

					// Mirrors the failure branch of onResultReady case 5: command 18,
					// POWER_OFF_FAILED with result 2050, then the POWER_OFF_FAILED event.
					service.sessionService.serviceCommand(18, null);

					Map<String, Object> orbisOfflineMap = new ConcurrentHashMap<String, Object>();
					orbisOfflineMap.put("PowerOffResult", 2050);
					orbisOfflineMap.put("TargetOrbis", service.connectState.getServerData());
					service.notifyCallbacks(CallbackEvent.POWER_OFF_FAILED, orbisOfflineMap);

					service.connectState.handleEvent(Event.POWER_OFF_FAILED, null);
					break;
				case ConnectService.MSG_DISCOVERY_END_PROC:
					// Posted by addServer once auto discovery finds a target; it reports that
					// target for AUTO_CONNECT.
					Logger.debug(TAG, "MSG_AUTO_CONNECT");
					service.notifyCallbacks(CallbackEvent.AUTO_CONNECT, service.connectState.getServerData());

					break;

				case ConnectService.MSG_START_WAKEUP:
					Logger.debug(TAG, "MSG_START_WAKEUP");

					break;
				case ConnectService.MSG_WAKEUP_TIMEOUT:
					Logger.debug(TAG, "MSG_WAKEUP_TIMEOUT");

					// Also clears any second queued copy. changeServer can send an immediate one
					// while handleStateEntry's delayed one is still pending.
					service.handler.removeMessages(ConnectService.MSG_WAKEUP_TIMEOUT);
					service.stopDiscoveryAndNotify();
					if(service.wakeupSession != null){
						service.wakeupSession.stop();
						service.wakeupSession = null;
					}
					Map<String, Object> wakeupFailedMap = new ConcurrentHashMap<String, Object>();
					wakeupFailedMap.put("LoginResult", 2050);
					wakeupFailedMap.put("OrbisMap", service.connectState.getOrbisList());
					service.notifyCallbacks(CallbackEvent.CONNECT_FAILED, wakeupFailedMap);

					service.connectState.handleEvent(Event.WAKEUP_TIMEOUT, null);
					
					break;

				case ConnectService.MSG_LOGOUT_RESULT_TIMEOUT:

					// A missing logout result is reported as LOGOUT_FINISHED with LogoutResult
					// 2050, and the state machine then moves on as if the logout finished.
					Map<String, Object> logoutResultFailedMap = new ConcurrentHashMap<String, Object>();
					logoutResultFailedMap.put("LogoutResult", 2050);
					logoutResultFailedMap.put("TargetOrbis", service.connectState.getServerData());
					service.notifyCallbacks(CallbackEvent.LOGOUT_FINISHED, logoutResultFailedMap);

					service.connectState.handleEvent(Event.LOGOUT_FINISHED, null);

					break;

				case ConnectService.MSG_EXIST_CONFIRM_TIMEOUT:
					// Runs 3000 ms after EXIST_CONFIRM starts. getExistServer decides the path: a
					// server with wakeup flag 1 goes straight to login, any other server is woken
					// first, and null means failure.
					service.stopDiscoveryAndNotify();

					CompanionUtilServerData serverdata = service.connectState.getExistServer();
					if (serverdata != null) {
						service.connectState.handleEvent(Event.EXIST_CONFIRM_TIMEOUT, serverdata);

						if( serverdata.getWakeupFlag() == 1){
							// These messages go to this same handler. The literal delays equal
							// LOGIN_TIMEOUT (60000) and WAKEUP_TIMEOUT (180000).
							sendMessage(obtainMessage(MSG_START_LOGIN));
							sendMessageDelayed(obtainMessage(MSG_LOGIN_TIMEOUT), 60000);
						}else{
							sendMessageDelayed(obtainMessage(MSG_WAKEUP_TIMEOUT), 180000);
							Logger.info(TAG, "sendMessageDelayed(MSG_WAKEUP_TIMEOUT[180000])");

							// Built with the same arguments as in handleStateEntry's WAKEUP
							// branch.
							service.wakeupSession = new WakeupSession(serverdata.getAddress(), 987,
									DeviceInfo.getInstance().getId());
							service.wakeupSession.start();
							// The list is emptied so that rediscovery re-adds the woken server;
							// addServer then sees WAKEUP move to LOGIN.
							service.connectState.getOrbisList().clear();

							if(service.discovery.isAvailable()){
								Logger.info(TAG, "startDiscovery");
								service.discovery.start(1);
							}else{
								Logger.warn(TAG, "Can not find Broadcast, but continue startDiscovery");
							}
						}

					}else{
						Logger.error(TAG, "TargetOrbis No Response");
						// No target answered, so the failure is reported with result 2050 before
						// the state machine receives the timeout with a null server.
						Map<String, Object> loginRequestFailedMap = new ConcurrentHashMap<String, Object>();
						loginRequestFailedMap.put("LoginResult", 2050);
						loginRequestFailedMap.put("OrbisMap", service.connectState.getOrbisList());
						service.notifyCallbacks(CallbackEvent.CONNECT_FAILED, loginRequestFailedMap);

						service.connectState.handleEvent(Event.EXIST_CONFIRM_TIMEOUT, null);
					}
					break;

				default:
					break;

				}
			}
		}
	}

	/**
	 * Must cover every MSG_ code this class posts. A code missing here would let its timeout fire
	 * after unbind or destroy.
	 */
	private void cancelPendingMessages() {

		handler.removeMessages(MSG_DISCOVERY_TIMEOUT);
		handler.removeMessages(MSG_START_LOGIN);
		handler.removeMessages(MSG_LOGIN_TIMEOUT);
		handler.removeMessages(MSG_GAME_START_RESULT_TIMEOUT);
		handler.removeMessages(MSG_POWER_OFF_TIMEOUT);
		handler.removeMessages(MSG_DISCOVERY_END_PROC);
		handler.removeMessages(MSG_START_WAKEUP);
		handler.removeMessages(MSG_WAKEUP_TIMEOUT);
		handler.removeMessages(MSG_LOGOUT_RESULT_TIMEOUT);
		handler.removeMessages(MSG_EXIST_CONFIRM_TIMEOUT);
	}

	/**
	 * On an emulator this always returns true. Otherwise it needs an active network that is of
	 * wifi type and connected, and it returns false when there is no active network.
	 */
	private boolean isWifiConnected() {
		ConnectivityManager connectivityManager = ((ConnectivityManager) ((ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE)));
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		boolean isWifi = ((info != null) && (info.getType() == ConnectivityManager.TYPE_WIFI) && (info.isConnected()));
		return CompanionUtilDummyActivity.isEmulator() ? true : isWifi;
	}

	@SuppressLint("CommitPrefEdits")
	@Override
	public String[] serviceCommand(final ServiceAction command, final Object param) {

		Logger.info(TAG, "ISessionService.serviceCommand[" + command + "]");
		CommandResponse result = new CommandResponse();

		switch(command){
		case STARTUP_CONNECT:{
			ConnectMode mode = connectState.handleEvent(Event.APP_START, null);
			handleStateEntry(mode);
			break;
		}
		case RESUME:{
			ConnectMode mode = connectState.handleEvent(Event.RESUME, null);
			handleStateEntry(mode);
			break;
		}
		case PAUSE:{
			connectState.handleEvent(Event.PAUSE, null);
			break;
		}

		case DISCOVERY:{
			ConnectMode mode = connectState.handleEvent(Event.DISCOVERY, null);
			handleStateEntry(mode);
			break;
		}
		case CONNECT:{
			// param must be the target id String. CONNECTING is reported before the CONNECT event
			// so listeners see the chosen target first.
			connectState.setConnectTarget((String)param);

			notifyCallbacks(CallbackEvent.CONNECTING, connectState.getServerData());

			ConnectMode mode = connectState.handleEvent(Event.CONNECT, null);
			handleStateEntry(mode);

			break;
		}


		case START_GAME:{
			// param must be an ArrayList with 1 to 10 entries; for example, 0 or 11 entries throw
			// before anything is sent.
			ArrayList list = (ArrayList)param;
			if (!(list.size() != 0 && list.size() <= 10)) {
				throw new IllegalArgumentException("titleIdList is bad size");
			}

			// The 600000 ms timeout is armed before commands 15 and 8, so it is already queued
			// when onResultReady case 1 tries to remove it.
			handler.sendMessageDelayed(handler.obtainMessage(MSG_GAME_START_RESULT_TIMEOUT), 600000);//10 min

			sessionService.serviceCommand(15, list);
			sessionService.serviceCommand(8, null);

			break;
		}

		case GET_ORBIS_INFO:{
			// Reports the current situation for the returned mode without calling
			// handleStateEntry, so no timers or discovery start here.
			ConnectMode mode = connectState.handleEvent(Event.GET_ORBIS_INFO, null);
			switch(mode){
			case DISCOVERY_NORMAL:
			case DISCOVERY_AUTO:
				notifyCallbacks(CallbackEvent.SEARCHING, null);
				break;
			case WAKEUP:
			case LOGIN:
				// An empty id means no target is chosen, so NO_ORBIS is reported instead of the
				// blank server.
				if(connectState.getServerData().getId().isEmpty()){
					notifyCallbacks(CallbackEvent.NO_ORBIS, null);
				}else{
					notifyCallbacks(CallbackEvent.CONNECTING, connectState.getServerData());
				}
				break;
			case CONNECTED:
				if(connectState.getServerData().getId().isEmpty()){
					notifyCallbacks(CallbackEvent.NO_ORBIS, null);
				}else{
					notifyCallbacks(CallbackEvent.CONNECTED, connectState.getServerData());
				}
				break;
			case IDLE:
				// In IDLE, a missing wifi connection takes priority over the server list;
				// otherwise an empty list gives NO_ORBIS.
				WifiState wifiState = connectState.getWifiState();
				if (wifiState == WifiState.NO_WIFI) {
					notifyCallbacks(CallbackEvent.NO_WIFI, null);
				}else{
					if(connectState.getOrbisList().isEmpty()){
						notifyCallbacks(CallbackEvent.NO_ORBIS, null);
					}else{
						notifyCallbacks(CallbackEvent.ORBIS_FOUND, connectState.getOrbisList());
					}
				}
				break;
			case POWER_OFF:
				notifyCallbacks(CallbackEvent.EXECUTING_POWER_OFF, null);
				break;
			default:
				break;
			}
			break;
		}

		case DISCONNECT:{
			// A mode other than DISCOVERY_NORMAL is only logged; command 5 and handleStateEntry
			// still run.
			ConnectMode mode = connectState.handleEvent(Event.DISCONNECT, null);

			if(mode != ConnectMode.DISCOVERY_NORMAL){
				Logger.error(TAG, "Can't Disconnect");
			}

			sessionService.serviceCommand(5, null);

			handleStateEntry(mode);

			break;
		}

		case DISCONNECT_AUTO:{
			// Same as DISCONNECT, but without the DISCOVERY_NORMAL check.
			ConnectMode mode = connectState.handleEvent(Event.DISCONNECT, null);

			sessionService.serviceCommand(5, null);

			handleStateEntry(mode);

			break;
		}

		case POWER_OFF:{
			Logger.info(TAG, "POWER_OFF");

			// EXECUTING_POWER_OFF is always reported. The 10000 ms timeout and command 17 follow
			// only if the state machine actually entered POWER_OFF.
			ConnectMode mode = connectState.handleEvent(Event.POWER_OFF, null);

			notifyCallbacks(CallbackEvent.EXECUTING_POWER_OFF, connectState.getServerData());

			if(mode == ConnectMode.POWER_OFF){
				handler.sendMessageDelayed(handler.obtainMessage(ConnectService.MSG_POWER_OFF_TIMEOUT), ConnectService.POWEROFF_TIMEOUT);
				sessionService.serviceCommand(17, null);
			}
			break;
		}

		case PIN_PASS_RESULT:{

			// param must map both ResultCode and ErrorDetail; unboxing a missing key throws
			// NullPointerException. A ResultCode of -1 counts as success, and any other value
			// fails with ErrorDetail.
			Map<String, Integer> passResult = (Map<String, Integer>)param;
			int resultCode = passResult.get("ResultCode");
			int errorDetail = passResult.get("ErrorDetail");

			if(resultCode == -1) {
				connectState.handleEvent(Event.LOGIN_SUCCESS, null);

				notifyCallbacks(CallbackEvent.CONNECTED, connectState.getServerData());
			}
			else{
				connectState.handleEvent(Event.LOGIN_FAILED, null, errorDetail);

				Map<String, Object> loginResultMap = new ConcurrentHashMap<String, Object>();
				loginResultMap.put("LoginResult", errorDetail);
				loginResultMap.put("OrbisMap", connectState.getOrbisList());
				notifyCallbacks(CallbackEvent.CONNECT_FAILED, loginResultMap);
			}

			break;
		}

		case LOGOUT:{
			Logger.info(TAG, "LOGOUT");

			// Follows the POWER_OFF pattern: the callback always fires, and the timer plus command
			// 23 follow only when the mode becomes LOGOUT.
			ConnectMode mode = connectState.handleEvent(Event.LOGOUT, null);
			notifyCallbacks(CallbackEvent.EXECUTING_LOGOUT, connectState.getServerData());
			if(mode == ConnectMode.LOGOUT){
				handler.sendMessageDelayed(handler.obtainMessage(ConnectService.MSG_LOGOUT_RESULT_TIMEOUT), ConnectService.LOGOUT_RESULT_TIMEOUT);
				sessionService.serviceCommand(23, connectState.getServerData());
			}
			break;
		}

		case SIGNOUT:{
			// commit() writes synchronously, so the sign-out flag is stored before listeners get
			// the onEvent notification.
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean("KEY_GET_DO_SIGNOUT", true);
			editor.commit();
			notifySessionCallbacks(EventType.SIGNOUT, null);
			break;
		}

		case SIGNOUT_FOR_ACCOUNT_UPDATED:{
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean("KEY_GET_DO_SIGNOUT", true);
			editor.commit();
			notifySessionCallbacks(EventType.SIGNOUT_FOR_ACCOUNT_UPDATED, param);
			break;
		}

		default:
			break;
		}
		return result.toArray();
	}

	@Override
	public ConnectMode getConnectState() {
		// Falls back to OFF, and getAppState to BACKGROUND, while connectState has not been built.
		return connectState != null ? connectState.getMode() : ConnectMode.OFF;
	}

	@Override
	public AppState getAppState() {
		return connectState != null ? connectState.getAppState() : AppState.BACKGROUND;
	}

	/**
	 * Runs the entry actions for the mode a state event returned. Modes without a case here have
	 * no entry actions.
	 */
	private void handleStateEntry(ConnectMode mode){

		switch(mode){
		case IDLE:

			WifiState wifiState = connectState.getWifiState();
			if (wifiState == WifiState.NO_WIFI) {
				notifyCallbacks(CallbackEvent.NO_WIFI, null);
			}
			break;

		case DISCOVERY_NORMAL:
		case DISCOVERY_AUTO:
		case WAKEUP:
			// Entering WAKEUP cancels the discovery timeout, so discovery keeps running for up to
			// WAKEUP_TIMEOUT, 180000 ms, while waiting for the woken server.
			if(mode == ConnectMode.WAKEUP){

				handler.removeMessages(ConnectService.MSG_DISCOVERY_TIMEOUT);
				handler.sendMessageDelayed(handler.obtainMessage(ConnectService.MSG_WAKEUP_TIMEOUT), ConnectService.WAKEUP_TIMEOUT);
				Logger.info(TAG, "sendMessageDelayed(MSG_WAKEUP_TIMEOUT[" + ConnectService.WAKEUP_TIMEOUT + "])");

				if (connectState.getServerData() != null) {
					wakeupSession = new WakeupSession(connectState.getServerData().getAddress(), 987,
							DeviceInfo.getInstance().getId());
					wakeupSession.start();
					connectState.getOrbisList().clear();
				} else {
					Logger.error(TAG, "WAKEUP target unknown error");
				}
			}else{
				// Both discovery modes announce SEARCHING and arm the 5000 ms DISCOVERY_TIMEOUT,
				// which ends in stopDiscoveryAndNotify.
				notifyCallbacks(CallbackEvent.SEARCHING, null);

				handler.sendMessageDelayed(handler.obtainMessage(ConnectService.MSG_DISCOVERY_TIMEOUT), ConnectService.DISCOVERY_TIMEOUT);
				Logger.info(TAG, "sendMessageDelayed(MSG_DISCOVERY_TIMEOUT[" + ConnectService.DISCOVERY_TIMEOUT + "])");
			}

			if(this.discovery.isAvailable()){
				Logger.info(TAG, "startDiscovery");

				// The discovery modes search until their 5000 ms timeout; WAKEUP searches for the
				// woken console.
				discovery.start(1);
			}else{
				Logger.warn(TAG, "Can not find Broadcast, but continue startDiscovery");
			}

			break;

		case LOGIN:
			// MSG_START_LOGIN is queued rather than run inline, so the login starts after the
			// current call returns, with the 60000 ms login timeout racing it.
			handler.sendMessage(handler.obtainMessage(ConnectService.MSG_START_LOGIN));
			handler.sendMessageDelayed(handler.obtainMessage(ConnectService.MSG_LOGIN_TIMEOUT), ConnectService.LOGIN_TIMEOUT);

			if(this.discovery.isAvailable()){
				Logger.info(TAG, "startDiscovery");
			}else{
				Logger.warn(TAG, "Can not find Broadcast, but continue startDiscovery");
			}

			break;

		case EXIST_CONFIRM:
			Logger.info(TAG, "Start EXIST_CONFIRM target:" + connectState.getServerData().getName());

			// Removing first guarantees a single pending confirm timer when EXIST_CONFIRM is
			// re-entered.
			handler.removeMessages(ConnectService.MSG_EXIST_CONFIRM_TIMEOUT);
			handler.sendMessageDelayed(handler.obtainMessage(ConnectService.MSG_EXIST_CONFIRM_TIMEOUT), ConnectService.EXIST_CONFIRM_TIMEOUT);
			Logger.info(TAG, "sendMessageDelayed(MSG_EXIST_CONFIRM_TIMEOUT[" + ConnectService.EXIST_CONFIRM_TIMEOUT + "])");

			if (connectState.getServerData() != null) {

				// Discovery stops here, and the confirm decision is left to the
				// MSG_EXIST_CONFIRM_TIMEOUT handler.
				if (discovery != null) {
					discovery.stop();
					discovery.isAvailable();
				}

			} else {
				Logger.error(TAG, "EXIST_CONFIRM target unknown error");
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onResultReady(int command, Object responseObject) {
		Logger.info(TAG, "onResultReady command[" + command + "]");
		switch (command) {
		case 0:

			// In PIN_PASSCODE mode a result only updates the server flag; the login timeout stays
			// armed and the mode is unchanged.
			if(ConnectMode.PIN_PASSCODE == connectState.getMode()){
				CompanionUtilEvent event = (CompanionUtilEvent) responseObject;
				if(event.getStatus() == 0){
					connectState.getServerData().setFlag(true);
				}else{
					connectState.getServerData().setFlag(false);
				}
			}else{
				// Outside PIN_PASSCODE, the login timeout is cancelled before the error code is
				// examined, whichever branch follows.
				handler.removeMessages(MSG_LOGIN_TIMEOUT);

				CompanionUtilEvent event = (CompanionUtilEvent) responseObject;

				// Error code 0 is success, 20 leads to PIN_IS_NEEDED and 22 leads to
				// PASSCODE_IS_NEEDED. Any other code counts as a login failure carrying that code.
				if(event.getErrorCode() == 0) {
					ConnectMode	mode = connectState.handleEvent(Event.LOGIN_SUCCESS, null);

					if(event.getStatus() == 0){
						connectState.getServerData().setFlag(true);
					}else{
						connectState.getServerData().setFlag(false);
					}

					if(mode == ConnectMode.CONNECTED){
						notifyCallbacks(CallbackEvent.CONNECTED, connectState.getServerData());
					}

				} else if (event.getErrorCode() == 20) {
					ConnectMode mode = connectState.handleEvent(Event.PIN_IS_NEEDED, null);

					if(ConnectMode.PIN_PASSCODE == mode){
						notifyCallbacks(CallbackEvent.DISPLAY_PIN, null);
					}else{
						notifyCallbacks(CallbackEvent.ORBIS_FOUND, connectState.getOrbisList());
					}
				} else if (event.getErrorCode() == 22) {
					ConnectMode mode = connectState.handleEvent(Event.PASSCODE_IS_NEEDED, null);

					if(ConnectMode.PIN_PASSCODE == mode){
						notifyCallbacks(CallbackEvent.DISPLAY_PASSCODE, null);
					}else{
						notifyCallbacks(CallbackEvent.ORBIS_FOUND, connectState.getOrbisList());
					}
				} else {

					int errorDetail = event.getErrorCode();
					ConnectMode mode = connectState.handleEvent(Event.LOGIN_FAILED, null, errorDetail);
					
					// If other target servers remain, the list is re-reported instead of a
					// failure.
					if(connectState.hasTargetServers()){
						notifyCallbacks(CallbackEvent.ORBIS_FOUND, connectState.getOrbisList());
					}else{
						Map<String, Object> loginFailedMap = new ConcurrentHashMap<String, Object>();
						loginFailedMap.put("LoginResult", errorDetail);
						loginFailedMap.put("OrbisMap", connectState.getOrbisList());
						// handleStateEntry runs before CONNECT_FAILED, so the new mode's timers or
						// discovery are already armed when listeners react.
						handleStateEntry(mode);
						notifyCallbacks(CallbackEvent.CONNECT_FAILED, loginFailedMap);
					}
				}
			}
			break;

		case 1:
			handler.removeMessages(MSG_GAME_START_RESULT_TIMEOUT);

			LegacyBootResultPacket startGameResult = (LegacyBootResultPacket) responseObject;
			notifyCallbacks(CallbackEvent.START_GAME, startGameResult);
			break;

		case 5:

			// The power-off timeout is cancelled on any standby result, so MSG_POWER_OFF_TIMEOUT
			// cannot also report it.
			handler.removeMessages(MSG_POWER_OFF_TIMEOUT);

			StandbyResult result = (StandbyResult) responseObject;
			switch (result.getErrorCode()) {
			case 0:
			{
				ConnectMode mode = connectState.handleEvent(Event.POWER_OFF_SUCCESS, null);

				handleStateEntry(mode);

				// Command 5 is sent only after the state machine and handleStateEntry have
				// processed the successful power-off.
				sessionService.serviceCommand(5, null);
			}
			break;

			default: {
				sessionService.serviceCommand(18, null);

				Map<String, Object> powerOffReasultMap = new ConcurrentHashMap<String, Object>();
				powerOffReasultMap.put("PowerOffResult", result.getErrorCode());
				powerOffReasultMap.put("TargetOrbis", connectState.getServerData());
				notifyCallbacks(CallbackEvent.POWER_OFF_FAILED, powerOffReasultMap);

				connectState.handleEvent(Event.POWER_OFF_FAILED, null);
			}
				break;
			}
			break;

		case 12:
			// The logout result is forwarded as it arrives, then LOGOUT_FINISHED is sent, matching
			// the MSG_LOGOUT_RESULT_TIMEOUT path.
			handler.removeMessages(MSG_LOGOUT_RESULT_TIMEOUT);

			LogoutResult logoutEvent = (LogoutResult) responseObject;

			logoutEvent.getResult();

			Map<String, Object> logoutMap = new ConcurrentHashMap<String, Object>();
			logoutMap.put("LogoutResult", logoutEvent.getResult());
			logoutMap.put("TargetOrbis", connectState.getServerData());
			notifyCallbacks(CallbackEvent.LOGOUT_FINISHED, logoutMap);

			connectState.handleEvent(Event.LOGOUT_FINISHED, null);

			break;

		case 8:

			// The old mode is captured before the event so the transition can be checked.
			ConnectMode oldMode = connectState.getMode();
			ConnectMode newMode = connectState.handleEvent(Event.NETWORK_DISCONNECTED, null);

			// SOCKET_CLOSE is reported only for a drop from CONNECTED or POWER_OFF to OFF, and
			// only while the app is in the foreground.
			if((oldMode == ConnectMode.CONNECTED || oldMode == ConnectMode.POWER_OFF) && newMode == ConnectMode.OFF){
				if (connectState.getAppState() == AppState.FOREGROUND) {
					notifyCallbacks(CallbackEvent.SOCKET_CLOSE, connectState.getServerData());
				}
			}

			// A disconnect during logout that leaves the mode at LOGOUT ends the logout now with
			// result 2050 and cancels its timer.
			if(oldMode == ConnectMode.LOGOUT && newMode == ConnectMode.LOGOUT){

				handler.removeMessages(MSG_LOGOUT_RESULT_TIMEOUT);

				Map<String, Object> networkDisconnectLogoutMap = new ConcurrentHashMap<String, Object>();
				networkDisconnectLogoutMap.put("LogoutResult", 2050);
				networkDisconnectLogoutMap.put("TargetOrbis", connectState.getServerData());
				notifyCallbacks(CallbackEvent.LOGOUT_FINISHED, networkDisconnectLogoutMap);
			}

			break;

		case 20:
			// Reuses the sign-out command path, so the stored flag and the listener event match a
			// client-requested sign-out.
			serviceCommand(ServiceAction.SIGNOUT_FOR_ACCOUNT_UPDATED, responseObject);
			break;

		default:
			break;
		}
	}

	/**
	 * These codes must be distinct because removeMessages matches on what alone.
	 */
	private static final int MSG_DISCOVERY_TIMEOUT = 0;
	private static final int MSG_START_LOGIN = 1;
	private static final int MSG_LOGIN_TIMEOUT = 2;
	private static final int MSG_GAME_START_RESULT_TIMEOUT = 3;
	private static final int MSG_POWER_OFF_TIMEOUT = 4;
	private static final int MSG_DISCOVERY_END_PROC = 5;
	private static final int MSG_START_WAKEUP = 7;
	private static final int MSG_WAKEUP_TIMEOUT = 8;
	private static final int MSG_LOGOUT_RESULT_TIMEOUT = 9;
	private static final int MSG_EXIST_CONFIRM_TIMEOUT = 10;

	/**
	 * Delays in ms for sendMessageDelayed. LOGIN_TIMEOUT and WAKEUP_TIMEOUT also appear as
	 * literals in the MSG_EXIST_CONFIRM_TIMEOUT handler.
	 */
	private static final int DISCOVERY_TIMEOUT = 5000;// ms
	private static final int LOGIN_TIMEOUT = 60000;// ms
	private static final int POWEROFF_TIMEOUT = 10000;// ms
	private static final int WAKEUP_TIMEOUT = 180000;// ms
	private static final int LOGOUT_RESULT_TIMEOUT = 10000;// ms
	private static final int EXIST_CONFIRM_TIMEOUT = 3000;// ms

	@Override
	public void addServer(CompanionUtilServerData serverData) {
		Logger.debug(TAG + ":addServer", serverData.toString());
		Logger.info("Discovery(ADD)", serverData.getName());

		ConnectMode old = connectState.getMode();

		ConnectMode mod = connectState.handleEvent(Event.ADD_SERVER, serverData);

		// In auto discovery, the first added target ends the search early instead of waiting for
		// the 5000 ms timeout.
		if(old == ConnectMode.DISCOVERY_AUTO && connectState.hasTargetServers()){
			handler.removeMessages(MSG_DISCOVERY_TIMEOUT);

			if (this.discovery != null) {
				this.discovery.stop();
			}

			Logger.info(TAG, "removeMessages(MSG_DISCOVERY_TIMEOUT)");

			handler.sendMessage(handler.obtainMessage(ConnectService.MSG_DISCOVERY_END_PROC));
		}

		// The woken server reappearing moves WAKEUP to LOGIN; the wakeup timer is replaced by an
		// immediate login with a 60000 ms timeout.
		if(old == ConnectMode.WAKEUP && mod == ConnectMode.LOGIN){
			handler.removeMessages(MSG_WAKEUP_TIMEOUT);
			Logger.info(TAG, "removeMessages(MSG_WAKEUP_TIMER)");

			handler.sendMessage(handler.obtainMessage(MSG_START_LOGIN));
			handler.sendMessageDelayed(handler.obtainMessage(MSG_LOGIN_TIMEOUT), LOGIN_TIMEOUT);
		}
	}

	@Override
	public void deleteServer(CompanionUtilServerData serverData) {
		Logger.info("Discovery(DEL)", serverData.getName());

		connectState.handleEvent(Event.DELETE_SERVER, serverData);
	}

	@Override
	public void changeServer(CompanionUtilServerData serverData) {
		Logger.info("Discovery(CHG)", serverData.getName());

		if(serverData.getId().equals(connectState.getServerData().getId())){
			if(connectState.getServerData().getWakeupFlag() == 1) {
				if(wakeupSession != null){
					wakeupSession.stop();
					wakeupSession = null;
					handler.removeMessages(MSG_WAKEUP_TIMEOUT);
					Logger.info(TAG, "removeMessages(MSG_WAKEUP_TIMER)");

					handler.sendMessage(handler.obtainMessage(MSG_START_LOGIN));
					handler.sendMessageDelayed(handler.obtainMessage(MSG_LOGIN_TIMEOUT), LOGIN_TIMEOUT);
				}

			}else{
				Logger.info("Discovery(CHG)", "Wakeup Reject");
				handler.removeMessages(MSG_WAKEUP_TIMEOUT);
				handler.sendMessage(handler.obtainMessage(MSG_WAKEUP_TIMEOUT));
			}
		}

		connectState.handleEvent(Event.CHANGE_SERVER, serverData);
	}

	@Override
	public String getIpAddress() {
		String ret = null;

		if (checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE)
				!= PackageManager.PERMISSION_GRANTED) {
			Logger.warn(TAG, "no permission warning:android.Manifest.permission.ACCESS_WIFI_STATE");
		} else {

			WifiManager manager = (WifiManager) getSystemService(WIFI_SERVICE);

			WifiInfo info = manager.getConnectionInfo();
			if(info == null){
				return ret;
			}
			ret = formatIpAddress(info.getIpAddress());

			DhcpInfo dhcp = manager.getDhcpInfo();
			if(dhcp == null){
				return ret;
			}
			// broadcast address of the current network
			int broadcast = (info.getIpAddress() | (~dhcp.netmask));
			ret += ("," + formatIpAddress(broadcast));
		}
		return ret;
	}

	/**
	 * Reads the lowest byte first, matching the byte order of WifiManager addresses; for example,
	 * 0x0101A8C0 formats as 192.168.1.1.
	 */
	private String formatIpAddress(final int address) {
		return String.format(Locale.ENGLISH, "%d.%d.%d.%d", address & 0xff,
				(address >> 8) & 0xff, (address >> 16) & 0xff,
				(address >> 24) & 0xff);
	}

	/**
	 * Listeners run while the callbacks lock is held, so a listener must not register or
	 * unregister from inside onResult on the same thread, or the list changes during iteration.
	 */
	private void notifyCallbacks(final CallbackEvent event, final Object param) {
		synchronized (callbacks) {
			for (ConnectListener listener : callbacks) {
				listener.onResult(event, param);
			}
		}
	}

	/**
	 * Uses the same lock and iteration as notifyCallbacks, but calls onEvent for session events
	 * such as sign-out.
	 */
	private void notifySessionCallbacks(final EventType event, final Object param) {
		synchronized (callbacks) {
			for (ConnectListener listener : callbacks) {
				listener.onEvent(event, param);
			}
		}
	}

	/**
	 * The discovery timeout is removed only when discovery exists. The found or none report is
	 * sent only in a discovery mode, which is why callers invoke this before sending the state
	 * event.
	 */
	private void stopDiscoveryAndNotify() {
		if (discovery != null) {
			discovery.stop();
			Logger.info(TAG, "stopDiscovery(discoveryEndProc)");

			handler.removeMessages(MSG_DISCOVERY_TIMEOUT);
			Logger.info(TAG, "removeMessages(MSG_DISCOVERY_TIMEOUT)");
		}

		if(connectState.getMode() == ConnectMode.DISCOVERY_NORMAL ||
				connectState.getMode() == ConnectMode.DISCOVERY_AUTO){
			if(connectState.getOrbisList().isEmpty()){
				notifyCallbacks(CallbackEvent.NO_ORBIS, null);
			}else{
				notifyCallbacks(CallbackEvent.ORBIS_FOUND, connectState.getOrbisList());
			}
		}
	}

	/**
	 * getService is package-private, so only code in this package can reach the service through
	 * the binder.
	 */
	public class SystemCompanionServiceBinder extends Binder {
		ConnectionService getService() {
			return ConnectService.this;
		}
	}

}
