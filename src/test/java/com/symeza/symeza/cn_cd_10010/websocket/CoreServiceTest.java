package com.symeza.symeza.cn_cd_10010.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.symeza.symeza.cn_cd_10010.SymeZa;
import com.symeza.symeza.cn_cd_10010.SymeZaUtil;
import com.symeza.symeza.cn_cd_10010.model.UserModel;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import server.DispatchServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CopyingShadowNotificationManager.class)
public class CoreServiceTest {

	static final String KEY = "driver-key";

	final Application app = RuntimeEnvironment.getApplication();

	DispatchServer server;

	ServiceController<CoreService> controller;

	@Before
	public void setUp() throws Exception {
		CoreService.socketStatic = null;
		CoreService.isLogining = false;
		CoreService.isLogined = false;
		for (String name : new String[] { "last_sound_play_time", "last_get_arround_person_time" }) {
			java.lang.reflect.Field gap = CoreService.class.getDeclaredField(name);
			gap.setAccessible(true);
			gap.setLong(null, 0);
		}
		SymeZaUtil.userModel = null;
		server = new DispatchServer(0, KEY);
		server.start();
		waitFor("the server", () -> server.getPort() > 0);
		SymeZaUtil.setSocketUrls(new String[] { url(server.getPort()) });
	}

	@After
	public void tearDown() throws Exception {
		if (controller != null) {
			controller.destroy();
		}
		server.stop(1000);
	}

	static String url(int port) {
		return "http://127.0.0.1:" + port;
	}

	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.nanoTime() + 10_000_000_000L;
		while (!done.getAsBoolean()) {
			assertTrue("no " + what, System.nanoTime() < end);
			Thread.sleep(20);
		}
	}

	CoreService loggedIn(int userType) throws Exception {
		SymeZaUtil.userModel = new UserModel(KEY, userType);
		controller = Robolectric.buildService(CoreService.class).create();
		waitFor("log-in", () -> CoreService.isLogined);
		return controller.get();
	}

	long logins() {
		return server.received.stream().filter(e -> e.startsWith("login ")).count();
	}

	boolean broadcast(String action) {
		return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
	}

	@Test
	public void launcherStartsTheServiceWhichWaitsForAUser() {
		SymeZa launcher = Robolectric.buildActivity(SymeZa.class).setup().get();
		Intent started = shadowOf(launcher).getNextStartedService();
		assertEquals(CoreService.class.getName(), started.getComponent().getClassName());
		assertEquals("http://127.0.0.1:9092", SymeZaUtil.socketUrl);

		controller = Robolectric.buildService(CoreService.class, started).create();
		CoreService service = controller.get();
		assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1));
		assertNull(CoreService.socketStatic);
		Intent reconnect = new Intent(CoreService.RE_CONNECT_SOCKET_BROADCAST);
		assertTrue(shadowOf(app).hasReceiverForIntent(reconnect));
		assertSame(service, ((CoreService.CoreServiceBinder) service.onBind(started)).getService());

		controller.destroy();
		controller = null;
		assertFalse(shadowOf(app).hasReceiverForIntent(reconnect));
	}

	@Test
	public void logsInWithTheKeyAndTheUserType() throws Exception {
		loggedIn(1);
		assertEquals("login [{\"key\":\"driver-key\",\"signType\":\"1\"}]", server.received.get(0));
	}

	@Test
	public void anInvalidKeyLogsTheUserOut() throws Exception {
		UserModel user = new UserModel("stale-key", 1);
		SymeZaUtil.userModel = user;
		controller = Robolectric.buildService(CoreService.class).create();
		waitFor("log-out", () -> broadcast("com.symeza.symeza.cn_cd_10010.socket_logout"));
		assertEquals("", user.getKey());
		assertNull(SymeZaUtil.userModel);
		assertFalse(CoreService.isLogined);
	}

	@Test
	public void aZeroAnswerLogsInAgain() throws Exception {
		loggedIn(1);
		server.push("loginCallBack", "{\"msg\":\"0\"}");
		waitFor("a second login", () -> logins() == 2);
		waitFor("log-in", () -> CoreService.isLogined);
	}

	@Test
	public void anUnlogonMessageDisconnects() throws Exception {
		loggedIn(1);
		server.push("loginCallBack", "{\"messageType\":\"1\",\"msg\":\"mobileapp.user.unlogon\"}");
		waitFor("the disconnect", () -> CoreService.socketStatic == null);
		assertEquals("", SymeZaUtil.userModel.getKey());
		assertFalse(CoreService.isLogined);
	}

	@Test
	public void aRefusedAddressFailsOverToTheNext() throws Exception {
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		SymeZaUtil.setSocketUrls(new String[] { url(closed), url(server.getPort()) });
		loggedIn(1);
		assertEquals(url(server.getPort()), SymeZaUtil.socketUrl);
	}

	@Test
	public void theReconnectBroadcastConnectsAgain() throws Exception {
		loggedIn(1);
		server.getConnections().forEach(conn -> conn.close());
		waitFor("the drop", () -> CoreService.socketStatic == null);

		app.sendBroadcast(new Intent(CoreService.RE_CONNECT_SOCKET_BROADCAST), "com.symeza.symeza.cn_cd_10010.socketevent");
		shadowOf(Looper.getMainLooper()).idle();
		waitFor("log-in", () -> CoreService.isLogined);
		assertEquals(2, logins());
	}

	@Test
	public void messagesGoOutWhileConnectedAndDestroyDisconnects() throws Exception {
		CoreService service = loggedIn(1);
		service.sendMessage("UUL", new org.json.JSONObject().put("lat", "30.5"));
		waitFor("the message", () -> server.received.contains("UUL [{\"lat\":\"30.5\"}]"));

		controller.destroy();
		controller = null;
		waitFor("the close", () -> server.getConnections().isEmpty());
		assertNull(CoreService.socketStatic);
		CoreService.sendMessageStatic("UUL", new org.json.JSONObject());
	}
}
