package com.symeza.symeza.cn_cd_10010.main.taxi.realtime;

import android.app.Activity;

/**
 * The driver's screen for a new dispatch, with the order in its extras.
 */
public class RealTimeTaxiNewDispatchActivity extends Activity {
}
