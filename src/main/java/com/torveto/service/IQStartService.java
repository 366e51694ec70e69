/*
 * Reacts to connectivity-change broadcasts by starting shopService, or by stopping it and starting
 * it again after a two-second pause when it is already running. The work runs in an AsyncTask, so
 * the pause happens off the main thread.
 */
package com.torveto.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.torveto.util.Utility;
import com.torveto.util.iq_common;

/**
 * 自动启动服务
 * 
 */
public class IQStartService extends BroadcastReceiver
{
	Context mcontext;
	String TAG = "IQStartService";
	static final String ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

	@Override
	public void onReceive(final Context context, Intent intent)
	{
		// Kept in a field because the background task reads mcontext rather than receiving the
		// context as a parameter.
		mcontext = context;
		Utility.WriteLog(TAG, "system is starting then run the service ");

		// Only the connectivity action starts the task; any other action is just logged. A null
		// action would throw here.
		if (intent.getAction().equals(ACTION))
		{
			new loadService().execute();
			Utility.WriteLog(TAG, "runing");
		}
	}

	private class loadService extends AsyncTask<Boolean, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(Boolean... arg0)
		{
			// start shopService, or restart it if it is already running
			Intent intent = null;
			String serviceName = "com.torveto.service.shopService";
			if (!iq_common.isServiceRunning(mcontext, serviceName))
			{
				intent = new Intent(mcontext, shopService.class);
				mcontext.startService(intent);
				
			}
			else
			{
				intent = new Intent(mcontext, shopService.class);
				mcontext.stopService(intent);
				try
				{
					// Separates the stop from the restart; if the sleep is interrupted the trace
					// is printed and the restart still happens.
					Thread.sleep(2000);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				mcontext.startService(intent);
				
			}
			
			// The result is not used, since the task has no onPostExecute.
			return null;
		}

	}
}
