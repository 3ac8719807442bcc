/*
 * Handles battery broadcasts for one edition only. It reads status, level and scale from the
 * intent and derives a percentage and a charging flag. It then calls the application's
 * setBatteryState only when either value differs from the one held in Globals.
 */
package com.galnevel.PathAwayPro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public class PowerConnectionReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (Globals.edition != Globals.EDITION_CRAWFISHER) return;

		BatteryManager mBatteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
		int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		boolean isCharging;
		// Level scaled to a percentage with integer division, e.g. level 45 of scale 50 gives
		// 4500/50 = 90.
		int batteryPct = (batteryLevel * 100 / scale);

		isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING);
		// A full battery still counts as charging while plugged in
		if (!isCharging && batteryPct >= 100) {
			isCharging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
		}
		
		Globals.LogD("Battery", "Battery Status: "+batteryPct+"% Charging: "+(isCharging?"Yes":"No"));
		if (Globals.batteryPct != batteryPct || Globals.batteryCharging != isCharging) {
			
			PathAwayApp pathAway = (PathAwayApp)context.getApplicationContext();
			if (pathAway != null)
				pathAway.setBatteryState(batteryPct, isCharging);

		}
		
	}
}
