/*
 * Obtains one location fix for a weather request. locateMyPosition picks the best enabled provider
 * under coarse, low-power criteria, registers this object for updates and posts a 30-second
 * timeout to a main-thread Handler. The first fix from GPS, or with accuracy under 10000 m, ends
 * the attempt with onLocated. The timeout reports either a stored fix or a cancel, and a disabled
 * provider reports disabled and then canceled. stopLocating is the shared teardown that each
 * ending path runs.
 */
package com.sylerex.bgtweather.service;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.List;

class GPSLocator implements LocationListener, Handler.Callback {
	static final String TAG = "bgtWeather.GPSLocator"; 
	
	public interface LocatingListener {
		void onLocated(Location location);
		void onLocatingCanceled(boolean showToast);
		void onLocatingIsDisabled(String provider);
		void onLocationProviderNotFound();
	}
	
	/**
	 * Set while an attempt runs; volatile so that a read on another thread sees the latest value.
	 */
	private volatile boolean isLocating = false;

	public boolean isLocating() {
		return isLocating;
	}

	/** 创建定位器, 定位结果在主线程回调给listener */
	public GPSLocator(LocationManager manager, LocatingListener listener) {
		mLocationManager = manager;
		mListener = listener;
		// Bound to the main looper, so the timeout is handled in handleMessage on the main thread.
		mHandler = new Handler(Looper.getMainLooper(), this);
	}

	/** 定位自己的位置 */
	public void locateMyPosition(boolean whetherShowToast) {
		final String provider = getLocationProvider();
		if (provider == null) {
			mListener.onLocationProviderNotFound();
		} else {
			try {
				final int MIN_TIME = 2000;
				final float MIN_DISTANCE = 20;

				long delayTime = 30 * 1000;
				// 持续30s尝试连接

				isLocating = true;
				// Cleared so that the timeout cannot report a fix left over from an earlier
				// attempt. removeUpdates then drops any earlier registration before the new one is
				// made.
				mLocation = null;
				mLocationManager.removeUpdates(this);
				mLocationManager.requestLocationUpdates(provider,
						MIN_TIME, MIN_DISTANCE, this);
				// arg1 carries whetherShowToast (1 = true); the timeout passes the inverse, as the
				// catch block does with !whetherShowToast. An earlier attempt's timeout goes first.
				mHandler.removeMessages(MESSAGE_LOCATING_TIME_OUT);
				mHandler.sendMessageDelayed(
						mHandler.obtainMessage(MESSAGE_LOCATING_TIME_OUT,
								whetherShowToast ? 1 : 0, 0), delayTime);

			} catch (Exception e) {
				e.printStackTrace();
				stopLocating();
				mListener.onLocatingCanceled(!whetherShowToast);
			}
		}
	}

	/**
	 * getBestProvider with enabledOnly true yields null when no enabled provider fits. An
	 * exception also ends in null, which locateMyPosition reports as provider not found.
	 */
	private String getLocationProvider() {
		String provider = null;
		try {
			Criteria myCriteria = new Criteria();
			myCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
			myCriteria.setAltitudeRequired(false);
			myCriteria.setBearingRequired(false);
			myCriteria.setCostAllowed(true);
			myCriteria.setPowerRequirement(Criteria.POWER_LOW);

			provider = mLocationManager.getBestProvider(myCriteria,
					true);
			// 设定查询条件与是否可用,return获取最好的服务对象

		} catch (Exception e) {
			e.printStackTrace();
		}

		return provider;
	}

	private List<String> getLocationProviders() {
		return mLocationManager.getProviders(true);
	}

	/** 停止定位 */
	public void stopLocating() {
		try {
			mHandler.removeMessages(MESSAGE_LOCATING_TIME_OUT);
			isLocating = false;
			mLocationManager.removeUpdates(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 取消定位 */
	public void cancelLocating() {
		mHandler.removeMessages(MESSAGE_LOCATING_TIME_OUT);
		stopLocating();
		mListener.onLocatingCanceled(false);
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.e(TAG, location.getProvider() + " : location changed to : "
				+ location.toString() + ", accuracy : "
				+ location.getAccuracy());

		// A GPS fix is accepted at any accuracy. A network fix with accuracy 1500 m is accepted,
		// while one at 12000 m is ignored and the attempt keeps waiting for a better fix or the
		// timeout.
		if (LocationManager.GPS_PROVIDER.equals(location
				.getProvider()) || location.getAccuracy() < 10000f) {
			Log.e(TAG, "located successfully");
			mLocation = location;

			stopLocating();
			mListener.onLocated(mLocation);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		stopLocating();
		mListener.onLocatingIsDisabled(provider);
		mListener.onLocatingCanceled(true);
	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d(TAG, provider + " status changed : " + status);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// With whetherShowToast true, arg1 is 1 and the listener gets onLocatingCanceled(false).
		// Returning true marks every message as handled.
		if (msg.what == MESSAGE_LOCATING_TIME_OUT) {
			stopLocating();
			if (mLocation == null) {
				Log.e("debug", "locating time out!");
				mListener.onLocatingCanceled(msg.arg1 != 1);
			} else {
				mListener.onLocated(mLocation);
			}
		}

		return true;
	}
	
	private static final int MESSAGE_LOCATING_TIME_OUT = 0;
	
	private LocationManager mLocationManager;
	private LocatingListener mListener;
	private Handler mHandler = null;
	private Location mLocation;
}
