package com.symeza.symeza.cn_cd_10010.main.realtime.rider;

import android.app.Activity;

/**
 * The rider's map while the driver comes and drives.
 */
public class RealTimeRiderWaittingDriverMapActivity extends Activity {
}
