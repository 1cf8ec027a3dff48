/*
 * Keeps one socket.io connection to the server alive in a background service, logs in over it with
 * the current user's key, and turns pushed events into notifications, sounds, broadcasts and
 * activity launches. connectSocket opens the socket while holding a partial wake lock, onConnect
 * sends the login package, and "loginCallBack" answers in serverPushMessageToMe settle the static
 * isLogining and isLogined flags. If an error or disconnect arrives within 7 s of an attempt that
 * never reached onConnect, changeSocketUrl switches the server URL and calls connectSocket again.
 * Other events are parsed as a JSON array, and each item is passed to showNotification or
 * progressNewDispatchEvent. The socket and the two login flags are public static, so other classes
 * can read them or emit through sendMessageStatic while this service runs.
 */
package com.symeza.symeza.cn_cd_10010.websocket;

import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;
import android.util.Log;

import com.symeza.symeza.cn_cd_10010.SymeZa;
import com.symeza.symeza.cn_cd_10010.SymeZaUtil;
import com.symeza.symeza.cn_cd_10010.R;
import com.symeza.symeza.cn_cd_10010.StringUtil;
import com.symeza.symeza.cn_cd_10010.base.EmptyService;
import com.symeza.symeza.cn_cd_10010.main.Content;
import com.symeza.symeza.cn_cd_10010.main.ordertaxi.AppointCallCarActivity;
import com.symeza.symeza.cn_cd_10010.main.ordertaxi.OrderTaxiForDriverOrderListActivity;
import com.symeza.symeza.cn_cd_10010.main.realtime.rider.RealTimeRiderRateForDriverActivity;
import com.symeza.symeza.cn_cd_10010.main.realtime.rider.RealTimeRiderWaitingGrabedMapActivity;
import com.symeza.symeza.cn_cd_10010.main.realtime.rider.RealTimeRiderWaittingDriverMapActivity;
import com.symeza.symeza.cn_cd_10010.main.taxi.realtime.RealTimeTaxiNewDispatchActivity;
import com.symeza.symeza.cn_cd_10010.util.StaticUtil;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class CoreService.
 */
public class CoreService extends Service implements OnCompletionListener, OnErrorListener, IOCallback {

	/** The Constant TAG. */
	private static final String TAG = CoreService.class.getSimpleName();

	/**
	 * Window in milliseconds after a connect attempt during which an error or disconnect counts as
	 * a failed connect; changeSocketUrl compares the elapsed time against it as a double.
	 */
	private static final double CONNECT_DISCONNECT_GAP_TIME = 7000;

	/** The Constant RE_CONNECT_SOCKET_BROADCAST. */
	public static final String RE_CONNECT_SOCKET_BROADCAST = "com.symeza.symeza.cn_cd_10010.reconnectsocket";

	/** The Constant STATUS_ON_PROGRESS. */
	public static final int STATUS_ON_PROGRESS = 0;

	/** The Constant STATUS_BACKGROUND. */
	public static final int STATUS_BACKGROUND = 1;

	/** The Constant STATUS_FRONT. */
	public static final int STATUS_FRONT = 2;

	/** The Constant ID_NOTIFICATION. */
	private static final int ID_NOTIFICATION = 1;

	/** The Constant SOUND_PLAY_GAP. */
	private static final long SOUND_PLAY_GAP = 1000 * 30;

	/**
	 * One 30 s gap shared by all three NEW_REAL_TIME_* front-screen broadcasts through the single
	 * last_get_arround_person_time stamp, so a taxi broadcast at t=0 also holds back a rider
	 * broadcast arriving at t=20 s.
	 */
	private static final long GET_ARROUND_PERSON_GAP = 1000 * 30;

	/** The Constant GET_ORDER_TAXI_TIME. */
	private static final long GET_ORDER_TAXI_TIME = 1000 * 30;

	/** The Constant RECONNECT_TIMEOUT. */
	private static final int RECONNECT_TIMEOUT = 2000;

	/** The notification manager. */
	public NotificationManager notificationManager = null;

	/** The notification. */
	public Notification notification = null;

	/** The m binder. */
	private final IBinder mBinder = new CoreServiceBinder();

	/** The socket static. */
	public static SocketIO socketStatic = null;

	/** The is logining. */
	public static boolean isLogining = false;

	/**
	 * Builds the time shown as the second text line of every notification posted here
	 * (departurestr).
	 */
	private static SimpleDateFormat dateformat = new SimpleDateFormat("MM-dd HH:mm:ss");

	/**
	 * Set true only by a "global.success" login answer. sendLoginPackage, onError, onDisconnect,
	 * endService and the unlogon answer clear it, and startService reconnects whenever it is
	 * false.
	 */
	public static boolean isLogined = false;

	/**
	 * Marks that changeSocketUrl has already run for the current attempt. connectSocket and
	 * onConnect reset it to false.
	 */
	private boolean mSocketIsDisConnected;

	/**
	 * True once onConnect has fired for the current socket. connectSocket resets it, and while it
	 * is true a drop does not switch the URL.
	 */
	private boolean mHasConnected;

	/**
	 * Millisecond time of the latest connect attempt, restarted by onConnect; changeSocketUrl
	 * measures the elapsed time from it.
	 */
	private long mConnectTime;

	/**
	 * Registered once in onCreate (the null check prevents a second registration) and unregistered
	 * in onDestroy.
	 */
	private ReconnectSocketListener mReconnectListener;

	/**
	 * Static, so the 30 s sound gap in playSound holds across every instance of this service in
	 * the process.
	 */
	private static long last_sound_play_time = 0;

	/**
	 * Time of the last NEW_REAL_TIME_* broadcast; 0 at start lets the first one through.
	 */
	private static long last_get_arround_person_time = 0;

	/**
	 * Time of the last broadcast for NEW_RESERVE, RESERVE_TASK_CREATED or RESERVE_TASK_CANCELED.
	 * The three types share it, so any of them holds back the others for 30 s.
	 */
	private static long last_get_order_taxi_time = 0;

	/**
	 * Partial wake lock taken by connectSocket and kept while the attempt and the connection last.
	 * onError, onDisconnect, the next connectSocket and onDestroy release it.
	 */
	private WakeLock mWakeLock;

	/**
	 * Screen lock of the most recent dispatch. Each lock is released by its own timer task, and
	 * the task clears this field only if it still points to that lock.
	 */
	private WakeLock mNewDispatchWL;

	/**
	 * The Class CoreServiceBinder.
	 */
	public class CoreServiceBinder extends Binder {

		/**
		 * Gets the service.
		 * 
		 * @return the service
		 */
		public CoreService getService() {
			// Bound clients in the same process get the service object itself, so they can call
			// connectSocket, sendMessage or endService directly.
			return CoreService.this;
		}
	}

	/** The is alive. */
	public static boolean CoreServiceIsAlive = false;

	/** The m v2 new dispatch sound. */
	private MediaPlayer mV2NewDispatchSound;

	/**
	 * Start service.
	 */
	public void startService() {
		// Called from onCreate.
		if (SymeZaUtil.isDebug) {
			Log.i(TAG, "CoreService startService");
		}
		// Opens a connection only when there is no socket or the login has not succeeded.
		// connectSocket itself does nothing while an attempt is still in progress.
		if ((socketStatic == null || !isLogined)) {
			connectSocket();
		}
	}

	/**
	 * Connect socket.
	 */
	public void connectSocket() {
		// Without a user key no login could be sent, so no socket is opened and all state stays
		// unchanged.
		if (SymeZaUtil.userModel == null || StringUtil.isEmpty(SymeZaUtil.userModel.getKey())) {
			if (SymeZaUtil.isDebug) {
				Log.i(TAG, "Usermodel is null or key is null");
			}
			return;
		}

		if (SymeZaUtil.isDebug) {
			Log.i(TAG, "connectSocket");
		}
		// isLogining guards against overlapping attempts, such as a reconnect broadcast arriving
		// mid-connect. A create or connect failure, onError, onDisconnect or a loginCallBack
		// answer clears it.
		if (!isLogining) {
			// The old socket is closed first, so that its disconnect callback can't clear the flag
			// or release the lock of this attempt.
			if (socketStatic != null) {
				socketStatic.disconnect();
				socketStatic = null;
			}

			// The previous attempt's lock is dropped first, so this service holds at most one
			// connection lock at a time.
			if (mWakeLock != null) {
				mWakeLock.release();
				mWakeLock = null;
			}

			// A partial wake lock keeps the CPU running while the socket connects, even with the
			// screen off.
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			mWakeLock.acquire();

			// Set before the socket exists, so re-entrant calls made during construction or
			// connect return at the guard above.
			isLogining = true;
			try {
				// socketStatic is null at this point, so if the constructor throws it stays null
				// and the connect block below is skipped.
				socketStatic = new SocketIO(SymeZaUtil.socketUrl);
			} catch (Exception e) {
				isLogining = false;
				Log.e(TAG, "create socket error : " + e.getMessage());
			}

			if (socketStatic != null) {
				try {
					// Per-attempt state is reset before connect, because the callbacks for this
					// attempt can arrive on another thread as soon as connect is called.
					mConnectTime = new Date().getTime();
					mSocketIsDisConnected = false;
					mHasConnected = false;
					// Registers this service as the IOCallback, so onConnect, onError,
					// onDisconnect and on receive this socket's events.
					socketStatic.connect(this);
				} catch (Exception e) {
					// Clearing the guard lets a later startService or reconnect broadcast retry.
					isLogining = false;
					Log.e(TAG, "socket connect error : " + e.getMessage() + ", socket : " + socketStatic);
				}
			}
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see io.socket.IOCallback#onMessage(org.json.JSONObject,
	 * io.socket.IOAcknowledge)
	 */
	@Override
	public void onMessage(JSONObject json, IOAcknowledge ack) {
		// Messages without an event name are only logged in debug builds. Every real payload
		// arrives through on().
		if (SymeZaUtil.isDebug) {
			Log.e(TAG, "onMessage:" + json.toString());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see io.socket.IOCallback#onMessage(java.lang.String,
	 * io.socket.IOAcknowledge)
	 */
	@Override
	public void onMessage(String data, IOAcknowledge ack) {
		// Plain-string messages are likewise only logged.
		if (SymeZaUtil.isDebug) {
			Log.e(TAG, "onMessage:" + data);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see io.socket.IOCallback#onError(io.socket.SocketIOException)
	 */
	@Override
	public void onError(SocketIOException socketIOException) {
		// Clears the socket and both login flags, so the next connectSocket starts from scratch
		// instead of reusing a broken socket.
		Log.e(TAG, "socket connect error : " + socketIOException.getMessage() + ", socket : " + socketStatic);
		isLogined = false;
		socketStatic = null;
		isLogining = false;
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}

		// May reconnect at once. This works because isLogining was cleared just above and
		// connectSocket checks it.
		changeSocketUrl();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see io.socket.IOCallback#onDisconnect()
	 */
	@Override
	public void onDisconnect() {
		if (SymeZaUtil.isDebug) {
			Log.e(TAG, "Socket disconnect!!!");
		}

		// Same reset as onError. Because socketStatic is nulled here, a later sendMessage call
		// silently does nothing.
		isLogining = false;
		isLogined = false;
		socketStatic = null;

		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}

		changeSocketUrl();

	}

	/**
	 * Switches to another socket url and reconnects when the connection broke
	 * shortly after connecting.
	 */
	private void changeSocketUrl() {
		// Runs at most once per connect attempt. mSocketIsDisConnected is set here, so an onError
		// followed by onDisconnect for the same attempt does not switch twice. It never runs once
		// onConnect has set mHasConnected, so a link that dropped after connecting keeps its url.
		if (!mSocketIsDisConnected && !mHasConnected) {
			mSocketIsDisConnected = true;
			// Example: an attempt starts at t=1000 ms and an error comes at t=4000 ms, so 3000 <
			// 7000 and the URL is switched. An error at t=9000 ms gives 8000, so no switch and no
			// reconnect happen here.
			double elapsed = new Date().getTime() - mConnectTime;
			if (elapsed < CONNECT_DISCONNECT_GAP_TIME) {
				// If SymeZaUtil.couldChangeSocketUrl refuses, the service stays disconnected until
				// startService runs or a reconnect broadcast arrives.
				if (SymeZaUtil.couldChangeSocketUrl()) {
					SymeZaUtil.changeSocketUrl();
					connectSocket();
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see io.socket.IOCallback#onConnect()
	 */
	@Override
	public void onConnect() {
		// mHasConnected true means later drops no longer rotate the url. isLogining stays true until
		// loginCallBack answers.
		isLogining = true;
		mSocketIsDisConnected = false;
		mHasConnected = true;
		mConnectTime = new Date().getTime();

		// The login is emitted as soon as the link is up. The answer comes back later as a
		// "loginCallBack" event handled in serverPushMessageToMe.
		sendLoginPackage();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see io.socket.IOCallback#on(java.lang.String, io.socket.IOAcknowledge,
	 * java.lang.Object[])
	 */
	@Override
	public void on(String event, IOAcknowledge ack, Object... args) {
		// Only the first argument is logged, and only in debug builds.
		if (SymeZaUtil.isDebug && args != null && args.length > 0) {
			Log.e(TAG, "on:" + args[0].toString());
		}
		// Only events that carry at least one argument are handled, and only the first one is
		// used. Any cast or JSON error raised while handling it is caught and logged here.
		if (args != null && args.length > 0) {
			try {
				serverPushMessageToMe(event, args[0]);
			} catch (Exception e) {
				Log.e(TAG, "string to json error : " + e.getMessage());
			}
		}
	}

	/**
	 * Send message.
	 * 
	 * @param event
	 *            the event
	 * @param data
	 *            the data
	 */
	public void sendMessage(String event, JSONObject data) {
		// Emits only on a connected socket. Otherwise the message is dropped without queueing or
		// any error.
		if (socketStatic != null && socketStatic.isConnected()) {
			socketStatic.emit(event, data);
		}
	}
	
	/**
	 * Static twin of sendMessage for callers that hold no binder. It shares the same socket and
	 * the same drop-when-disconnected rule.
	 */
	public static void sendMessageStatic(String event, JSONObject data) {
		if (socketStatic != null && socketStatic.isConnected()) {
			socketStatic.emit(event, data);
		}
	}

	/**
	 * Server push message to me.
	 * 
	 * @param event
	 *            the event
	 * @param data
	 *            the data
	 */
	private void serverPushMessageToMe(String event, Object data) {
		// The login answer is cast to String. A non-String argument throws ClassCastException,
		// which on() catches.
		if ("loginCallBack".equals(event)) {
			String loginResult = (String) data;
			// The marker must sit after the first character, because a match at index 0 fails
			// indexOf > 0. On a match the thread sleeps 2 s and resends the login while isLogining
			// stays true.
			if (!StringUtil.isEmpty(loginResult) && loginResult.indexOf("global.socket.exception") > 0) {
				try {
					Thread.sleep(RECONNECT_TIMEOUT);
					sendLoginPackage();
				} catch (Exception e) {
					Log.e(TAG, "get login result json error : " + e.getMessage());
				}
			} else {
				// Any other answer ends the login phase, even one that then fails to parse as
				// JSON.
				isLogining = false;
				try {
					JSONObject json = new JSONObject(loginResult);
					// An answer with messageType, which also carries msg or message, is read below.
					if (!json.has("messageType") && (json.has("msg") || json.has("message"))) {
						try {
							String result = "";
							// When both fields are present, "message" takes precedence over "msg".
							if (json.has("message")) {
								result = json.getString("message");
							} else if (json.has("msg")) {
								result = json.getString("msg");
							}
							if (SymeZaUtil.isDebug) {
								Log.e(TAG, result);
							}
							if ("global.success".equals(result)) {
								if (SymeZaUtil.isDebug) {
									Log.e(TAG, "socket login success!!!");
								}

								// This is the only place isLogined becomes true.
								isLogined = true;
							} else if ("0".equals(result)) {
								Thread.sleep(RECONNECT_TIMEOUT);
								sendLoginPackage();
							} else if ("global.socket.exception".equals(result)) {
								Thread.sleep(RECONNECT_TIMEOUT);
								sendLoginPackage();
							} else if ("mobileapp.user.unlogon".equals(result) || "global.key.invalid".equals(result)) {
								SymeZaUtil.userModel.setKey("");
								SymeZaUtil.userModel = null;
								Intent i = new Intent();
								i.setAction("com.symeza.symeza.cn_cd_10010.socket_logout");
								if (Build.VERSION.SDK_INT > 7) {
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								}
								sendBroadcast(i, "com.symeza.symeza.cn_cd_10010.socketevent");
							}
						} catch (Exception e) {
							Log.e(TAG, "get login result json error : " + e.getMessage());
						}
					} else if (json.has("messageType")) {
						try {
							String result = "";
							if (json.has("message")) {
								result = json.getString("message");
							} else if (json.has("msg")) {
								result = json.getString("msg");
							}
							if (SymeZaUtil.isDebug) {
								Log.e(TAG, result);
							}
							if ("mobileapp.user.unlogon".equals(result)) {
								isLogined = false;
								socketStatic.disconnect();
								SymeZaUtil.userModel.setKey("");
							}
						} catch (Exception e) {
							Log.e(TAG, "get login result json error : " + e.getMessage());
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "string to json erro : " + e.getMessage());
				}
			}
		} else if ("UUL_CB".equals(event)) {// update user location callback
			try {
				JSONObject json = new JSONObject((String) data);
				updateLocationPush(json);
			} catch (Exception e) {
				Log.e(TAG, "string to json erro : " + e.getMessage());
			}
		} else {
			// Every other event is read as a JSON array of notification objects. A payload that
			// does not parse as an array is logged and ignored.
			try {
				JSONArray jnotifyarray = new JSONArray((String) data);
				if (SymeZaUtil.isDebug) {
					Log.i(TAG, "serverPushMessageToMe : " + jnotifyarray.toString());
				}
				// One vibration is played per non-empty batch, not per item. The pattern waits 100
				// ms, vibrates 1 s, pauses 200 ms, vibrates 1 s, pauses 300 ms and vibrates 1 s
				// (3.6 s in total), and -1 means it does not repeat.
				if (jnotifyarray != null && jnotifyarray.length() > 0) {
					Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					long[] pattern = { 100, 1000, 200, 1000, 300, 1000 }; // OFF/ON/OFF/ON...
					vibrator.vibrate(pattern, -1);
					// Items are handled from last to first. Items with both type and msg go to
					// showNotification. A NEW_DELIVERY_TASK item without msg goes to the dispatch
					// screen, and any other item is skipped.
					for (int i = jnotifyarray.length() - 1; i >= 0; i--) {
						JSONObject jnotifyobject = (JSONObject) jnotifyarray.get(i);
						if (jnotifyobject.has("type") && jnotifyobject.has("msg")) {
							showNotification(jnotifyobject.getString("type"), jnotifyobject.getString("msg"), jnotifyobject);
						} else if (jnotifyobject.has("type") && "NEW_DELIVERY_TASK".equals(jnotifyobject.getString("type"))) {
							progressNewDispatchEvent(jnotifyobject);
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "string to json array : " + e.getMessage());
			}
		}
	}

	/**
	 * An answer of "1" means the update succeeded. Unlogon or an invalid key empties the key and
	 * broadcasts a logout while keeping the user model, and any other answer, or a missing
	 * msg/message, plays the failure sound.
	 */
	private void updateLocationPush(JSONObject json) {
		if (json.has("msg") || json.has("message")) {
			try {
				String result = "";
				if (json.has("message")) {
					result = json.getString("message");
				} else if (json.has("msg")) {
					result = json.getString("msg");
				}
				if (SymeZaUtil.isDebug) {
					Log.i(TAG, "updateLocationPush result : " + result);
				}
				if ("1".equals(result)) {
					updateLocationSuccess();
				} else if ("mobileapp.user.unlogon".equals(result) || "global.key.invalid".equals(result)) {
					SymeZaUtil.userModel.setKey("");
					Intent i = new Intent();
					i.setAction("com.symeza.symeza.cn_cd_10010.socket_logout");
					if (Build.VERSION.SDK_INT > 7) {
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					sendBroadcast(i, "com.symeza.symeza.cn_cd_10010.socketevent");
				} else {
					alertLocationUpdateError();
				}
			} catch (Exception e) {
				Log.e(TAG, "update location error : " + e.getMessage());
			}
		} else {
			alertLocationUpdateError();
		}
	}

	/**
	 * Saves the current position as the last confirmed one and stamps
	 * StaticUtil.lastTimeForUpdateLocationError with the time of this success.
	 */
	private void updateLocationSuccess() {
		SymeZaUtil.userModel.setMyOldLatitude(SymeZaUtil.userModel.getMyLatitude());
		SymeZaUtil.userModel.setMyOldLongitude(SymeZaUtil.userModel.getMyLongitude());
		StaticUtil.lastTimeForUpdateLocationError = new Date().getTime();

		updateLastTimeNotify();
	}

	private void updateLastTimeNotify() {

	}

	private void alertLocationUpdateError() {
		// The failed sound is created once and reused, like the cancel sound.
		if (locationUpdateFailedSound == null) {
			// MediaPlayer.create returns null when the resource cannot be prepared, hence the null
			// check below.
			locationUpdateFailedSound = MediaPlayer.create(this, R.raw.location_update_failed);
		}
		if (locationUpdateFailedSound != null) {
			locationUpdateFailedSound.start();
		}
	}

	/**
	 * Show notification.
	 * 
	 * @param type
	 *            the event type
	 * @param msg
	 *            the message
	 * @param o
	 *            the pushed object
	 */
	private void showNotification(String type, String msg, final JSONObject o) {
		// Wakes the screen and disables the keyguard before anything is posted. The screen wake
		// lock is released right away, while the keyguard lock object is left as it is.
		try {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
			// 点亮屏幕
			wl.acquire();

			// 得到键盘锁管理器对象
			KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			KeyguardLock kl = km.newKeyguardLock("unLock");
			// 解锁
			kl.disableKeyguard();

			wl.release();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		// One shared Notification object is mutated for every post. Ticker, time and defaults set
		// here apply to whichever id is notified next, and defaults = 0 leaves sound to playSound
		// and vibration to the caller.
		String departurestr = dateformat.format(new Date());
		notification.tickerText = msg;
		notification.defaults = 0;
		notification.when = new Date().getTime();
		// Runs before any type branch, so the 30 s sound gap also covers types whose branch posts
		// nothing.
		playSound(type);
		// The result is compared with STATUS_ON_PROGRESS, STATUS_BACKGROUND and STATUS_FRONT to
		// choose the tap target. Any other value leaves contentIntent null.
		int progressStatus = progressStatus(type);
		if (SymeZaUtil.isDebug) {
			Log.e(TAG, "progressStatus : " + progressStatus);
		}
		if ("SYSTEM_NOTIFY".equals(type)) {
			processSystemMessage(o);
		} else if ("NEW_REAL_TIME_TAXI".equals(type)) {

			// Each type owns a fixed notification id: 100 NEW_RESERVE, 101 RESERVE_TASK_CANCELED,
			// 103 NEW_RIDE_CALL, 104 rider, 105 driver, 106 taxi, 107 RESERVE_TASK_CREATED, 108
			// the task lifecycle, 109 NEW_EVENT and 110 system messages.
			PendingIntent contentIntent = null;
			switch (progressStatus) {
			case STATUS_ON_PROGRESS:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, SymeZa.class), 0);
				break;
			case STATUS_BACKGROUND:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Content.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
				break;
			case STATUS_FRONT:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, EmptyService.class), 0);
				// Throttle example: a broadcast at t=0 means a NEW_REAL_TIME_* event at 25 s sends
				// none, and one at 31 s sends it and restarts the 30 s gap.
				if (new Date().getTime() - last_get_arround_person_time > GET_ARROUND_PERSON_GAP) {
					Intent i = new Intent("com.symeza.symeza.cn_cd_10010.newrealtimetaxi");
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					sendBroadcast(i, "com.symeza.symeza.cn_cd_10010.socketevent");
					last_get_arround_person_time = new Date().getTime();
				}
				break;
			}
			// Cancelling first and then notifying under the same id replaces the old entry instead
			// of stacking a second one.
			notificationManager.cancel(106);
			notification.setLatestEventInfo(this, msg, departurestr, contentIntent);
			notificationManager.notify(106, notification);
		} else if ("NEW_REAL_TIME_DRIVER".equals(type)) {
			PendingIntent contentIntent = null;
			switch (progressStatus) {
			case STATUS_ON_PROGRESS:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, SymeZa.class), 0);
				break;
			case STATUS_BACKGROUND:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Content.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
				break;
			case STATUS_FRONT:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, EmptyService.class), 0);
				if (new Date().getTime() - last_get_arround_person_time > GET_ARROUND_PERSON_GAP) {
					Intent i = new Intent("com.symeza.symeza.cn_cd_10010.newrealtimedriver");
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					sendBroadcast(i, "com.symeza.symeza.cn_cd_10010.socketevent");
					last_get_arround_person_time = new Date().getTime();
				}
				break;
			}
			notificationManager.cancel(105);
			notification.setLatestEventInfo(this, msg, departurestr, contentIntent);
			notificationManager.notify(105, notification);
		} else if ("NEW_REAL_TIME_RIDER".equals(type)) {
			PendingIntent contentIntent = null;
			switch (progressStatus) {
			case STATUS_ON_PROGRESS:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, SymeZa.class), 0);
				break;
			case STATUS_BACKGROUND:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Content.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
				break;
			case STATUS_FRONT:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, EmptyService.class), 0);
				if (new Date().getTime() - last_get_arround_person_time > GET_ARROUND_PERSON_GAP) {
					Intent i = new Intent("com.symeza.symeza.cn_cd_10010.newrealtimerider");
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					sendBroadcast(i, "com.symeza.symeza.cn_cd_10010.socketevent");
					last_get_arround_person_time = new Date().getTime();
				}
				break;
			}
			notificationManager.cancel(104);
			notification.setLatestEventInfo(this, msg, departurestr, contentIntent);
			notificationManager.notify(104, notification);
		} else if ("NEW_RIDE_CALL".equals(type)) {
			PendingIntent contentIntent = null;
			switch (progressStatus) {
			case STATUS_ON_PROGRESS:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, SymeZa.class), 0);
				break;
			case STATUS_BACKGROUND:
				Intent toLaunch = new Intent(getApplicationContext(), Content.class);
				toLaunch.setAction(Intent.ACTION_MAIN);
				contentIntent = PendingIntent.getActivity(this, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
				break;
			case STATUS_FRONT:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, EmptyService.class), 0);
				Intent i = new Intent();
				i.setAction("com.symeza.symeza.cn_cd_10010.newridecall");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				sendBroadcast(i, "com.symeza.symeza.cn_cd_10010.socketevent");
				break;
			}
			notificationManager.cancel(103);
			notification.setLatestEventInfo(this, msg, departurestr, contentIntent);
			notificationManager.notify(103, notification);
		} else if ("NEW_RESERVE".equals(type)) {
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, EmptyService.class), 0);
			if (new Date().getTime() - last_get_order_taxi_time > GET_ORDER_TAXI_TIME) {
				Intent i = new Intent();
				i.setAction("com.symeza.symeza.cn_cd_10010.ridercreateorder");
				if (Build.VERSION.SDK_INT > 7) {
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(i, "com.symeza.symeza.cn_cd_10010.socketevent");
				last_get_order_taxi_time = new Date().getTime();
			}
			notificationManager.cancel(100);
			notification.setLatestEventInfo(this, msg, departurestr, contentIntent);
			notificationManager.notify(100, notification);
		} else if ("RESERVE_TASK_CREATED".equals(type)) {
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, EmptyService.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
			if (new Date().getTime() - last_get_order_taxi_time > GET_ORDER_TAXI_TIME) {
				Intent i = new Intent();
				i.setAction("com.symeza.symeza.cn_cd_10010.drivergradorder");
				if (Build.VERSION.SDK_INT > 7) {
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(i, "com.symeza.symeza.cn_cd_10010.socketevent");
				last_get_order_taxi_time = new Date().getTime();
			}
			notificationManager.cancel(107);
			notification.setLatestEventInfo(this, msg, departurestr, contentIntent);
			notificationManager.notify(107, notification);
		} else if ("RESERVE_TASK_CANCELED".equals(type)) {
			PendingIntent contentIntent;
			// User type 2 selects the "ridercancelorder" broadcast, and any other type selects
			// "drivercancelorder". Both post under id 101.
			if (2 == SymeZaUtil.userModel.getUserType()) {
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, EmptyService.class), 0);
				if (new Date().getTime() - last_get_order_taxi_time > GET_ORDER_TAXI_TIME) {
					Intent i = new Intent();
					i.setAction("com.symeza.symeza.cn_cd_10010.ridercancelorder");
					if (Build.VERSION.SDK_INT > 7) {
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					sendBroadcast(i, "com.symeza.symeza.cn_cd_10010.socketevent");
					last_get_order_taxi_time = new Date().getTime();
				}
			} else {
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, EmptyService.class), 0);
				if (new Date().getTime() - last_get_order_taxi_time > GET_ORDER_TAXI_TIME) {
					Intent i = new Intent();
					i.setAction("com.symeza.symeza.cn_cd_10010.drivercancelorder");
					if (Build.VERSION.SDK_INT > 7) {
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					sendBroadcast(i, "com.symeza.symeza.cn_cd_10010.socketevent");
					last_get_order_taxi_time = new Date().getTime();
				}
			}
			notificationManager.cancel(101);
			notification.setLatestEventInfo(this, msg, departurestr, contentIntent);
			notificationManager.notify(101, notification);
		} else if ("DELIVERY_TASK_ACCEPTED".equals(type)) {

			// The delivery and task types below delegate to helpers. Only
			// progressDeliveryTaskAcceptedEvent uses progressStatus to choose its target.
			progressDeliveryTaskAcceptedEvent(progressStatus, msg, departurestr);
		} else if ("DELIVERY_TASK_ROBBED".equals(type)) {
			// 清除所有关于本订单的抢单请求

			progressTaskGrabedByOtherEvent(progressStatus, msg, departurestr, o);

		} else if ("TASK_CANCELED".equals(type)) {

			progressTaskCanceledEvent(progressStatus, msg, departurestr);

		} else if ("TASK_FINISHED".equals(type)) {

			progressTaskFinishedEvent(progressStatus, msg, departurestr, o);

		} else if ("TASK_ARRIVED_START_POINT".equals(type)) {

			progressTaskDriverAtRiderFromPlaceEvent(progressStatus, msg, departurestr, o);

		} else if ("TASK_STARTED".equals(type)) {
			progressTaskRiderOnCar(progressStatus, msg, departurestr, o);
		} else if ("TASK_RESUME_WAITING_RIDER".equals(type)) {
			progressTaskDriverWrongPressRiderOnCar(progressStatus, msg, departurestr, o);
		} else if ("NEW_EVENT".equals(type)) {
			progressNewEvent(progressStatus, msg, departurestr, o);
		}
	}

	private void processSystemMessage(final JSONObject o) {
		// Posts under id 110 only when msg is present and non-empty, with its own freshly
		// formatted time.
		if (o != null && o.has("msg")) {
			try {
				String msg = o.getString("msg");
				if (!StringUtil.isEmpty(msg)) {
					Intent toLaunch = new Intent(getApplicationContext(), EmptyService.class);
					toLaunch.setAction(Intent.ACTION_MAIN);
					PendingIntent contentIntent = PendingIntent.getActivity(this, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
					String departurestr = dateformat.format(new Date());
					notificationManager.cancel(110);
					notification.setLatestEventInfo(this, msg, departurestr, contentIntent);
					notificationManager.notify(110, notification);
				}
			} catch (Exception e) {
				Log.e(TAG, "get system notification message error : " + e.getMessage());
			}
		}
	}

	/**
	 * 用于通知司机有新的事件发生，需要进去根据提示信息处理
	 */
	private void progressNewEvent(int progressStatus, String msg, String departurestr, final JSONObject o) {
		// Resets the task status to "0" and broadcasts v2_task_resume before posting id 109 and
		// then broadcasting new_event, so receivers of new_event see the reset status.
		if (o != null) {
			try {
				Intent toLaunch = new Intent(getApplicationContext(), EmptyService.class);
				toLaunch.setAction(Intent.ACTION_MAIN);
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);

				SymeZaUtil.userModel.setV2TaskStatus("0");
				Intent i = new Intent();
				i.setAction("com.symeza.symeza.cn_cd_10010.v2_task_resume");
				if (Build.VERSION.SDK_INT > 7) {
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(i, "com.symeza.symeza.cn_cd_10010.socketevent");

				notificationManager.cancel(109);
				notification.setLatestEventInfo(this, msg, departurestr, contentIntent);
				notificationManager.notify(109, notification);

				Intent newEventIntent = new Intent();
				newEventIntent.setAction("com.symeza.symeza.cn_cd_10010.new_event");
				if (Build.VERSION.SDK_INT > 7) {
					newEventIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(newEventIntent, "com.symeza.symeza.cn_cd_10010.socketevent");
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Sets status "0" and broadcasts v2_task_resume. The id 108 entry opens the waiting-driver
	 * map.
	 */
	private void progressTaskDriverWrongPressRiderOnCar(int progressStatus, String msg, String departurestr, final JSONObject o) {
		if (o != null) {
			try {
				Intent toLaunch = new Intent(getApplicationContext(), RealTimeRiderWaittingDriverMapActivity.class);
				toLaunch.setAction(Intent.ACTION_MAIN);
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);

				SymeZaUtil.userModel.setV2TaskStatus("0");
				Intent i = new Intent();
				i.setAction("com.symeza.symeza.cn_cd_10010.v2_task_resume");
				if (Build.VERSION.SDK_INT > 7) {
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(i, "com.symeza.symeza.cn_cd_10010.socketevent");

				notificationManager.cancel(108);
				notification.setLatestEventInfo(this, msg, departurestr, contentIntent);
				notificationManager.notify(108, notification);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Sets status "1" before broadcasting v2_task_start, so receivers read the new status. The
	 * entry replaces whatever id 108 showed.
	 */
	private void progressTaskRiderOnCar(int progressStatus, String msg, String departurestr, final JSONObject o) {
		if (o != null) {
			try {
				Intent toLaunch = new Intent(getApplicationContext(), RealTimeRiderWaittingDriverMapActivity.class);
				toLaunch.setAction(Intent.ACTION_MAIN);
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);

				SymeZaUtil.userModel.setV2TaskStatus("1");
				Intent i = new Intent();
				i.setAction("com.symeza.symeza.cn_cd_10010.v2_task_start");
				if (Build.VERSION.SDK_INT > 7) {
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(i, "com.symeza.symeza.cn_cd_10010.socketevent");

				notificationManager.cancel(108);
				notification.setLatestEventInfo(this, msg, departurestr, contentIntent);
				notificationManager.notify(108, notification);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Only broadcasts and replaces the id 108 entry; the stored task status is left unchanged.
	 */
	private void progressTaskDriverAtRiderFromPlaceEvent(int progressStatus, String msg, String departurestr, final JSONObject o) {
		if (o != null) {
			try {
				Intent toLaunch = new Intent(getApplicationContext(), RealTimeRiderWaittingDriverMapActivity.class);
				toLaunch.setAction(Intent.ACTION_MAIN);
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);

				Intent i = new Intent();
				i.setAction("com.symeza.symeza.cn_cd_10010.v2_task_arrived_start_point");
				if (Build.VERSION.SDK_INT > 7) {
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(i, "com.symeza.symeza.cn_cd_10010.socketevent");

				notificationManager.cancel(108);
				notification.setLatestEventInfo(this, msg, departurestr, contentIntent);
				notificationManager.notify(108, notification);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Posts no notification. It only broadcasts associateID as "requirementID", and a missing
	 * associateID throws JSONException, which is logged.
	 */
	private void progressTaskGrabedByOtherEvent(int progressStatus, String msg, String departurestr, final JSONObject o) {
		if (o != null) {
			try {
				String requirementID = o.getString("associateID");
				if (!StringUtil.isEmpty(requirementID)) {
					Intent i = new Intent();
					i.setAction("com.symeza.symeza.cn_cd_10010.newdispatchgrabedbyother");
					i.putExtra("requirementID", requirementID);
					if (Build.VERSION.SDK_INT > 7) {
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					sendBroadcast(i, "com.symeza.symeza.cn_cd_10010.socketevent");
				}
			} catch (Exception e) {
				Log.e(TAG, "DELIVERY_TASK_ROBBED error : " + e.getMessage());
			}
		}
	}

	/**
	 * Records the task id with type "1" and status "5" only when associateID is non-empty. The
	 * broadcast and the id 108 entry that opens the rating screen follow either way.
	 */
	private void progressTaskFinishedEvent(int progressStatus, String msg, String departurestr, final JSONObject o) {
		try {
			if (o.has("associateID")) {
				String taskId = o.getString("associateID");
				if (!StringUtil.isEmpty(taskId)) {
					SymeZaUtil.userModel.setV2TaskID(taskId);
					SymeZaUtil.userModel.setV2TaskType("1");
					SymeZaUtil.userModel.setV2TaskStatus("5");
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		Intent toLaunch = new Intent(getApplicationContext(), RealTimeRiderRateForDriverActivity.class);
		toLaunch.setAction(Intent.ACTION_MAIN);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent i = new Intent();
		i.setAction("com.symeza.symeza.cn_cd_10010.v2_task_finished");
		if (Build.VERSION.SDK_INT > 7) {
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		sendBroadcast(i, "com.symeza.symeza.cn_cd_10010.socketevent");

		notificationManager.cancel(108);
		notification.setLatestEventInfo(this, msg, departurestr, contentIntent);
		notificationManager.notify(108, notification);

	}

	/**
	 * Created on the first cancel, reused afterwards and released in onDestroy.
	 */
	private MediaPlayer mTaskCanceledSound = null;

	/**
	 * This sound plays on every cancel, without the 30 s gap or the ringer-mode check that
	 * playSound applies.
	 */
	private void progressTaskCanceledEvent(int progressStatus, String msg, String departurestr) {
		if (mTaskCanceledSound == null) {
			mTaskCanceledSound = MediaPlayer.create(this, R.raw.v2_real_time_cancel);
		}
		if (mTaskCanceledSound != null) {
			mTaskCanceledSound.start();
		}
		// 清除所有关于本单的状态，然后发送广播
		SymeZaUtil.userModel.clearV2Status();
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, EmptyService.class), 0);

		Intent i = new Intent();
		i.setAction("com.symeza.symeza.cn_cd_10010.v2_task_canceled");
		if (Build.VERSION.SDK_INT > 7) {
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		sendBroadcast(i, "com.symeza.symeza.cn_cd_10010.socketevent");

		notificationManager.cancel(108);
		notification.setLatestEventInfo(this, msg, departurestr, contentIntent);
		notificationManager.notify(108, notification);

	}

	private void progressNewDispatchEvent(final JSONObject o) {
		// Pauses and rewinds a dispatch sound that is still playing before the next dispatch is
		// handled, so that the player can start again.
		if (mV2NewDispatchSound != null && mV2NewDispatchSound.isPlaying()) {
			mV2NewDispatchSound.pause();
			mV2NewDispatchSound.seekTo(0);
		}

		try {

			// Every dispatch takes its own screen lock and starts its own Timer thread. A newer
			// dispatch overwrites mNewDispatchWL, but each task still releases the lock it
			// captured.
			PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			final WakeLock screenLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
			mNewDispatchWL = screenLock;
			// 点亮屏幕
			mNewDispatchWL.acquire();

			// 得到键盘锁管理器对象
			KeyguardManager km = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
			KeyguardLock kl = km.newKeyguardLock("unLock");
			// 解锁
			kl.disableKeyguard();

			// The screen stays lit for 10 s, then the timer thread releases this dispatch's lock.
			new Timer().schedule(new TimerTask() {

				@Override
				public void run() {
					screenLock.release();
					// The comparison keeps this task from clearing the field when a newer dispatch
					// has already replaced it.
					if (mNewDispatchWL == screenLock) {
						mNewDispatchWL = null;
					}
				}
			}, 1000 * 10);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		try {
			// getString throws if any of these fields is missing, which skips the whole dispatch;
			// empty values return early below. The screen has already been woken either way.
			String tip = o.getString("tip");
			String amount = o.getString("amount");
			String deliveryTaskID = o.getString("deliveryTaskID");

			if (StringUtil.isEmpty(tip) || StringUtil.isEmpty(amount) || StringUtil.isEmpty(deliveryTaskID)) {
				Log.e(TAG, "progressNewDispatchEvent have field null : " + String.format("%s, %s, %s", tip, amount, deliveryTaskID));
				return;
			}

			if (mV2NewDispatchSound == null) {
				mV2NewDispatchSound = MediaPlayer.create(this, R.raw.v2_new_dispatch_sound);
			}
			// The sound starts only when it is not already playing. Silent ringer mode suppresses
			// it, while vibrate mode still plays it.
			if (mV2NewDispatchSound != null && !mV2NewDispatchSound.isPlaying()) {
				AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				boolean silentMode = false;
				switch (mAudioManager.getRingerMode()) {
				case AudioManager.RINGER_MODE_NORMAL:
					silentMode = false;
					break;
				case AudioManager.RINGER_MODE_SILENT:// 静音模式
					silentMode = true;
					break;
				case AudioManager.RINGER_MODE_VIBRATE:// 震动
					silentMode = false;
					break;
				}
				if (silentMode) {
					// 静音模式，不播放
					if (SymeZaUtil.isDebug) {
						Log.e(TAG, "not play sound, is RINGER_MODE_SILENT");
					}
				} else {
					try {
						// Music volume is forced to 80% of the maximum: a maximum of 15 gives
						// (int) 12.0 = 12. Flags 0 means no volume UI is shown.
						mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.8), 0);
						mV2NewDispatchSound.start();
						// A played dispatch sound also stamps
						// StaticUtil.lastTimeForUpdateLocationError and increments its played
						// counter.
						StaticUtil.lastTimeForUpdateLocationError = new Date().getTime();
						StaticUtil.update_location_error_sound_played_count++;
						if (SymeZaUtil.isDebug) {
							Log.e(TAG, "play new dispatch sound");
						}
					} catch (Exception e) {
						Log.e(TAG, "play new dispatch sound erro : " + e.getMessage());
					}
				}
			}

			// An empty commission becomes "0". A missing one throws, and no activity is launched.
			String commissionValue = o.getString("commission");
			if (StringUtil.isEmpty(commissionValue)) {
				commissionValue = "0";
			}

			Intent intent = new Intent(getApplicationContext(), RealTimeTaxiNewDispatchActivity.class);
			// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
			// CLEAR_TOP brings an existing dispatch screen to the top.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("amount", o.getString("amount"));
			intent.putExtra("deliveryTaskID", o.getString("deliveryTaskID"));
			intent.putExtra("requirementID", o.getString("requirementID"));
			intent.putExtra("fromaddress", o.getString("fromAddress"));
			intent.putExtra("gotoaddress", o.getString("toAddress"));
			intent.putExtra("tip", o.getString("tip"));
			intent.putExtra("currency", o.getString("currency"));
			intent.putExtra("latitude", o.getString("latitude"));
			intent.putExtra("longitude", o.getString("longitude"));
			intent.putExtra("commission", commissionValue);
			String starScore = o.getString("avgRiderStar");
			int avgRiderStar = 0;
			try {
				// The star score is doubled into an int: "4.5" gives 9.0 and then 9. A parse
				// failure leaves 0.
				avgRiderStar = (int) (SymeZaUtil.stringToDouble(starScore) * 2);
			} catch (Exception e) {
				Log.e(TAG, "avgRiderStar, string to int error : " + e.getMessage());
			}
			intent.putExtra("credit", avgRiderStar);
			String callTaxiRateString = o.getString("callTaxiRate");
			double callTaxiRate = 0;
			try {
				// The rate is scaled to a percentage: "0.5" gives 50.0, passed as 50. A parse
				// failure leaves 0.
				callTaxiRate = SymeZaUtil.stringToDouble(callTaxiRateString) * 100;
			} catch (Exception e) {
				Log.e(TAG, "avgRiderStar, string to int error : " + e.getMessage());
			}
			intent.putExtra("callsuccess", (int) callTaxiRate);
			startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "progressNewDispatchEvent error : " + e.getMessage());
		}
	}

	private void progressDeliveryTaskAcceptedEvent(int progressStatus, String msg, String departurestr) {
		Intent toLaunch = new Intent(getApplicationContext(), RealTimeRiderWaitingGrabedMapActivity.class);
		toLaunch.setAction(Intent.ACTION_MAIN);
		PendingIntent contentIntent = null;
		// ON_PROGRESS and BACKGROUND both open the waiting-grabbed map screen, and FRONT gets the
		// EmptyService target.
		switch (progressStatus) {
		case STATUS_ON_PROGRESS:
			contentIntent = PendingIntent.getActivity(this, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		case STATUS_BACKGROUND:
			contentIntent = PendingIntent.getActivity(this, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		case STATUS_FRONT:
			contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, EmptyService.class), 0);
			break;
		}

		Intent i = new Intent();
		i.setAction("com.symeza.symeza.cn_cd_10010.delivery_task_accepted");
		if (Build.VERSION.SDK_INT > 7) {
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		sendBroadcast(i, "com.symeza.symeza.cn_cd_10010.socketevent");

		notificationManager.cancel(108);
		notification.setLatestEventInfo(this, msg, departurestr, contentIntent);
		notificationManager.notify(108, notification);

	}

	/**
	 * Play sound.
	 */
	private void playSound(String type) {
		// Sounds play only while the stored setting equals "novoice", which is also the default.
		// Any other stored value turns them all off.
		boolean shouldPlaySound = true;
		SharedPreferences sp = getSharedPreferences("systemsettingvoicefile", MODE_PRIVATE);
		if (sp != null) {
			String s = sp.getString("systemsettingvoicekey", "novoice");
			if (!"novoice".equals(s)) {
				shouldPlaySound = false;
			}
		}
		if (!shouldPlaySound) {
			return;
		}
		// A single 30 s gap covers all types: a sound at t=0 blocks every sound until t=30 s.
		if (new Date().getTime() - last_sound_play_time < SOUND_PLAY_GAP) {
			return;
		}

		AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		boolean silentMode = false;
		switch (mAudioManager.getRingerMode()) {
		case AudioManager.RINGER_MODE_NORMAL:
			silentMode = false;
			break;
		case AudioManager.RINGER_MODE_SILENT:// 静音模式
			silentMode = true;
			break;
		case AudioManager.RINGER_MODE_VIBRATE:// 震动
			silentMode = false;
			break;
		}
		if (silentMode) {
			// 静音模式，不播放
		} else {

			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.8), 0);
			// The stamp is set before the type check. A type with no sound below, such as
			// SYSTEM_NOTIFY, still starts the 30 s gap after setting the volume.
			last_sound_play_time = new Date().getTime();

			if ("NEW_RIDE_CALL".equals(type)) {
				// User type 2 gets the real_tim_rider_call sound; every other type gets
				// real_tim_driver_call.
				if (2 == SymeZaUtil.userModel.getUserType()) {
					if (newCallSoundForDriver == null) {
						newCallSoundForDriver = MediaPlayer.create(this, R.raw.real_tim_rider_call);
					}
					if (newCallSoundForDriver != null) {
						newCallSoundForDriver.start();
					}
				} else {
					if (newCallSoundForRider == null) {
						newCallSoundForRider = MediaPlayer.create(this, R.raw.real_tim_driver_call);
					}
					if (newCallSoundForRider != null) {
						newCallSoundForRider.start();
					}
				}
			} else if ("NEW_REAL_TIME_DRIVER".equals(type)) {
				if (newDriverSound == null) {
					newDriverSound = MediaPlayer.create(this, R.raw.real_time_new_driver);
				}
				if (newDriverSound != null) {
					newDriverSound.start();
				}
			} else if ("NEW_REAL_TIME_TAXI".equals(type)) {
				if (newTaxiSound == null) {
					newTaxiSound = MediaPlayer.create(this, R.raw.real_time_new_taxi);
				}
				if (newTaxiSound != null) {
					newTaxiSound.start();
				}
			} else if ("NEW_REAL_TIME_RIDER".equals(type)) {
				if (newRiderSound == null) {
					newRiderSound = MediaPlayer.create(this, R.raw.real_time_new_rider);
				}
				if (newRiderSound != null) {
					newRiderSound.start();
				}
			} else if ("NEW_RESERVE".equals(type)) {
				if (riderCreateOrderTaxiSound == null) {
					riderCreateOrderTaxiSound = MediaPlayer.create(this, R.raw.new_reserve);
				}
				if (riderCreateOrderTaxiSound != null) {
					riderCreateOrderTaxiSound.start();
				}
			} else if ("RESERVE_TASK_CREATED".equals(type)) {
				if (driverGrabOrderSound == null) {
					driverGrabOrderSound = MediaPlayer.create(this, R.raw.driver_grab_order);
				}
				if (driverGrabOrderSound != null) {
					driverGrabOrderSound.start();
				}
			} else if ("RESERVE_TASK_CANCELED".equals(type)) {
				// User type 2 gets rider_cancel_order, matching the broadcast choice in
				// showNotification.
				if (2 == SymeZaUtil.userModel.getUserType()) {
					if (riderCancelOrderTaxiSound == null) {
						riderCancelOrderTaxiSound = MediaPlayer.create(this, R.raw.rider_cancel_order);
					}
					if (riderCancelOrderTaxiSound != null) {
						riderCancelOrderTaxiSound.start();
					}
				} else {
					if (driverCancelOrderTaxiSound == null) {
						driverCancelOrderTaxiSound = MediaPlayer.create(this, R.raw.driver_cancel_order);
					}
					if (driverCancelOrderTaxiSound != null) {
						driverCancelOrderTaxiSound.start();
					}
				}

			}
		}
	}

	/** The location update failed sound. */
	private MediaPlayer locationUpdateFailedSound = null;

	/** The new call sound for driver. */
	private MediaPlayer newCallSoundForDriver = null;
	/** The new call sound for rider. */
	private MediaPlayer newCallSoundForRider = null;

	/** The new driver sound. */
	private MediaPlayer newDriverSound = null;

	/** The new taxi sound. */
	private MediaPlayer newTaxiSound = null;

	/** The new rider sound. */
	private MediaPlayer newRiderSound = null;

	/** The rider create order taxi sound. */
	private MediaPlayer riderCreateOrderTaxiSound = null;

	/** The driver grab order sound. */
	private MediaPlayer driverGrabOrderSound = null;

	/** The rider cancel order taxi sound. */
	private MediaPlayer riderCancelOrderTaxiSound = null;

	/** The driver cancel order taxi sound. */
	private MediaPlayer driverCancelOrderTaxiSound = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media
	 * .MediaPlayer)
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {

	}

	/**
	 * Send login package.
	 */
	public void sendLoginPackage() {
		// Without a key it returns before touching isLogining, so a caller that had set it keeps
		// it set.
		if (SymeZaUtil.userModel == null || StringUtil.isEmpty(SymeZaUtil.userModel.getKey())) {
			if (SymeZaUtil.isDebug) {
				Log.i(TAG, "Usermodel is null or key is null");
			}
			return;
		}

		// Both flags are set before the emit, and the loginCallBack answer resolves them.
		isLogining = true;
		isLogined = false;
		JSONObject json = new JSONObject();
		try {
			// The payload carries the key and the user type as a string, so user type 2 is sent as
			// "2".
			json.accumulate("key", SymeZaUtil.userModel.getKey());
			json.accumulate("signType", String.valueOf(SymeZaUtil.userModel.getUserType()));
			socketStatic.emit("login", json);
		} catch (JSONException e) {
			Log.e(TAG, "socket connect error : " + e.getMessage());
			// Disconnecting on a JSON failure leads to onDisconnect, which resets the flags and
			// the wake lock.
			socketStatic.disconnect();
		}
	}

	/**
	 * End service.
	 */
	public void endService() {
		// The disconnect triggers onDisconnect, which clears the socket and isLogining; isLogined
		// is cleared here at once.
		if (socketStatic != null) {
			socketStatic.disconnect();
		}
		isLogined = false;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		if (SymeZaUtil.isDebug) {
			Log.v(TAG, "CoreService Started.");
		}
		CoreServiceIsAlive = true;
		if (mReconnectListener == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(RE_CONNECT_SOCKET_BROADCAST);
			mReconnectListener = new ReconnectSocketListener();
			// The receiver accepts reconnect broadcasts only from senders holding the socketevent
			// permission.
			registerReceiver(mReconnectListener, filter, "com.symeza.symeza.cn_cd_10010.socketevent", null);
		}
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The one Notification reused by every post gets its icon and FLAG_AUTO_CANCEL here, so a
		// tapped entry is removed.
		notification = new Notification();
		notification.icon = R.drawable.icon_notification;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// The first connection attempt is made at creation; onStartCommand does not connect.
		startService();
	}

	/**
	 * Progress status.
	 * 
	 * @param type
	 *            the type
	 * @return the int
	 */
	private int progressStatus(String type) {

		// Maps each type to the CONTENT_STATUS of the screen tied to it. RESERVE_TASK_CANCELED
		// depends on user type 2, and unknown types fall back to Content.CONTENT_STATUS.
		return "NEW_REAL_TIME_DRIVER".equals(type) ? Content.CONTENT_STATUS
				: "NEW_REAL_TIME_RIDER".equals(type) ? Content.CONTENT_STATUS
						: "NEW_REAL_TIME_TAXI".equals(type) ? Content.CONTENT_STATUS
								: "NEW_RIDE_CALL".equals(type) ? Content.CONTENT_STATUS
										: "NEW_RESERVE".equals(type) ? OrderTaxiForDriverOrderListActivity.CONTENT_STATUS
												: "RESERVE_TASK_CREATED".equals(type) ? AppointCallCarActivity.CONTENT_STATUS
														: "RESERVE_TASK_CANCELED".equals(type) ? (2 == SymeZaUtil.userModel
																.getUserType() ? OrderTaxiForDriverOrderListActivity.CONTENT_STATUS
																: AppointCallCarActivity.CONTENT_STATUS)
																: "DELIVERY_TASK_ACCEPTED".equals(type) ? RealTimeRiderWaitingGrabedMapActivity.CONTENT_STATUS
																		: Content.CONTENT_STATUS;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int,
	 * int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (SymeZaUtil.isDebug) {
			Log.i(TAG, "CoreService onStartCommand");
		}

		CoreServiceIsAlive = true;

		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate and therefore connects again.
		return Service.START_STICKY;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {

		// The receiver is removed first, so a reconnect broadcast can no longer open a socket
		// during teardown.
		if (mReconnectListener != null) {
			unregisterReceiver(mReconnectListener);
			mReconnectListener = null;
		}
		CoreServiceIsAlive = false;
		// Disconnects the socket and clears isLogined.
		endService();
		if (mWakeLock != null) {
			mWakeLock.release();
		}
		// Frees the native players that this service created.
		for (MediaPlayer player : new MediaPlayer[] { locationUpdateFailedSound, newCallSoundForDriver, newCallSoundForRider, newDriverSound, newTaxiSound, newRiderSound,
				riderCreateOrderTaxiSound, driverGrabOrderSound, riderCancelOrderTaxiSound, driverCancelOrderTaxiSound, mTaskCanceledSound, mV2NewDispatchSound }) {
			if (player != null) {
				player.release();
			}
		}

		if (SymeZaUtil.isDebug) {
			Log.v(TAG, "CoreService Ended.");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// The same binder is returned on every bind.
		return mBinder;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}

	/**
	 * Receives the reconnect broadcast and calls connectSocket. That replaces the current socket
	 * unless an attempt is still in progress.
	 */
	private class ReconnectSocketListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (SymeZaUtil.isDebug) {
				Log.i(TAG, "receieve reconnect socket broadcast");
			}
			if (intent != null) {
				String action = intent.getAction();
				// The action is checked again because onReceive runs for any intent delivered to
				// this receiver.
				if (RE_CONNECT_SOCKET_BROADCAST.equals(action)) {
					connectSocket();
				}
			}
		}

	}
}
