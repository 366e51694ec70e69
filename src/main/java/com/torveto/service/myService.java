/*
 * Tracks the device position from the GPS provider, the network provider and a cell/Wi-Fi lookup,
 * then broadcasts each new fix to the UI and saves it through iq_common.saveLocation. onCreate
 * starts the cell lookup first and then registers two location listeners and a cell-change phone
 * listener. onStart schedules a keep-alive call every three minutes. GPS fixes go straight to
 * updateLocation, while network and cell fixes pass through updateLoacationTask, which tries
 * GPSUtil.adjustLoction first. All of this work runs on ThreadPoolFactory threads that share the
 * current coordinates, cellLocation and the location strings.
 */
package com.torveto.service;

import static com.torveto.util.Utility.WriteLog;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.torveto.R;
import com.torveto.entity.Common;
import com.torveto.location.AddressGetter;
import com.torveto.location.CellInfoManager;
import com.torveto.location.CellLocationManager;
import com.torveto.location.GPSInfo;
import com.torveto.location.GPSUtil;
import com.torveto.location.WifiInfoManager;
import com.torveto.util.Global;
import com.torveto.util.ThreadPoolFactory;
import com.torveto.util.iq_common;

import java.util.Timer;
import java.util.TimerTask;

public class myService extends Service
{
	private final static String TAG = "IQService";

	Timer tr = null;
	Timer keepAliveTimer = null;
	Timer tr2 = null;

	Context mcontext = null;

	/**
	 * Static and starting at 0.0, so they are shared by every instance; updateLocation compares
	 * new fixes against them to skip repeats.
	 */
	protected static double currentLat = 0.0;
	protected static double currentLong = 0.0;
	private String strLocationPrivider = LocationManager.GPS_PROVIDER;
	private String strLocationPrivider2 = LocationManager.NETWORK_PROVIDER;
	private Location mLocation;
	Global global = null;

	private LocationManager mLocationManager01;
	private LocationManager mLocationManager02;

	private String myLocationStr = "";
	private String myCellLocationStr = "";

	private TelephonyManager mTelephonyMgr;
	private Location cellLocation = null;
	/**
	 * Cleared by onDestroy; the keep-alive task checks it on each tick.
	 */
	private boolean threadState = true;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		mcontext = this;
		global = (Global) getApplication();
		// the cell manager first: the phone-state listener getLocation registers uses it
		startCellLocation();
		getLocation();
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// The keep-alive timer stops through this flag: its task cancels itself on the next tick
		// that sees false.
		threadState = false;
		try
		{
			// Each step is null-guarded, and any exception is logged, so super.onDestroy is still
			// reached.
			if (mLocationManager01 != null)
				mLocationManager01.removeUpdates(mLocationListener01);
			if (mTelephonyMgr != null)
				mTelephonyMgr.listen(mPhoneStateListener,
						PhoneStateListener.LISTEN_NONE);
			cellLocationManager.stop();
		} catch (Exception ex)
		{
			WriteLog(TAG, "service is destroy error" + ex.toString());
		}
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startid)
	{
		WriteLog(TAG, "Service Start");
		keepAliveTimer = new Timer();
		// The first run happens immediately (delay 0), then every 180000 ms, which is three
		// minutes.
		keepAliveTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				if (threadState)
				{
					KeepConnUpdatedThread();

				} else
				{
					cancel();
				}
			}
		}, 0, 180000);

		super.onStart(intent, startid);

	}

	/**
	 * 获取当前坐标
	 */
	private void getLocation()
	{
		mLocationManager01 = (LocationManager) getSystemService(Service.LOCATION_SERVICE);
		mLocationManager02 = (LocationManager) getSystemService(Service.LOCATION_SERVICE);
		mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// Seeds mLocation with the last known fix; nothing is broadcast for it here.
		mLocation = getLocationPrivider(mLocationManager01);

		try
		{

			// A 10 ms minimum interval and a 500 m minimum distance, so updates are in practice
			// gated by movement.
			mLocationManager01.requestLocationUpdates(strLocationPrivider, 10L,
					500, mLocationListener01);

			mLocationManager02.requestLocationUpdates(strLocationPrivider2, 10L,
					500, mLocationListener02);
			mTelephonyMgr.listen(mPhoneStateListener,
					PhoneStateListener.LISTEN_CELL_LOCATION);
		} catch (Exception e)
		{
			// If any registration above throws, listener01 is moved to the network provider;
			// registrations after the failing call are skipped.
			mLocationManager01.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 10L, 500,
					mLocationListener01);
		}

	}

	/**
	 * 获取最近一次已知的位置
	 */
	public Location getLocationPrivider(LocationManager lm)
	{
		Location retLocation = null;
		try
		{

			Criteria criteria = new Criteria();
			// The provider depends on whether GPS is on; getLastKnownLocation may give null, and
			// null is also returned when an exception is caught.
			if (iq_common.isOpenGPS(this))
			{
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				retLocation = lm
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			} else
			{
				criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				retLocation = lm
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(true);
			criteria.setPowerRequirement(Criteria.POWER_LOW);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return retLocation;
	}

	CellLocationManager cellLocationManager;
	void startCellLocation()
	{
		// Location位置管理
		CellInfoManager cellManager = new CellInfoManager(this);
		WifiInfoManager wifiManager = new WifiInfoManager(this);
		// The anonymous override routes each lookup result (latitude, longitude, address) into
		// updateLoacationTask.
		cellLocationManager = new CellLocationManager(this, cellManager,
				wifiManager)
		{
			@Override
			public void onLocationChanged()
			{
				WriteLog(TAG, "location cell " + latitude() + "-"
						+ longitude() + "-" + address());
				updateLoacationTask(latitude(), longitude(), address());
			}
		};
		cellLocationManager.start();
	}

	private void updateLoacationTask(final double _lat, final double _lng,
			final String _address)
	{
		ThreadPoolFactory.getInstance().execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					double lat = _lat;
					double lng = _lng;
					String address = _address;

					// When the adjustment succeeds, the adjusted point is wrapped as a Location,
					// kept in cellLocation and sent through updateLocation, which does the
					// duplicate check and address lookup. Otherwise the raw values and the
					// supplied address are broadcast and saved directly.
					GPSInfo gpsinfo = GPSUtil.adjustLoction(lat, lng);
					if (gpsinfo != null && gpsinfo._lat != null)
					{
						WriteLog(TAG, "gpsinfo is not null ");
						cellLocation = new Location(strLocationPrivider);
						cellLocation.setLatitude(gpsinfo._lat);
						cellLocation.setLongitude(gpsinfo._lng);
						updateLocation(cellLocation);
					} else
					{
						WriteLog(TAG, "gpsinfo is null " + lat + ","
								+ lng + "address:" + address);
						new GPSInfo(lat, lng);
						currentLat = lat;
						currentLong = lng;
						myCellLocationStr = address;
						sendBroad(myCellLocationStr, currentLat,
								currentLong);
						myLocationStr = myCellLocationStr;
						iq_common.saveLocation(currentLat, currentLong,
								myLocationStr, myService.this);
					}

				} catch (Exception ex)
				{
					if (ex != null)
						WriteLog(TAG, ex.getMessage());
				}
			}
		});
	}

	void updateLocation(final Location tmplocation)
	{
		ThreadPoolFactory.getInstance().execute(new Runnable()
		{
			@Override
			public void run()
			{
				Location lc = tmplocation;
				// With no Location passed in, the last cellLocation is used; if that is also null,
				// the failure string is broadcast with 0.0, 0.0.
				if (lc == null)
				{
					lc = cellLocation;
					if (lc == null)
					{
						String strlocation = getResources().getString(
								R.string.location_faild);
						sendBroad(strlocation, 0.0, 0.0);
					} else
					{
						String strlocation = myCellLocationStr;
						sendBroad(strlocation, lc.getLatitude(),
								lc.getLongitude());
						iq_common.saveLocation(lc.getLatitude(),
								lc.getLongitude(), strlocation,
								myService.this);
					}
				} else
				{
					String strlocation;
					double newcurrentLat = lc.getLatitude();
					double newcurrentLong = lc.getLongitude();

					// Exact double equality: an identical fix produces no broadcast and no save.
					if (currentLat == newcurrentLat
							&& currentLong == newcurrentLong)
					{
					} else
					{
						currentLat = newcurrentLat;
						currentLong = newcurrentLong;

						// at most the first six characters of each coordinate
						String latText = String.valueOf(newcurrentLat);
						String longText = String.valueOf(newcurrentLong);
						String shortLat = latText.substring(0,
								Math.min(6, latText.length()));
						String shortLong = longText.substring(
								0, Math.min(6, longText.length()));

						// Trimmed text broadcast first: for example, latitude 31.2304 and
						// longitude 121.4737 become "31.230-121.47".
						strlocation = shortLat + "-" + shortLong;
						sendBroad(strlocation, currentLat, currentLong);

						// The waiting text only sets myLocationStr and is not broadcast; a
						// non-empty address replaces it and triggers a second broadcast.
						strlocation = getString(R.string.location_waiting);
						myLocationStr = strlocation;
						String addressStr = AddressGetter.getAddress(
								currentLat, currentLong);
						if (addressStr != null && addressStr.length() > 0)
						{
							sendBroad(addressStr, currentLat, currentLong);
							myLocationStr = addressStr;
						}

						// Saves the raw lookup result, which may be null or empty, rather than
						// myLocationStr.
						iq_common.saveLocation(currentLat, currentLong,
								addressStr, myService.this);
					}

				}
			}

		});

	}

	/**
	 * 向界面发送当前坐标
	 * 
	 * @param strlocation
	 * @param lat
	 * @param lng
	 */
	private void sendBroad(String strlocation, double lat, double lng)
	{
		// Receivers match on iq_common.BroastServiceName and read the extras "data", "lat" and
		// "long".
		Intent intent = new Intent();
		intent.setAction(iq_common.BroastServiceName);
		intent.putExtra("data", strlocation);
		intent.putExtra("lat", lat);
		intent.putExtra("long", lng);
		sendBroadcast(intent);
	}

	/**
	 * 定位变化监听器
	 */
	public final LocationListener mLocationListener01 = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location location)
		{
			WriteLog(TAG, "by gps android system check location change");
			mLocation = location;
			updateLocation(location);
		}

		@Override
		public void onProviderDisabled(String provider)
		{
			WriteLog(TAG, "current provider is " + provider);
		}

		@Override
		public void onProviderEnabled(String provider)
		{
			WriteLog(TAG, "current provider is " + provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			WriteLog(TAG, "current provider is " + provider);
		}
	};

	/**
	 * 定位变化监听器
	 */
	public final LocationListener mLocationListener02 = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location location)
		{
			WriteLog(TAG, "by android system check location change");
			mLocation = location;
			// Network fixes pass an empty address, so if adjustment fails the broadcast text is
			// empty.
			updateLoacationTask(location.getLatitude(), location.getLongitude(), "");
		}

		@Override
		public void onProviderDisabled(String provider)
		{
			WriteLog(TAG, "current provider is " + provider);
		}

		@Override
		public void onProviderEnabled(String provider)
		{
			WriteLog(TAG, "current provider is " + provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			WriteLog(TAG, "current provider is " + provider);
		}
	};

	public final PhoneStateListener mPhoneStateListener = new PhoneStateListener()
	{
		@Override
		public void onDataConnectionStateChanged(int state)
		{
			switch (state)
			{

			}
		}

		// Each cell change triggers a fresh lookup, whose result comes back through the
		// onLocationChanged override set up in startCellLocation.
		@Override
		public void onCellLocationChanged(CellLocation location)
		{
			WriteLog(TAG, "current cell location changed");
			// cellLocationManager must already have been created by startCellLocation before a cell
			// change arrives.
			cellLocationManager.requestUpdate();

		}
	};

	private void KeepConnUpdatedThread()
	{
		ThreadPoolFactory.getInstance().execute(new Runnable()
		{
			@Override
			public void run()
			{
				// An empty phone id skips the call; a failed KeepConn is only logged, and the next
				// try comes on the following three-minute tick.
				String phoneid = global.getPhoneId();
				WriteLog(TAG, "keep connect phoneid =" + phoneid);
				if (phoneid.length() > 0)
				{
					try
					{
						Common.KeepConn(phoneid);
					} catch (Exception e)
					{
						WriteLog(TAG, "keep connection error");
					}
				}

			}
		});
	}
}
