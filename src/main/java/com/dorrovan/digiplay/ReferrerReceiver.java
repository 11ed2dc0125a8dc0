/*
 * Stores the install referrer that the Play Store broadcasts, URL-decoded, in a private
 * SharedPreferences file; getReferrer reads it back and returns null until one has been saved.
 */
package com.dorrovan.digiplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.net.URLDecoder;

public class ReferrerReceiver extends BroadcastReceiver
{
	static final String REFSTORE = "dGRef";
	static final String REFKEY = "referrer";
	
	public static String getReferrer(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(REFSTORE, Context.MODE_PRIVATE);
		return settings.getString(REFKEY, null);
	}
	
	public static void setReferrer(Context context, String referrer)
	{
		SharedPreferences settings = context.getSharedPreferences(REFSTORE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(REFKEY, referrer);
		// commit writes synchronously, so the value is persisted before onReceive returns.
		editor.commit();
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			if(intent != null && intent.getAction().equals("com.android.vending.INSTALL_REFERRER"))
			{
				String referrer = intent.getStringExtra("referrer");
				if(referrer != null)
				{
					// Any exception, such as a malformed percent escape, is swallowed by the empty
					// catch, leaving the previously stored referrer unchanged.
					setReferrer(context, URLDecoder.decode(referrer, "UTF-8"));
				}
			}			
		}
		catch(Exception ex)
		{
		}
	}
}
