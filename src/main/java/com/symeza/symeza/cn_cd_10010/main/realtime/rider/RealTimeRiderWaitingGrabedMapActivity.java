package com.symeza.symeza.cn_cd_10010.main.realtime.rider;

import android.app.Activity;

import com.symeza.symeza.cn_cd_10010.websocket.CoreService;

/**
 * The rider's map while the ride waits for a driver to take it.
 */
public class RealTimeRiderWaitingGrabedMapActivity extends Activity {

	/** Where this screen is, for CoreService to choose what a notification opens. */
	public static int CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;

	@Override
	protected void onResume() {
		super.onResume();
		CONTENT_STATUS = CoreService.STATUS_FRONT;
	}

	@Override
	protected void onPause() {
		super.onPause();
		CONTENT_STATUS = CoreService.STATUS_BACKGROUND;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;
	}
}
