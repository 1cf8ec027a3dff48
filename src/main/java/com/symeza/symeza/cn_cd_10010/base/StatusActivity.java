/*
 * Base screen that reports its lifecycle position through the subclass's setStatus: front on
 * resume, background on pause, and on-progress after destroy, which is also the value the
 * subclasses start with.
 */
package com.symeza.symeza.cn_cd_10010.base;

import android.app.Activity;

import com.symeza.symeza.cn_cd_10010.websocket.CoreService;

/**
 * A screen that keeps where it is, for CoreService to choose what a notification opens: in front
 * while shown, in the background once left, on progress when gone.
 */
public abstract class StatusActivity extends Activity {

	/** Stores the status in the screen's CONTENT_STATUS. */
	protected abstract void setStatus(int status);

	@Override
	protected void onResume() {
		super.onResume();
		setStatus(CoreService.STATUS_FRONT);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pause rather than stop marks background, so a screen that is only partly covered already
		// counts as not in front.
		setStatus(CoreService.STATUS_BACKGROUND);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		setStatus(CoreService.STATUS_ON_PROGRESS);
	}
}
