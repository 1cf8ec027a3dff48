/*
 * An activity that finishes inside onCreate, so a notification tap sent here shows nothing and
 * leaves the current screen in front.
 */
package com.symeza.symeza.cn_cd_10010.base;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened by a notification whose screen is already in front: it closes at once, leaving that
 * screen as it was.
 */
public class EmptyService extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
