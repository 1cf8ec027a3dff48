/*
 * Robolectric shadow of NotificationManager that stores a clone of each posted notification, so a
 * later repost of the same object can't change what a test has already read.
 */
package com.symeza.symeza.cn_cd_10010.websocket;

import android.app.Notification;
import android.app.NotificationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Keeps a copy of each notification as it was posted, as the system does: CoreService posts one
 * Notification object under every id.
 */
@Implements(NotificationManager.class)
public class CopyingShadowNotificationManager extends ShadowNotificationManager {

	@Implementation
	@Override
	protected void notify(String tag, int id, Notification notification) {
		// A new object for each post is what lets the test's posted() tell a fresh notification
		// from the previous one by identity.
		super.notify(tag, id, notification.clone());
	}
}
