package com.sylerex.bgtweather.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;

public class WeatherManager {
	public static final String TAG = "WeatherManager";
	public static final String ACCU_URL_PREFIX = "http://brog.accu-weather.com/widget/brog/weather-data.asp?";
	public static final String ACCU_URL_LOCATION_CAST = "location=";
	public static final String ACCU_URL_METRIC = "&metric=1";
	
	/**
	 *  Fetching weather was canceled by the client.
	 */
	public static final int CANCEL_BY_CLIENT = -1;
    /**
     *  Fetching weather was canceled because the request timed out.
     */
	public static final int CANCEL_EXCEPTION_TIMEOUT = 1;
	/**
	 *  Fetching weather was canceled because of an unrecoverable socket error.
	 */
	public static final int CANCEL_EXCEPTION_SOCKET = 2;
	/**
	 *  Fetching weather was canceled because of an I/O error.
	 */
	public static final int CANCEL_EXCEPTION_IO = 3;
	/**
	 *  Fetching weather was canceled because locating is disabled.
	 */
	public static final int CANCEL_LOCATING_DISABLED = 4;
	/**
	 *  Fetching weather was canceled because locating timed out.
	 */
	public static final int CANCEL_LOCATING_TIMEOUT = 5;
	/**
	 *  Fetching weather was canceled because the requested URL could not be fetched.
	 */
	public static final int CANCEL_EXCEPTION_NOT_EXIST = 6;

	private IServiceInterface mService;
	private ClientCallbackBinder mCallbackBinder;
	private Context mContext;
	/**
	 * The manager holds the listener only weakly, so each use checks get() for null.
	 */
	private WeakReference<WeatherServiceListener> mListener = null;
	/**
	 * At most one entry per URL. All GPS URLs share the single key "GPS". This list is handed to
	 * the callback binder at construction.
	 */
	private ArrayList<String> mWeatherRequestQueue = new ArrayList<String>();
	private boolean isConnected = false;

	public interface WeatherServiceListener {
		public void onConnected();
		public void onWeatherFetched(String cityURL);
		public void onDisconnected();
		public void onFetchCanceled(String cityURL, int cancelCode);
		public void onSearchResult(int result, String [] location, String [] locationCode);
		public void onLocatingDisabled();
	}

	public WeatherManager(Context context, WeatherServiceListener listener) {
		mContext = context;
		mListener = new WeakReference<WeatherServiceListener>(listener);
		mCallbackBinder = new ClientCallbackBinder(listener, mWeatherRequestQueue);
	}

	/**
	 * You may query the status of connectivity to background service.
	 * Please call {@link WeatherManager#requestService()} by yourself when 
	 * the connectivity status hasn't been ready. 
	 * @return the status of connection. 
	 */
	public boolean isConnected() {
		return isConnected;
	}
	
	/**
	 * Binds to the background service if not connected yet.
	 * Call {@link WeatherManager#closeService()} to close the connection.
	 */
	public void requestService() {
		if (!isConnected) {
			Intent intent = new Intent("com.sylerex.bgtweather.service.WeatherService").setPackage("com.sylerex.bgtweather");
			intent.putExtra("SERVICE", "LOAD");
			try {
				// If binding throws, isConnected stays false. Callers can check isConnected() and
				// retry.
				mContext.bindService(intent, mAccuWeatherServiceConnection, Context.BIND_AUTO_CREATE);
			} catch (SecurityException se) {
				se.printStackTrace();
			}
		}
	}

	/**
	 * Manually close connectivity of this manager to the service.
	 */
	public void closeService() {
		if (isConnected) {
			try {
				// Unregister first, while mService can still be called. After unbinding it is
				// cleared.
				mService.unregiesterCallback(mCallbackBinder);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			mContext.unbindService(mAccuWeatherServiceConnection);
			isConnected = false;
			mService = null;
	
			WeatherServiceListener listener = mListener.get();
			if (listener != null) {
				// State is reset before this callback, so isConnected() reports false inside
				// onDisconnected.
				listener.onDisconnected();
			}
		}
	}

	/**
	 * Closes the connection to the service and releases all resources.
	 */
	public void destroy() {
		// This order matters: closeService needs the context and the connection, and both are
		// cleared below.
		if (isConnected) {
			this.closeService();
		}
		mAccuWeatherServiceConnection = null;
		mCallbackBinder.destroy();
		mCallbackBinder = null;
		mContext = null;
		mListener = null;
	}

	/**
	 * Set forecast update time interval with your request to service. 
	 * @param time positive repeat time; zero or negative cancels the updates.
	 */
	public void setUpdateInterval(long time) {
		// Update scheduling is sent as a startService intent rather than through the binder, so it
		// does not need an open connection.
		Intent intent = new Intent("com.sylerex.bgtweather.service.WeatherService").setPackage("com.sylerex.bgtweather");
		if (time > 0) {
			intent.putExtra("repeatTime", time);
			intent.putExtra("update_type", "SET");
		} else {
			intent.putExtra("update_type", "CANCEL");
		}
		mContext.startService(intent);
	}

	/**
	 * Update all your weather forecasts in the background service immediately.
	 */
	public void updateNow() {
		Intent intent = new Intent("com.sylerex.bgtweather.service.WeatherService").setPackage("com.sylerex.bgtweather");
		intent.putExtra("update_type", "APPSTART");
		mContext.startService(intent);
	}
	
	/**
	 * Cancel the specific forecast that defines the given url string. 
	 * Be noted that you should implement {@link WeatherServiceListener#onFetchCanceled(String, int)}
	 * to receive callback broadcasts from background service.
	 * @param url The URL string of the forecast to cancel.
	 */
	public void cancelLoading(String url) {
		// The URL leaves the local queue before the remote call, so it is gone even if cancel
		// throws or the service is not connected.
		mWeatherRequestQueue.remove(url);
		try {
			if (mService != null) {
				mService.cancel(url);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Cancel fetching the forecast of the given weather's URL.
	 */
	public void cancelLoading(Weather weather) {
		String url = weather.getWeatherValue("url");
		cancelLoading(url);
	}
	
	/**
	 * Cancel all the forecasts defined by the queue. 
	 * Implement {@link WeatherServiceListener#onFetchCanceled(String, int)}
	 * to be told about each canceled forecast.
	 */
	public void cancelLoadingAll() {
		// The size is read once. A RemoteException stops the loop, so the remaining URLs are not
		// cancelled.
		try {
			int size = mWeatherRequestQueue.size();
			for (int i = 0; i < size; i++) {
				mService.cancel(mWeatherRequestQueue.get(i));
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Generate the URL string using a given city location name provided by AccuWeather. 
	 * @param location the city name retrieved by AccuWeather server. 
	 * @return an URL of location with metric units.
	 */
	public static String getAccuWeatherURL(String location, boolean isCelsius) {
		String url = null;
		try {
			// URLEncoder turns spaces into '+', so "New York" gives
			// "...location=New+York&metric=1". The fallback gives "New%20York" instead.
			url = ACCU_URL_PREFIX + ACCU_URL_LOCATION_CAST + URLEncoder.encode(location, "UTF-8") + ACCU_URL_METRIC;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			url = ACCU_URL_PREFIX + ACCU_URL_LOCATION_CAST + location.replace(" ", "%20") + ACCU_URL_METRIC;
		}
		return url;
	}

	/**
	 * Verify if the URL is generated for GPS positioning forecast 
	 * Input: "GPS", "http://brog.accu-weather.com/widget/brog/weather-data.asp?avg&slon*&metric=1" 
	 * Return : true
	 * @return true when the URL contains "&slon=" or is exactly equal to "GPS"
	 */
	public static boolean isGPSUrl(String url) {
		return url.contains("&slon=") || url.equals("GPS");
	}
	
	/**
	 * Request for an async call to begin fetching weather forecasting from specific server
	 * The data binding comming from asynchronous fetching api is retrieved later after your fetching 
	 * is totally finished.
	 */
	public void fetchWeather(Weather weather) {
		// Every "&slon=" URL collapses to "GPS", so only one GPS fetch can be pending at a time.
		String url = weather.getWeatherValue("url");
		if (url.contains("&slon=")) {
			url = "GPS";
		}
		// A URL already in the queue is skipped, so repeated calls do not start a second load. The
		// URL is queued before load is called, and leaves the queue again if load fails.
		if (!mWeatherRequestQueue.contains(url)) {
			mWeatherRequestQueue.add(url);
			try {
				mService.load(url);
			} catch (RemoteException e) {
				mWeatherRequestQueue.remove(url);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Asks the service to search for locations matching the keyword.
	 * @param keyword word you've input to search in ClientWeather list
	 */
	public void searchLocation(String keyword) {
		// When not connected the search is dropped, and no listener callback follows.
		if (isConnected) {
			try {
				mService.searchLocation(keyword);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private ServiceConnection mAccuWeatherServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// onConnected is called only if registerCallback succeeded, because it sits inside the
			// same try.
			isConnected = true;
			mService = IServiceInterface.Stub.asInterface(service);
			try {
				mService.registerCallback(mCallbackBinder);
				WeatherServiceListener listener = mListener.get();
				if (listener != null) {
					listener.onConnected();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			try {
				// The service is already gone here, so this call may throw. The exception is
				// caught so the unbind and the state reset still run.
				mService.unregiesterCallback(mCallbackBinder);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			mContext.unbindService(mAccuWeatherServiceConnection);
			isConnected = false;
			mService = null;

			WeatherServiceListener listener = mListener.get();
			if (listener != null) {
				listener.onDisconnected();
			}
		}
	};

	public boolean checkConnectivity() {
		ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// Returns false when there is no active network.
		return info != null && info.isConnected();
	}
}
