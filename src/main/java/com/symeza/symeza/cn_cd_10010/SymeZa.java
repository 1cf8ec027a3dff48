/*
 * Launcher screen that loads the socket address list from resources into SymeZaUtil and then
 * starts CoreService.
 */
package com.symeza.symeza.cn_cd_10010;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.symeza.symeza.cn_cd_10010.websocket.CoreService;

/**
 * The launcher: takes the socket addresses from the settings and starts CoreService.
 */
public class SymeZa extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list is set before the service starts, so socketUrl already holds its first entry
		// when CoreService is created.
		SymeZaUtil.setSocketUrls(getResources().getStringArray(R.array.socket_urls));
		startService(new Intent(this, CoreService.class));
	}
}
