package com.symeza.symeza.cn_cd_10010.main.realtime.rider;

import android.app.Activity;

/**
 * The rider rates the driver once the task is finished.
 */
public class RealTimeRiderRateForDriverActivity extends Activity {
}
