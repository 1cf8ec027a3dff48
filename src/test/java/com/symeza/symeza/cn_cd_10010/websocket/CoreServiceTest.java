/*
 * Robolectric tests that run the real CoreService against an in-process DispatchServer over
 * loopback and check how it reacts to each pushed event: log-ins, failover, reconnects,
 * notifications and where they open, vibration, sounds, broadcasts, started screens and the user's
 * task state. setUp clears the service's static login flags, its throttle timestamps and the
 * signed-in user, then binds a fresh server on a free port. Pushes are handled on the socket's
 * thread, so checks poll with waitFor and read shared lists through copies. tearDown destroys the
 * service and stops the server so nothing carries into the next test.
 */
package com.symeza.symeza.cn_cd_10010.websocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;

import com.symeza.symeza.cn_cd_10010.SymeZa;
import com.symeza.symeza.cn_cd_10010.SymeZaUtil;
import com.symeza.symeza.cn_cd_10010.base.EmptyService;
import com.symeza.symeza.cn_cd_10010.main.Content;
import com.symeza.symeza.cn_cd_10010.main.taxi.realtime.RealTimeTaxiNewDispatchActivity;
import com.symeza.symeza.cn_cd_10010.model.UserModel;
import com.symeza.symeza.cn_cd_10010.util.StaticUtil;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import server.DispatchServer;

/**
 * Uses the copying shadow so that each notification the service reposts under an id is a distinct
 * object.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CopyingShadowNotificationManager.class)
public class CoreServiceTest {

	/**
	 * The key the DispatchServer accepts; a login with any other key gets global.key.invalid.
	 */
	static final String KEY = "driver-key";

	/**
	 * Prefix of the service's broadcast actions; each check appends a suffix such as
	 * "socket_logout".
	 */
	static final String ACTION = "com.symeza.symeza.cn_cd_10010.";

	/**
	 * One NEW_REAL_TIME_TAXI item, which the service posts under notification id 106.
	 */
	static final String TAXI = "[{\"type\":\"NEW_REAL_TIME_TAXI\",\"msg\":\"A taxi is near\"}]";

	final Application app = RuntimeEnvironment.getApplication();

	DispatchServer server;

	/**
	 * tearDown destroys it unless a test already did so and set it to null.
	 */
	ServiceController<CoreService> controller;

	/** Each sound player that the service made. */
	final List<MediaPlayer> players = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Every data source gets a default MediaInfo, because Robolectric's player otherwise
		// refuses a source it has no info for.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// These statics outlive a test in the same JVM, so each test starts logged out, with no
		// socket and no user.
		CoreService.socketStatic = null;
		CoreService.isLogining = false;
		CoreService.isLogined = false;
		resetGaps();
		SymeZaUtil.userModel = null;
		// Port 0 lets the system pick a free port; getPort stays 0 until the server has bound,
		// hence the wait.
		server = new DispatchServer(0, KEY);
		server.start();
		waitFor("the server", () -> server.getPort() > 0);
		SymeZaUtil.setSocketUrls(new String[] { url(server.getPort()) });
	}

	/** Forgets when the service last played a sound or sent a throttled broadcast. */
	static void resetGaps() throws Exception {
		// Reflection on private static long fields: a rename in CoreService fails here with
		// NoSuchFieldException.
		for (String name : new String[] { "last_sound_play_time", "last_get_arround_person_time", "last_get_order_taxi_time" }) {
			java.lang.reflect.Field gap = CoreService.class.getDeclaredField(name);
			gap.setAccessible(true);
			// The receiver is null because the fields are static; 0 puts the last event far in the
			// past, so the next gap check passes.
			gap.setLong(null, 0);
		}
	}

	@After
	public void tearDown() throws Exception {
		// Some tests destroy the service themselves and clear controller, so it is not destroyed
		// twice.
		if (controller != null) {
			controller.destroy();
		}
		server.stop(1000);
	}

	static String url(int port) {
		return "http://127.0.0.1:" + port;
	}

	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// Ten seconds, in nanoseconds, from the call; the check runs every 20 ms until then and
		// fails with "no " plus the name.
		long end = System.nanoTime() + 10_000_000_000L;
		while (!done.getAsBoolean()) {
			assertTrue("no " + what, System.nanoTime() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * The user must be set before create, since the service logs in with it as it starts; this
	 * returns once isLogined is true.
	 */
	CoreService loggedIn(int userType) throws Exception {
		SymeZaUtil.userModel = new UserModel(KEY, userType);
		controller = Robolectric.buildService(CoreService.class).create();
		waitFor("log-in", () -> CoreService.isLogined);
		return controller.get();
	}

	long logins() {
		// Counts the login events the server recorded, for example 2 after a reconnect.
		return server.received.stream().filter(e -> e.startsWith("login ")).count();
	}

	/** Waits for a notification under the id other than the one given (each is cancelled first), and returns it. */
	Notification posted(int id, Notification before) throws InterruptedException {
		ShadowNotificationManager manager = shadowOf(app.getSystemService(NotificationManager.class));
		// Comparing by identity works only because the copying shadow stores a new clone for each
		// post; with before null, any notification under the id is taken.
		waitFor("notification " + id, () -> manager.getNotification(id) != null && manager.getNotification(id) != before);
		return manager.getNotification(id);
	}

	static String title(Notification notification) {
		// String.valueOf turns a missing title into "null" instead of throwing.
		return String.valueOf(notification.extras.get(Notification.EXTRA_TITLE));
	}

	static String opens(Notification notification) {
		// The class name of the screen that the notification's PendingIntent would start.
		return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
	}

	Notification pushTaxi(Notification before) throws InterruptedException {
		server.push("NOTIFY", TAXI);
		return posted(106, before);
	}

	/** The broadcasts sent so far with the action, from a copy, since the socket's thread adds to them. */
	List<Intent> broadcasts(String action) {
		// Copied before filtering so that the socket's thread can't modify the list during
		// iteration.
		return new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
	}

	@Test
	public void launcherStartsTheServiceWhichWaitsForAUser() {
		SymeZa launcher = Robolectric.buildActivity(SymeZa.class).setup().get();
		Intent started = shadowOf(launcher).getNextStartedService();
		assertEquals(CoreService.class.getName(), started.getComponent().getClassName());
		// The first entry of R.array.socket_urls, set by the launcher before it starts the
		// service.
		assertEquals("http://127.0.0.1:9092", SymeZaUtil.socketUrl);

		controller = Robolectric.buildService(CoreService.class, started).create();
		CoreService service = controller.get();
		// START_STICKY asks the system to recreate the service if its process is killed.
		assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1));
		assertNull(CoreService.socketStatic);
		Intent reconnect = new Intent(CoreService.RE_CONNECT_SOCKET_BROADCAST);
		assertTrue(shadowOf(app).hasReceiverForIntent(reconnect));
		assertSame(service, ((CoreService.CoreServiceBinder) service.onBind(started)).getService());

		controller.destroy();
		// Cleared so that tearDown doesn't destroy the service a second time.
		controller = null;
		assertFalse(shadowOf(app).hasReceiverForIntent(reconnect));
	}

	@Test
	public void logsInWithTheKeyAndTheUserType() throws Exception {
		loggedIn(1);
		// The first frame the server receives: the key, plus the user type sent as the string "1".
		assertEquals("login [{\"key\":\"driver-key\",\"signType\":\"1\"}]", server.received.get(0));
	}

	@Test
	public void anInvalidKeyLogsTheUserOut() throws Exception {
		UserModel user = new UserModel("stale-key", 1);
		SymeZaUtil.userModel = user;
		controller = Robolectric.buildService(CoreService.class).create();
		waitFor("log-out", () -> !broadcasts(ACTION + "socket_logout").isEmpty());
		// The key is emptied on the same object, and the user is dropped from SymeZaUtil.
		assertEquals("", user.getKey());
		assertNull(SymeZaUtil.userModel);
		assertFalse(CoreService.isLogined);
	}

	@Test
	public void aZeroAnswerLogsInAgain() throws Exception {
		loggedIn(1);
		// A loginCallBack with msg "0" makes the service send login a second time.
		server.push("loginCallBack", "{\"msg\":\"0\"}");
		waitFor("a second login", () -> logins() == 2);
		waitFor("log-in", () -> CoreService.isLogined);
	}

	@Test
	public void anUnlogonMessageDisconnects() throws Exception {
		loggedIn(1);
		// An unlogon message makes the service close the socket; unlike an invalid key, the user
		// model stays, with an empty key.
		server.push("loginCallBack", "{\"messageType\":\"1\",\"msg\":\"mobileapp.user.unlogon\"}");
		waitFor("the disconnect", () -> CoreService.socketStatic == null);
		assertEquals("", SymeZaUtil.userModel.getKey());
		assertFalse(CoreService.isLogined);
	}

	@Test
	public void aRefusedAddressFailsOverToTheNext() throws Exception {
		int closed;
		// Binding and then closing a ServerSocket yields a port with no listener, so a connection
		// there is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		SymeZaUtil.setSocketUrls(new String[] { url(closed), url(server.getPort()) });
		loggedIn(1);
		// After the refusal the service moved on to the second address and logged in there.
		assertEquals(url(server.getPort()), SymeZaUtil.socketUrl);
	}

	@Test
	public void theReconnectBroadcastConnectsAgain() throws Exception {
		loggedIn(1);
		// Closing from the server side ends the client's open socket, and the service answers by
		// clearing socketStatic.
		server.getConnections().forEach(conn -> conn.close());
		waitFor("the drop", () -> CoreService.socketStatic == null);

		app.sendBroadcast(new Intent(CoreService.RE_CONNECT_SOCKET_BROADCAST), "com.symeza.symeza.cn_cd_10010.socketevent");
		// Idling the main looper delivers the broadcast to the service's receiver.
		shadowOf(Looper.getMainLooper()).idle();
		waitFor("log-in", () -> CoreService.isLogined);
		// One login for each connection.
		assertEquals(2, logins());
	}

	@Test
	public void messagesGoOutWhileConnectedAndDestroyDisconnects() throws Exception {
		CoreService service = loggedIn(1);
		// The object goes out as the event's single arg, which the server records as "UUL
		// [{"lat":"30.5"}]".
		service.sendMessage("UUL", new org.json.JSONObject().put("lat", "30.5"));
		waitFor("the message", () -> server.received.contains("UUL [{\"lat\":\"30.5\"}]"));

		controller.destroy();
		controller = null;
		// Destroy closed the socket, so the server holds no connection.
		waitFor("the close", () -> server.getConnections().isEmpty());
		assertNull(CoreService.socketStatic);
		// With no socket left, this call must return without throwing.
		CoreService.sendMessageStatic("UUL", new org.json.JSONObject());
	}

	@Test
	public void aBatchVibratesOnceAndEachTapOpensByTheScreensState() throws Exception {
		loggedIn(1);
		// Two items in one NOTIFY push, each posted under its own id.
		server.push("NOTIFY", "[{\"type\":\"NEW_REAL_TIME_TAXI\",\"msg\":\"A taxi is near\"},{\"type\":\"SYSTEM_NOTIFY\",\"msg\":\"Welcome\"}]");
		Notification taxi = posted(106, null);
		assertEquals("A taxi is near", title(taxi));
		assertEquals("Welcome", title(posted(110, null)));
		// One vibration pattern for the batch: wait 100 ms, vibrate 1 s, wait 200 ms, vibrate 1 s,
		// wait 300 ms, vibrate 1 s.
		assertArrayEquals(new long[] { 100, 1000, 200, 1000, 300, 1000 }, shadowOf(app.getSystemService(Vibrator.class)).getPattern());
		// With no tracked screen shown, a tap opens the launcher.
		assertEquals(SymeZa.class.getName(), opens(taxi));

		// A resumed Content is in front, so the next taxi notification opens EmptyService and
		// leaves Content as it is.
		ActivityController<Content> content = Robolectric.buildActivity(Content.class).setup();
		taxi = pushTaxi(taxi);
		assertEquals(EmptyService.class.getName(), opens(taxi));
		taxi = pushTaxi(taxi);
		// Three taxi items so far but one broadcast: the later ones fell inside the throttle gap
		// that resetGaps clears.
		assertEquals(1, broadcasts(ACTION + "newrealtimetaxi").size());

		// Once paused, Content counts as background, so the tap reopens Content itself.
		content.pause();
		assertEquals(Content.class.getName(), opens(pushTaxi(taxi)));
		content.stop().destroy();
		// Destroy puts the status back to its starting value.
		assertEquals(CoreService.STATUS_ON_PROGRESS, Content.CONTENT_STATUS);
	}

	@Test
	public void aReserveCancelGoesToTheRiderOrTheDriver() throws Exception {
		loggedIn(2);
		String canceled = "[{\"type\":\"RESERVE_TASK_CANCELED\",\"msg\":\"Canceled\"}]";
		server.push("NOTIFY", canceled);
		waitFor("the rider's cancel", () -> !broadcasts(ACTION + "ridercancelorder").isEmpty());
		assertTrue(broadcasts(ACTION + "drivercancelorder").isEmpty());

		posted(101, null); // posted after the gap's time is stamped
		resetGaps();
		// Swapping the model on the live connection changes only the user type the service sees.
		SymeZaUtil.userModel = new UserModel(KEY, 1);
		server.push("NOTIFY", canceled);
		waitFor("the driver's cancel", () -> !broadcasts(ACTION + "drivercancelorder").isEmpty());
	}

	@Test
	public void theVoiceSettingOrSilentModeKeepsSoundsOff() throws Exception {
		loggedIn(1);
		SharedPreferences settings = app.getSharedPreferences("systemsettingvoicefile", Context.MODE_PRIVATE);
		settings.edit().putString("systemsettingvoicekey", "voice").commit();
		// The first push, under the "voice" setting.
		Notification taxi = pushTaxi(null);

		settings.edit().putString("systemsettingvoicekey", "novoice").commit();
		AudioManager audio = app.getSystemService(AudioManager.class);
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		taxi = pushTaxi(taxi);
		// Neither push created a player: not the one under "voice", nor the one in silent mode.
		assertTrue(players.isEmpty());

		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		pushTaxi(taxi);
		// With "novoice" and a normal ringer, the notification sound is started.
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
	}

	@Test
	public void taskPushesKeepTheTaskState() throws Exception {
		loggedIn(1);
		UserModel user = SymeZaUtil.userModel;
		server.push("NOTIFY", "[{\"type\":\"TASK_STARTED\",\"msg\":\"Started\"}]");
		waitFor("the start", () -> !broadcasts(ACTION + "v2_task_start").isEmpty());
		// TASK_STARTED leaves the status code "1" and posts under id 108.
		assertEquals("1", user.getV2TaskStatus());
		assertEquals("Started", title(posted(108, null)));

		server.push("NOTIFY", "[{\"type\":\"TASK_FINISHED\",\"msg\":\"Finished\",\"associateID\":\"77\"}]");
		waitFor("the finish", () -> !broadcasts(ACTION + "v2_task_finished").isEmpty());
		// TASK_FINISHED takes its id from associateID, leaving id "77", type "1" and status "5".
		assertEquals("77 1 5", user.getV2TaskID() + " " + user.getV2TaskType() + " " + user.getV2TaskStatus());

		server.push("NOTIFY", "[{\"type\":\"TASK_CANCELED\",\"msg\":\"Canceled\"}]");
		waitFor("the cancel", () -> !broadcasts(ACTION + "v2_task_canceled").isEmpty());
		// TASK_CANCELED clears the id and the status to null, as clearV2Status does.
		assertNull(user.getV2TaskID());
		assertNull(user.getV2TaskStatus());

		server.push("NOTIFY", "[{\"type\":\"DELIVERY_TASK_ROBBED\",\"msg\":\"Taken\",\"associateID\":\"88\"}]");
		waitFor("the robbed task", () -> !broadcasts(ACTION + "newdispatchgrabedbyother").isEmpty());
		// The robbed task's associateID 88 travels as the requirementID extra.
		assertEquals("88", broadcasts(ACTION + "newdispatchgrabedbyother").get(0).getStringExtra("requirementID"));
	}

	@Test
	public void aNewDispatchOpensTheDispatchScreen() throws Exception {
		loggedIn(1);
		String order = "\"type\":\"NEW_DELIVERY_TASK\",\"amount\":\"30\",\"requirementID\":\"3\",\"fromAddress\":\"A\",\"toAddress\":\"B\","
				+ "\"currency\":\"CNY\",\"latitude\":\"30.6\",\"longitude\":\"104.1\",\"commission\":\"\",\"avgRiderStar\":\"4.5\",\"callTaxiRate\":\"0.857\"";
		// Walked from the last item: the one with no tip comes first and opens nothing.
		server.push("NOTIFY", "[{" + order + ",\"tip\":\"5\",\"deliveryTaskID\":\"9\"},{" + order + ",\"tip\":\"\",\"deliveryTaskID\":\"8\"}]");
		// The screen is started from the socket's thread, so the test polls for it.
		waitFor("the dispatch screen", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent screen = shadowOf(app).getNextStartedActivity();
		assertEquals(RealTimeTaxiNewDispatchActivity.class.getName(), screen.getComponent().getClassName());
		assertEquals("9", screen.getStringExtra("deliveryTaskID"));
		// avgRiderStar "4.5" arrives as credit 9.
		assertEquals(9, screen.getIntExtra("credit", -1));
		// callTaxiRate "0.857" arrives as 85, not 86, so the percent is truncated.
		assertEquals(85, screen.getIntExtra("callsuccess", -1));
		// An empty commission is sent as "0".
		assertEquals("0", screen.getStringExtra("commission"));
		// Only one screen: the item with an empty tip started none.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());

		// The next dispatch while the sound still plays starts it again (a call in a wrong state errs, as on a
		// phone), and each screen lock goes after its 10 s.
		shadowOf(players.get(0)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		server.push("NOTIFY", "[{" + order + ",\"tip\":\"6\",\"deliveryTaskID\":\"10\"}]");
		waitFor("the next dispatch screen", () -> shadowOf(app).peekNextStartedActivity() != null);
		// No second player was made; the existing one was started again.
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
		PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();
		// Each lock is released on its own timer, so the test waits for both.
		waitFor("the first screen lock's release", () -> !first.isHeld());
		waitFor("the second screen lock's release", () -> !second.isHeld());
	}

	@Test
	public void theLocationAnswerKeepsThePositionOrAlerts() throws Exception {
		loggedIn(1);
		UserModel user = SymeZaUtil.userModel;
		user.setMyOldLatitude(30.5);
		StaticUtil.lastTimeForUpdateLocationError = 0;
		server.push("UUL_CB", "{\"msg\":\"1\"}");
		// A success restarts the location error timer, here from 0.
		waitFor("the timer restart", () -> StaticUtil.lastTimeForUpdateLocationError > 0);
		// A success also makes the old latitude match the current one, where it was 30.5 before.
		assertEquals(user.getMyLatitude(), user.getMyOldLatitude(), 0);

		server.push("UUL_CB", "{\"msg\":\"global.key.invalid\"}");
		waitFor("log-out", () -> !broadcasts(ACTION + "socket_logout").isEmpty());
		assertEquals("", user.getKey());
		// Unlike an invalid login answer, this keeps the model in SymeZaUtil with an empty key,
		// and no sound plays.
		assertSame(user, SymeZaUtil.userModel);
		assertTrue(players.isEmpty());

		server.push("UUL_CB", "{\"msg\":\"-1\"}");
		waitFor("the failed sound", () -> players.size() == 1 && players.get(0).isPlaying());
		// Paused so that the next failure has to start the same player again.
		players.get(0).pause();
		// An answer with no msg counts as a failure too.
		server.push("UUL_CB", "{}");
		waitFor("the failed sound again", () -> players.get(0).isPlaying());
	}
}
