/*
 * Recomputes the device's connectivity as a bit mask on each broadcast and passes it to the
 * application only when it differs from Globals.onLineState. Bit 1 means the active network is
 * available, bit 4 means the active network is WiFi, and bit 2 means nothing else was set but the
 * mobile network is available.
 */
package com.galnevel.PathAwayPro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class ConnectionChangeReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		int currentState,onLineState;
		currentState = 0;
		// This snapshot of the last known state is compared at the end, so the app is only told
		// about real changes.
		onLineState = Globals.onLineState;

		final ConnectivityManager connMgr = (ConnectivityManager) 
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
		if (activeNetwork != null) 
		{ // connected to the internet
			if(activeNetwork.isAvailable())
			{
				currentState |= 1; // any network available
			}
			
			// WiFi adds bit 4 even when isAvailable was false. An available WiFi link gives 1|4 =
			// 5, and an available mobile link gives 1.
			switch(activeNetwork.getType())
			{
			case ConnectivityManager.TYPE_MOBILE:
				// connected to the mobile provider's data plan
				break;
			case ConnectivityManager.TYPE_WIFI:
				// connected to a WiFi provider
				currentState |= 4;
				break;
			default:
				break;
			}

			if(Globals.DEBUG)
				Toast.makeText(context, "Active Network Type : " + activeNetwork.getTypeName(), Toast.LENGTH_SHORT).show();
		}
		
		NetworkInfo otherNetwork = null;
		// Mobile is probed only when no bit was set above, for example when there is no active
		// network or an unavailable non-WiFi one.
		if(currentState == 0)
		{
			otherNetwork = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if(otherNetwork != null)
			{
				if(otherNetwork.isAvailable())
				{
					currentState |= 2; // mobile network available
				}
				
				if(Globals.DEBUG)
					Toast.makeText(context, "Mobile Network Type : " + otherNetwork.getTypeName(), Toast.LENGTH_SHORT).show();
			}
		}
		if(activeNetwork == null && otherNetwork == null)
		{
			currentState = 0;
			
			if(Globals.DEBUG)
				Toast.makeText(context, "No Network Available : ", Toast.LENGTH_SHORT).show();
		}
		
		PathAwayApp globalActivity = (PathAwayApp)context.getApplicationContext();
		if(globalActivity != null)
		{
			if(onLineState != currentState)
			{
				globalActivity.setOnlineState(currentState);
			}
		}
	}
}
