/*
 * The rider's reserved-rides screen, which keeps its front, background or gone state in a static
 * field for CoreService.
 */
package com.symeza.symeza.cn_cd_10010.main.ordertaxi;

import com.symeza.symeza.cn_cd_10010.base.StatusActivity;
import com.symeza.symeza.cn_cd_10010.websocket.CoreService;

/**
 * The rider's reserved rides.
 */
public class AppointCallCarActivity extends StatusActivity {

	/** Where this screen is, for CoreService to choose what a notification opens. */
	public static int CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;

	@Override
	protected void setStatus(int status) {
		// The field is shared by all instances; a destroyed screen resets it to
		// STATUS_ON_PROGRESS.
		CONTENT_STATUS = status;
	}
}
