/*
 * A runner rather than a check: it signs a user in from system properties, launches SymeZa to get
 * the service intent, runs CoreService, and every 200 ms prints log-in changes, each newly posted
 * notification, each started screen and each new broadcast. It ends after -Dseconds (60 by
 * default), or once a socket that had logged in is gone, and then destroys the service.
 */
package com.symeza.symeza.cn_cd_10010.websocket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.symeza.symeza.cn_cd_10010.SymeZa;
import com.symeza.symeza.cn_cd_10010.SymeZaUtil;
import com.symeza.symeza.cn_cd_10010.model.UserModel;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * The start example (README): signs the user in from -Dkey and -DuserType as the app's sign-in
 * would, launches SymeZa, runs the CoreService that it starts, and prints what the phone shows
 * while the socket lives, or for -Dseconds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CopyingShadowNotificationManager.class)
public class StartExample {

	@Test
	public void run() throws Exception {
		// -Dkey may be absent, leaving a null key; -DuserType defaults to 1 and must be an
		// integer.
		SymeZaUtil.userModel = new UserModel(System.getProperty("key"), Integer.parseInt(System.getProperty("userType", "1")));
		Application app = RuntimeEnvironment.getApplication();
		// Launching SymeZa loads the addresses and records the service intent without running it;
		// that intent then builds the service.
		Intent start = shadowOf(Robolectric.buildActivity(SymeZa.class).setup().get()).getNextStartedService();
		// Create, then one start command, as the system would do.
		ServiceController<CoreService> service = Robolectric.buildService(CoreService.class, start).create().startCommand(0, 1);
		NotificationManager notifications = service.get().notificationManager;

		// Keyed by identity: the copying shadow stores a new clone for each post, so a repost
		// under the same id prints again.
		Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
		int broadcastsShown = 0;
		boolean logined = false;
		long end = System.nanoTime() + Long.parseLong(System.getProperty("seconds", "60")) * 1_000_000_000L;
		// A null socket before the first log-in doesn't end the run; only a socket that had logged
		// in and then went away does.
		while (System.nanoTime() < end && !(logined && CoreService.socketStatic == null)) {
			// Runs main-thread work, such as broadcast delivery to the service's receiver.
			shadowOf(Looper.getMainLooper()).idle();
			if (logined != CoreService.isLogined) {
				logined = CoreService.isLogined;
				System.out.println(logined ? "logged in" : "logged out");
			}
			for (StatusBarNotification posted : shadowOf(notifications).getActiveNotifications()) {
				Notification n = posted.getNotification();
				if (shown.add(n)) {
					System.out.println("notification " + posted.getId() + ": " + n.extras.get(Notification.EXTRA_TITLE) + " / "
							+ n.extras.get(Notification.EXTRA_TEXT) + ", opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName());
				}
			}
			// Drains the queue of started screens.
			for (Intent started = shadowOf(app).getNextStartedActivity(); started != null; started = shadowOf(app).getNextStartedActivity()) {
				System.out.println("screen " + started.getComponent().getShortClassName() + " " + started.getExtras());
			}
			List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
			// The index carries across rounds, so only broadcasts added since the last round are
			// printed.
			for (; broadcastsShown < broadcasts.size(); broadcastsShown++) {
				System.out.println("broadcast " + broadcasts.get(broadcastsShown).getAction() + " " + broadcasts.get(broadcastsShown).getExtras());
			}
			Thread.sleep(200);
		}
		// Ends the service, which closes its socket.
		service.destroy();
	}
}
