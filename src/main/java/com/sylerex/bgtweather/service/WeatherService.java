/*
 * Runs as a background Android service that fetches weather feeds over HTTP, parses them with SAX,
 * saves them to the weather store and keeps the home-screen widgets current. Requests arrive from
 * onStart intents (boot, repeating alarm, app start, widget registration) and from bound clients
 * through the binder. Each request becomes a WeatherFetchTask kept in mFetchMonitors under an id,
 * and is posted to mHandler with a staggered delay. Coordinate requests first go through
 * GPSLocator, whose callbacks build a URL. Results reach clients through mCallbackList, and
 * widgets redraw through the static WidgetReceiver.
 */
package com.sylerex.bgtweather.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;
import android.widget.RemoteViews;

import com.sylerex.bgtweather.MainActivity;
import com.sylerex.bgtweather.accuweather.WeatherViewAdapter;
import com.sylerex.bgtweather.service.database.WeatherProvider;
import com.sylerex.bgtweather.service.database.WeatherStore;
import com.sylerex.bgtweather.service.database.WidgetStore;
import com.sylerex.bgtweather.util.GoogleGeoCoder;
import com.sylerex.bgtweather.util.TimeUtil;
import com.sylerex.bgtweather.widget.WidgetProviderFourByFour;
import com.sylerex.bgtweather.widget.WidgetProviderFourByTwo;
import com.sylerex.bgtweather.widget.WidgetProviderFourByTwo_GBC;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Bound clients register IClientInterface callbacks and receive loadComplete, canceled and
 * onSearchLocationResult. Unbound starts drive alarms and widget refreshes. GPSLocator reports
 * back through the LocatingListener methods near the end of the class.
 */
public class WeatherService extends Service implements GPSLocator.LocatingListener{
	private static final String TAG = "bgt.WeatherService";
	
	public static final String ACTION_SERVICE = "com.sylerex.bgtweather.service.WeatherService";
	public static final String ACTION_TIME_SERVICE = "com.sylerex.weather.ACTION_TIME_SERVICE";
	static final String ANDROID_INTENT_ACTION_LOCALE_CHANGED = "android.intent.action.LOCALE_CHANGED";
	public static final String PREFS_NAME = "SylerexServicePrefsFile";
	
	public static final String ACCU_URL_PREFIX = "http://brog.accu-weather.com/widget/brog/weather-data.asp?";
	public static final String ACCU_URL_LOCATION_CAST = "location=";
	public static final String ACCU_URL_METRIC = "&metric=1"; // always query
																// metric

	// fetch cancel types
	public static final int CANCEL_BY_CLIENT = -1;
	/**
	 * Failure codes passed to clients in canceled(url, type). 1 to 3 also steer the retry choice
	 * in onPostExecute, and CANCEL_BY_CLIENT comes from onCancelled.
	 */
	public static final int CANCEL_EXCEPTION_TIMEOUT = 1;
	public static final int CANCEL_EXCEPTION_SOCKET = 2;
	public static final int CANCEL_EXCEPTION_IO = 3;

	// cancel types broadcast when locating fails
	public static final int CANCEL_LOCATING_DISABLED = 4;
	public static final int CANCEL_LOCATING_TIMEOUT = 5;
	public static final int CANCEL_EXCEPTION_NOT_EXIST = 6; // no data for the requested location

	/**
	 * Age limit in minutes used by an APPSTART update: entries newer than this are not refetched
	 * unless a service UPDATE came just before.
	 */
	public static final int OVER_UPDATING_TIME = 15; // min.
	public static final byte MESSAGE_DEBUG = 0x7F;
	
	/**
	 * Shared by the static widget update helpers. It is only set in initWidget, so initWidget has
	 * to run before any updateWidget call.
	 */
	static AppWidgetManager sWidgetManager = null;
	/**
	 * The single registered widget receiver. initWidget and unregisterWidgetUpdate unregister it
	 * before replacing or clearing it, so at most one stays registered.
	 */
	static WidgetReceiver sReceiver = null;
	
	/**
	 * Guarded by its own monitor in the binder and broadcast methods, because a RemoteCallbackList
	 * allows only one broadcast at a time and register/unregister must not interleave with one.
	 */
	private RemoteCallbackList<IClientInterface> mCallbackList = new RemoteCallbackList<IClientInterface>();

	// tasks need to execute
	Hashtable<String, WeatherFetchTask> mFetchMonitors = null;
	// tasks need to wait for network
	Hashtable<String, WeatherFetchTask> mWaitConnectQueue = null;

	/**
	 * Created once in onCreate. Read by updateWeatherDB and startLocating on the main thread,
	 * while fetch tasks open their own WeatherStore.
	 */
	private WeatherStore mProvider = null;
	private LocationManager mLocationManager;
	private GPSLocator mLocator;
	/**
	 * Set by a service UPDATE so that the next APPSTART refetches everything once instead of
	 * applying the age limit.
	 */
	private boolean mIsServiceUpdate = false;
	static boolean mIsTimeOrLocalChanged = false;
	/**
	 * Written just before a coordinate URL is fetched and read later on the fetch thread to fill
	 * lat/lon and to geocode the GPS entry.
	 */
	private Location mCurrentLocation;
	ConnectivityReceiver mConnectReceiver;
	/**
	 * Monitor shared by fetch threads that wait for the network and ConnectivityReceiver, which
	 * calls notifyAll on it when a connection comes up.
	 */
	Object mLock = new Object();
	/**
	 * Packed address from lookupHost, written on a pool thread. It stays -1 until a lookup has
	 * succeeded.
	 */
	private int mHostAddress = -1;

	/**
	 * Resolves a host name and packs its first four address bytes into an int with byte 0 lowest.
	 * Returns -1 when the name cannot be resolved.
	 */
	public static int lookupHost(String hostname) {
		InetAddress inetAddress;
		try {
			inetAddress = InetAddress.getByName(hostname);
		} catch (UnknownHostException e) {
			return -1;
		}
		byte[] addrBytes;
		int addr;
		addrBytes = inetAddress.getAddress();
		addr = ((addrBytes[3] & 0xff) << 24) | ((addrBytes[2] & 0xff) << 16) | ((addrBytes[1] & 0xff) << 8) | (addrBytes[0] & 0xff);
		return addr;
	}
	
	/**
	 * Returns true only when there is an active, connected network and either the route request
	 * succeeds or the network reports connected-or-connecting. It also starts a new host lookup on
	 * each call.
	 */
	private boolean checkConnectivity() {
		boolean result = false;
		ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conn.getActiveNetworkInfo();
		boolean hasInfo = (info != null);
		Log.d(TAG, "has active info : " + hasInfo);

		// the lookup blocks, so it runs on the pool and the route request takes the last address
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			public void run() {
				mHostAddress = lookupHost("brog.accu-weather.com");
			}
		});
		if (info != null && info.isConnected()) {
			Log.d(TAG, "info type : " + info.getTypeName() + ", available : " + info.isAvailable());
			// mHostAddress may still hold the value from an earlier lookup, or -1, because the
			// lookup started above runs in parallel.
			boolean requested = conn.requestRouteToHost(info.getType(), mHostAddress);
			// A refused route request does not by itself mean offline: a connected-or-connecting
			// network still counts as online.
			if (requested || info.isConnectedOrConnecting()) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Sets up the task tables and store only if they are missing, then redraws every existing
	 * widget of the three layouts with both time and weather sections.
	 */
	@Override
	public void onCreate() {
		Log.e(TAG, "onCreate");
		if (mFetchMonitors == null) {
			mFetchMonitors = new Hashtable<String, WeatherFetchTask>();
		}
		if (mWaitConnectQueue == null) {
			mWaitConnectQueue = new Hashtable<String, WeatherFetchTask>();
		}
		if (mProvider == null) {
			mProvider = new WeatherStore(this.getApplicationContext());
		}
		
		// Widget ids are grouped by layout type. Each non-empty group calls initWidget, which
		// replaces the receiver, so the service ends with one receiver whichever groups exist.
		WidgetStore widgets = new WidgetStore(this);

		// 4x2 widget
		ArrayList<Integer> list_4x2 = widgets.getWidgetIdOfType(WidgetConstant.TYPE_4X2);

		RemoteViews widget = null;

		int degreeUnit;
		if (list_4x2 != null && list_4x2.size() > 0) {
			Log.e(TAG, "4x2 widget exist");
			// Must precede the update calls, since it sets sWidgetManager that they use.
			initWidget(this);
			degreeUnit = WidgetProviderFourByTwo.getDegreeUnit(this);
			// refresh
			for (Integer id : list_4x2) {
				widget = WidgetProviderFourByTwo.getWidgetView(this);
				WidgetProviderFourByTwo.updateFourByTwoWidget(this, sWidgetManager, widget, id, degreeUnit, true, true, false);
			}
		}

		// 4x2 gbc widget
		ArrayList<Integer> list_4x2_gbc = widgets.getWidgetIdOfType(WidgetConstant.TYPE_4X2_GBC);
		if (list_4x2_gbc != null && list_4x2_gbc.size() > 0) {
			Log.e(TAG, "4x2 gbc widget exist");
			initWidget(this);
			degreeUnit = WidgetProviderFourByTwo_GBC.getDegreeUnit(this);
			// refresh
			for (Integer id : list_4x2_gbc) {
				widget = WidgetProviderFourByTwo_GBC.getWidgetView(this);
				WidgetProviderFourByTwo_GBC.updateFourByTwoWidget(this, sWidgetManager, widget, id, degreeUnit, true, true, false);
			}
		}
		
		ArrayList<Integer> list_4x4 = widgets.getWidgetIdOfType(WidgetConstant.TYPE_4X4);
		int windUnit;
		// 4x4 widget
		if (list_4x4 != null && list_4x4.size() > 0) {
			// The 4x4 layout also needs the wind speed unit, read once before the loop.
			Log.e(TAG, "4x4 widget exist");
			initWidget(this);
			degreeUnit = WidgetProviderFourByFour.getDegreeUnit(this);
			windUnit = WidgetProviderFourByFour.getWindspeedUnit(this);
			// refresh
			for (Integer id : list_4x4) {
				widget = WidgetProviderFourByFour.getWidgetView(this);
				WidgetProviderFourByFour.updateFourByFourWidget(this, sWidgetManager, widget, id, degreeUnit, windUnit, true, true, false);
			}
		}
		
	}


	/**
	 * Clients bind to receive the stub that is defined further down.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	/**
	 * Dispatches on the start intent. A null intent means the system restarted the service and is
	 * treated as a boot that uses the saved repeat interval.
	 */
	@Override
	public void onStart(Intent intent, int startid) {
		String action, type;
		long interval;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// -1 here means no repeating alarm has been set.
		long repeatTime = settings.getLong("repeatTime", -1);
		
		// Each start replaces the connectivity receiver. Unregistering one that was never
		// registered throws IllegalArgumentException, which is ignored.
		if (mConnectReceiver != null) {
			try {
				unregisterReceiver(mConnectReceiver);
			} catch (IllegalArgumentException e) {
			}
			mConnectReceiver = null;
		}
		
		mConnectReceiver = new ConnectivityReceiver();
		IntentFilter inFilter = new IntentFilter();
		inFilter.addAction(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED);
		inFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mConnectReceiver, inFilter);
		
		// A boot without an intent reuses the stored repeatTime both as the interval and as the
		// saved value.
		if (null == intent) {
			handleUpdate(settings, "BOOT", repeatTime, repeatTime);
		} else {
			action = intent.getAction();
			// update_type selects the branch in handleUpdate (BOOT, SET, CANCEL, UPDATE or
			// APPSTART). An intent without it does nothing here.
			if (action.equals(ACTION_SERVICE)) {
				type = intent.getStringExtra("update_type");
				interval = intent.getLongExtra("repeatTime", -1);
				if (type != null) {
					handleUpdate(settings, type, interval, repeatTime);
				}
			} else if (action.equals("android.intent.action.BOOT_COMPLETED")) {
				interval = intent.getLongExtra("repeatTime", -1);
				handleUpdate(settings, "BOOT", interval, repeatTime);
			} else if (action.equals(ACTION_TIME_SERVICE)) {
				// register=true restarts the static widget receiver and redraws the one widget
				// named by widgetId and WidgetType. register=false only stops the widget receiver.
				boolean register = intent.getBooleanExtra("register", false);
				if (register) {
					// register;
					unregisterWidgetUpdate(this);
					initWidget(this);
					// refresh widget
					int id = intent.getIntExtra("widgetId", -1);
					int widget_type = intent.getIntExtra("WidgetType", 0);
					// -1 is the default when the extra is missing, so no widget is redrawn in that
					// case.
					if (id != -1) {
						if (widget_type == WidgetConstant.TYPE_4X2) {
							updateWidget4x2(this, id);
						} else if (widget_type == WidgetConstant.TYPE_4X4) {
							updateWidget4x4(this, id);
						} else if (widget_type == WidgetConstant.TYPE_4X2_GBC) {
							updateWidget4x2_gbc(this, id);
						}
					}
				} else {
					// unregister
					unregisterWidgetUpdate(this);
				}
			}
		}
	}

	/**
	 * Clears the static widget receiver. The exception raised when it is already unregistered is
	 * swallowed so the field still resets.
	 */
	private static void unregisterWidgetUpdate(Context context) {
		if (sReceiver != null) {
			try {
				context.unregisterReceiver(sReceiver);
			} catch (IllegalArgumentException e) {
			}
			sReceiver = null;
		}
	}

	/**
	 * Applies one update type to the repeating alarm and the stored preferences. The type checks
	 * are separate ifs, so a BOOT that was turned into SET also reschedules the alarm in the same
	 * call.
	 */
	private void handleUpdate(SharedPreferences settings, String type, long interval, long repeatTime) {
		Intent i;
		PendingIntent p;
		AlarmManager am;
		SharedPreferences.Editor editor;
		long triggerAtTime;
		int minutes;

		// BOOT refreshes the cached time zones and forces a full refetch, minutes=0. With a saved
		// interval it then falls through as SET to rebuild the alarm, which does not survive a
		// reboot.
		if (type.equals("BOOT")) {
			TimeUtil.updateReallyDefaultTimeZone();
			TimeUtil.updateDefaultTimeZone();

			if (repeatTime != -1) {
				type = "SET";
				interval = repeatTime;
			}

			// RemoteException is declared only because updateWeatherDB may broadcast. It is logged
			// here so that the alarm setup below still runs.
			try {
				updateWeatherDB(0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		} 
		
		// The alarm starts this service with update_type UPDATE, which comes back through onStart
		// into this method.
		i = new Intent(ACTION_SERVICE).setPackage(getPackageName());
		i.putExtra("update_type", "UPDATE");

		// FLAG_UPDATE_CURRENT plus the same request code 0 and intent make every call build an
		// equal PendingIntent, so am.cancel(p) matches the alarm set earlier.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		p = PendingIntent.getService(this, 0, i, flags);
		am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// cancel the repeating update
		if (type.equals("CANCEL")) {
			// -1 in repeatTime marks that no alarm is active, which the BOOT path relies on.
			am.cancel(p);

			editor = settings.edit();
			editor.putLong("repeatTime", -1);
			editor.commit();
		}
		// set up repeating (or just update a change in time)
		if (type.equals("SET")) {
			// Cancels first so that a changed interval replaces the old alarm instead of adding a
			// second one.
			am.cancel(p);

			// First trigger is one interval from now. With a 30-minute interval, set at 12:00, the
			// alarm fires at 12:30, 13:00 and so on.
			triggerAtTime = System.currentTimeMillis() + interval;
			am.setRepeating(AlarmManager.RTC_WAKEUP, triggerAtTime, interval, p);

			editor = settings.edit();
			editor.putLong("repeatTime", interval);
			editor.putLong("nextUpdate", triggerAtTime);
			editor.commit();
		}
		// do the immediate update, and/or set up the time of the next one
		if (type.equals("UPDATE") || type.equals("APPSTART")) {
			// nextUpdate is estimated from the saved interval, not from the alarm itself.
			triggerAtTime = System.currentTimeMillis() + repeatTime;

			editor = settings.edit();
			editor.putLong("nextUpdate", triggerAtTime);
			editor.commit();

			// APPSTART starts from the 15-minute limit. UPDATE always refetches and sets
			// mIsServiceUpdate. An APPSTART right after such an UPDATE refetches once and clears
			// the flag.
			minutes = OVER_UPDATING_TIME;
			if (type.equals("UPDATE")) { // update even as updating
				mIsServiceUpdate = true;
				minutes = 0;
			} else if (mIsServiceUpdate) {
				minutes = 0;
				mIsServiceUpdate = false;
			}
			try {
				updateWeatherDB(minutes);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stops location updates, drops all client callbacks, cancels pending and waiting fetches, and
	 * unregisters both receivers before the service goes away.
	 */
	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestroy()");
		Collection<WeatherFetchTask> tasks = null;

		if (mLocationManager != null) {
			mLocationManager.removeUpdates(mLocator);
		}

		mCallbackList.kill();

		// Setting the tables to null makes any fetch still posted on mHandler a no-op, since run()
		// checks mFetchMonitors for null and for membership.
		if (mFetchMonitors != null && !mFetchMonitors.isEmpty()) {
			tasks = mFetchMonitors.values();
			if (tasks != null && !tasks.isEmpty()) {
				for (WeatherFetchTask task : tasks) {
					task.cancel(true);
				}
			}
			mFetchMonitors.clear();
			mFetchMonitors = null;
		}
		if (mWaitConnectQueue != null && !mWaitConnectQueue.isEmpty()) {
			tasks = mWaitConnectQueue.values();
			if (tasks != null && !tasks.isEmpty()) {
				for (WeatherFetchTask task : tasks) {
					task.cancel(true);
				}
			}
			mWaitConnectQueue.clear();
			mWaitConnectQueue = null;
		}
		// Unlike unregisterWidgetUpdate, this path logs the IllegalArgumentException.
		if (sReceiver != null) {
			try {
				unregisterReceiver(sReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			sReceiver = null;
		}
		if (mConnectReceiver != null) {
			try {
				unregisterReceiver(mConnectReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			mConnectReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Both the method lock and the mCallbackList lock are held, so this broadcast cannot overlap
	 * another broadcast or a register/unregister call. finally pairs finishBroadcast with
	 * beginBroadcast even if a callback throws.
	 */
	private synchronized void broadcastLoadComplete(String url) throws RemoteException {
		synchronized (mCallbackList) {

			// beginBroadcast returns the number of live callbacks, and getBroadcastItem is only
			// valid for indexes below it.
			final int N = mCallbackList.beginBroadcast();
			try {
				for (int i = 0; i < N; i++) {
					mCallbackList.getBroadcastItem(i).loadComplete(url);
				}
			} finally {
				mCallbackList.finishBroadcast();
			}
		}
	}

	private synchronized void broadcastCanceled(String url, int ex_type) throws RemoteException {
		synchronized (mCallbackList) {
			final int N = mCallbackList.beginBroadcast();
			try {
				for (int i = 0; i < N; i++) {
					mCallbackList.getBroadcastItem(i).canceled(url, ex_type);
				}
			} finally {
				mCallbackList.finishBroadcast();
			}
		}
	}

	private synchronized void broadcastSearchResult(int type, String[] locations, String[] locationCodes) throws RemoteException {
		synchronized (mCallbackList) {
			final int N = mCallbackList.beginBroadcast();
			try {
				for (int i = 0; i < N; i++) {
					mCallbackList.getBroadcastItem(i).onSearchLocationResult(type, locations, locationCodes);
				}
			} finally {
				mCallbackList.finishBroadcast();
			}
		}
	}

	/**
	 * Goes through every stored weather entry and starts a fetch for those that need one. With
	 * minutes=0 every entry is fetched, and entries without data are fetched whatever minutes is.
	 */
	private void updateWeatherDB(int minutes) throws RemoteException {
		int counts, i;
		String url;
		Weather weather;
		long updatetime, deltime, nowtime;
		boolean isDel;
		Calendar tempCal1 = Calendar.getInstance();
		Calendar tempCal2 = (Calendar) tempCal1.clone();

		// An empty or unreadable store ends the pass with no fetch.
		counts = mProvider.getWeatherCount();
		if (counts <= 0) {
			return;
		}
		// Entries are addressed by position 0..counts-1. Position 0 is the entry startLocating
		// treats as the GPS entry.
		for (i = 0; i < counts; i++) {
			weather = mProvider.getWeatherAtId(i);
			isDel = true;

			// check repeat
			if (weather.hasData()) {
				// The updatetime value is the epoch milliseconds written by the fetch task.
				nowtime = System.currentTimeMillis();
				updatetime = Long.parseLong(weather.getWeatherValue("updatetime"));
				deltime = nowtime - updatetime;
				// With minutes=15 and an entry updated 10 minutes ago, 600000 < 900000, so it is
				// kept. One updated 20 minutes ago is refetched.
				if (deltime < minutes * 60 * 1000 && minutes != 0) {
					isDel = false;

				} else {
					isDel = true;
				}
			}

			// The updating flag is saved before the fetch starts, so anything reading the store
			// can see a refresh in progress. The fetch task sets it back to false.
			if (isDel) {
				Log.e(TAG, "update weater DB");
				url = weather.getWeatherValue("url");
				// The stored url decides whether the fetch goes through location or straight to
				// HTTP.
				weather.setUpdating(true);
				mProvider.updateWeather(i, weather);
				fetchWeather(url);
			}

		}
	}

	/**
	 * Routes a URL: the literal GPS marker or a coordinate URL goes through location lookup on the
	 * main thread, and anything else is fetched directly.
	 */
	private void fetchWeather(String url) {
		// Coordinate URLs are re-located each time instead of reusing the stored coordinates.
		if (url.equals("GPS") || url.contains("&slon=")) {
			// request for locating
			if (mLocator == null || !mLocator.isLocating()) {
				mHandler.sendEmptyMessage(1);
			}
		} else {
			fetchWeatherWithGivenUrl(url);
		}
	}

	/**
	 * Builds the coordinate query from a known location and fetches it. onLocated below uses the
	 * same URL format.
	 */
	private void fetchWeatherWithLocation(Location location) {
		mCurrentLocation = location;

		// "#.###" rounds to three decimals, so 37.56789 becomes 37.568. The replace turns a locale
		// comma separator, as in "37,568", into the dot the query expects.
		NumberFormat nf = new DecimalFormat("#.###");
		String url = ACCU_URL_PREFIX + "slat=" + nf.format(location.getLatitude()).replace(",", ".") + "&slon=" + nf.format(location.getLongitude()).replace(",", ".") + ACCU_URL_METRIC;
		fetchWeatherWithGivenUrl(url);
	}

	/**
	 * Registers a fetch task under its id and posts it to mHandler. All coordinate URLs share the
	 * id GPS, so a newer location replaces an older one.
	 */
	private void fetchWeatherWithGivenUrl(String url) {
		String id = null;
		// The same id rule appears in removeFetch and binder.cancel, and all three must stay in
		// step.
		if (url.contains("&slon=")) {
			id = "GPS";
		} else {
			id = url;
		}
		// Removing an existing entry first means the new task replaces it. The older task's posted
		// run() then sees it is no longer in the table and does nothing.
		if (mFetchMonitors != null && mFetchMonitors.containsKey(id)) {
			mFetchMonitors.remove(id);
		}

		if (!mFetchMonitors.containsKey(id)) {
			// Staggers starts by two seconds per registered task. With 3 already in the table the
			// new one runs after 6000 ms.
			int count = mFetchMonitors.size();
			WeatherFetchTask task = mFetchMonitors.get(id);
			if (task == null) {
				task = new WeatherFetchTask(id, url, 0, 1);
				mFetchMonitors.put(id, task);
			}
			// The task runs on mHandler as a Runnable first. Its run() decides when to execute it
			// as an AsyncTask.
			mHandler.postDelayed(task, count * 2000);

		} else {
			Log.w(TAG, "mFetchMonitors has id=" + id);
		}
	}

	// fetch task
	private class WeatherFetchTask extends AsyncTask<Object, Long, Integer> implements Runnable {
		/**
		 * mId is the table key (url or GPS). mCount counts execution attempts refused by the
		 * executor. mRetryCount is how many more retries a failed fetch may make.
		 */
		private String mId = null;
		private String mUrl = null;
		private boolean isCanceledToRetry = false;
		private int mCount = 0;
		private int mRetryCount;

		/**
		 * retryCount seeds mCount and exceptRetry seeds mRetryCount. New fetches pass 0 and 1,
		 * which allows one retry after a network or parse failure.
		 */
		public WeatherFetchTask(String id, String url, int retryCount, int exceptRetry) {
			mCount = retryCount;
			mId = id;
			mUrl = url;
			mRetryCount = exceptRetry;
		}


		/**
		 * params[0] = url, params[1] = whether to wait for the network first
		 */
		@Override
		protected Integer doInBackground(Object... params) {
			// Downloads and parses one feed, fills in derived fields and saves it. It returns 0 on
			// success, a CANCEL_* code on failure, or null when the argument count is wrong or the
			// entry was removed from the store meanwhile.
			Log.w(TAG, "doInBackground1");
			// run() always passes the URL and the wait flag, so another argument count means a bad
			// call and yields null.
			if (params.length != 2) {
				return null;
			}
			String iUrl = (String) params[0];
			mUrl = iUrl;
			// The wait flag is true when run() found no connectivity.
			boolean iIsToWaitForNetwork = (Boolean)params[1];
			WeatherStore resolver = new WeatherStore(getApplicationContext());
			InputSource data;
			XMLReader xr;
			AccuXmlHandler weatherHandler;
			int exceptionType = CANCEL_EXCEPTION_IO;
			Weather weather = null;
			boolean result = false;
			String notXmlString = "";
			InputStreamReader rd = null;
			try {
				// wait up to 10 s for the connectivity receiver to signal
				if (iIsToWaitForNetwork) {
					// wait returns after notifyAll from ConnectivityReceiver or after the
					// 10-second limit. The fetch is tried either way.
					synchronized (mLock) {
						Log.w(TAG, "doInBack, wait lock");
						mLock.wait(10 * 1000);
					}
				}
				Log.w(TAG, "doInBackground2");
				URL url = new URL(iUrl);
				URLConnection uc = url.openConnection();
				uc.setConnectTimeout(5 * 1000);
				uc.setReadTimeout(5 * 1000);
				rd = new InputStreamReader(uc.getInputStream(), "utf-8");

				// Connect and read each time out after 5 s, and the socket timeout maps to
				// CANCEL_EXCEPTION_TIMEOUT below.
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				xr = factory.newSAXParser().getXMLReader();
				// Turning off external general and parameter entities stops the parser from
				// loading resources the feed names.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				weatherHandler = new AccuXmlHandler();
				xr.setContentHandler(weatherHandler);
				// A SAX error is logged but not rethrown, so the handler's partly filled weather
				// is still checked below.
				try {
					data = new InputSource(rd);
					xr.parse(data);
				} catch (SAXException e) {
					e.printStackTrace();
				}
				// A feed with no city value, compared against notXmlString, is reported as
				// CANCEL_EXCEPTION_NOT_EXIST rather than saved.
				weather = weatherHandler.getWeather();
				weather.setWeatherValue("url", iUrl);
				// result is true when the city equals notXmlString, which marks a location the
				// feed has no data for.
				result = weather.getWeatherValue("city").equals(notXmlString);
				if (result) {
					exceptionType = CANCEL_EXCEPTION_NOT_EXIST;
				} else {
					exceptionType = 0;
				}
			} catch (SocketException e) {
				exceptionType = CANCEL_EXCEPTION_SOCKET;
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				exceptionType = CANCEL_EXCEPTION_TIMEOUT;
				e.printStackTrace();
			} catch (Exception e) {
				exceptionType = CANCEL_EXCEPTION_IO;
				e.printStackTrace();
			} finally {
				if (rd != null) {
					try {
						rd.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}

			// Only a successful parse is stamped, given a display name and saved. Failures return
			// their code without touching the store.
			if (exceptionType == 0 && weather != null) {
				Log.w(TAG, "doInBack3, no exception");
				long nowTime = System.currentTimeMillis();
				// This timestamp is what updateWeatherDB compares against its minutes limit.
				weather.setWeatherValue("updatetime", Long.toString(nowTime));
				// use location to get address
				if (weather.getWeatherValue("url").contains("&slon=")) {
					// gps
					weather.setWeatherValue("lat", Double.toString(mCurrentLocation.getLatitude()));
					// Coordinates for a GPS entry come from mCurrentLocation set just before the
					// fetch, not from the feed.
					weather.setWeatherValue("lon", Double.toString(mCurrentLocation.getLongitude()));

					// The first geocoder result names the GPS entry: locality, then " - " plus the
					// sub-admin area, or else the admin area. Locality A with sub-admin B gives "A
					// - B", and locality A with only state S gives "A - S".
					GoogleGeoCoder geoCoder = new GoogleGeoCoder(Locale.getDefault());
					List<Address> addresses = geoCoder.getFromLocation(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), 1);
					String s = "";
					boolean bAdminAppend = false;
					// With no geocoder result the feed's own city and state values stay in place.
					if (addresses != null && addresses.size() != 0) {

						String city = addresses.get(0).getLocality();
						String state = addresses.get(0).getAdminArea();
						String district = addresses.get(0).getSubAdminArea();
						String country = addresses.get(0).getCountryName();

						// In this branch city is overwritten even when the built name is empty,
						// and the country goes into the state field.
						if (city != null && !city.equals("")) {
							s = city;
						}
						if (state != null && !state.equals("")) {
							bAdminAppend = true;
						}

						// District wins over state here, while the search branch below prefers
						// state.
						if (district != null && !district.equals("")) {
							s += " - " + district;
						} else if (bAdminAppend) {
							s += " - " + state;
						}
						weather.setWeatherValue("city", s);
						weather.setWeatherValue("state", country);
					}
				} else {
					// location search have lat & long
					Double lat = Double.parseDouble(weather.getWeatherValue("lat"));
					// Searched locations carry lat and lon from the feed and are geocoded from
					// those values.
					Double lon = Double.parseDouble(weather.getWeatherValue("lon"));
					GoogleGeoCoder geoCoder = new GoogleGeoCoder(Locale.getDefault());
					List<Address> addresses = geoCoder.getFromLocation(lat, lon, 1);
					String s = "";
					boolean bAdminAppend = false;
					// Naming for searched locations: city A with state S gives "A - S". Without a
					// state, a district D replaces the city, giving "D".
					if (addresses != null && addresses.size() > 0) {
						Address address = addresses.get(0);
						String city = address.getLocality();
						String state = address.getAdminArea();
						String district = address.getSubAdminArea();
						String country = address.getCountryName();

						if (city != null && !city.equals("")) {
							s = city;
						}

						// bAdminAppend records that an admin area exists, and it decides both
						// whether the district replaces the city and whether " - state" is added.
						if (state != null && !state.equals("")) {
							bAdminAppend = true;
						}
						// The district is only used when there is no state, and then it replaces
						// the city instead of being appended.
						if (!bAdminAppend && district != null && !district.equals("")) {
							s = district;
						}

						// A state is appended even when city is empty, which gives a name that
						// starts with " - ".
						if (bAdminAppend) {
							s += " - " + state;
						}

						// Unlike the GPS branch, an empty name keeps the feed's city, and a null
						// country keeps the feed's state.
						if (s != null && !s.equals("")) {
							weather.setWeatherValue("city", s);
						}
						if (country != null) {
							weather.setWeatherValue("state", country);
						}
					}
				}
				// Clears the error mark and the updating flag set in updateWeatherDB before the
				// record is written back.
				weather.setExcepted(false, notXmlString);
				weather.setUpdating(false);
				// if any weather value has been removed, do not upate it
				if (resolver.getIdOfWeather(weather) >= 0) {
					resolver.addWeather(weather);
				} else {
					// Returning null makes onPostExecute skip all broadcasts and only remove the
					// table entry.
					Log.e("debug", "location is not in db, url : " + mUrl);
					return null;
				}
			}
			return exceptionType;
		}

		/**
		 * Runs on the main thread. It reports success, or posts one retry task under the same id,
		 * or reports the failure. Every path except the retry then drops the table entry.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			Log.w(TAG, "onPostExecute");
			// null is returned for a bad call or an entry that was deleted. Nothing is broadcast
			// then, and the slot is freed.
			if (result != null) {
				try {
					if (result == 0) {
						broadcastLoadComplete(mUrl);
					} else {
						// mRetryCount is decremented before the test. Starting at 1, the first
						// failure makes it 0, which is >= 0, so it retries. A second failure makes
						// it -1, and the failure is broadcast.
						if (mFetchMonitors != null && --mRetryCount >= 0 && (result == CANCEL_EXCEPTION_IO || result == CANCEL_EXCEPTION_SOCKET || result == CANCEL_EXCEPTION_TIMEOUT || result == CANCEL_EXCEPTION_NOT_EXIST)) {
							// The retry keeps mCount, so executor refusals are counted across
							// retries. It replaces this task in the table under the same id.
							WeatherFetchTask task = new WeatherFetchTask(mId, mUrl, mCount, mRetryCount);
							mFetchMonitors.put(mId, task);
							mHandler.postDelayed(task, 500);
							return;
						} else {
							broadcastCanceled(mUrl, result);
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			// Frees the id so that a later request for this URL is not replaced or staggered by
			// this finished task.
			removeFetch(mUrl);
		}

		/**
		 * Called when a started task is cancelled, through binder.cancel or onDestroy. Clients get
		 * CANCEL_BY_CLIENT for the URL, and the slot is freed.
		 */
		@Override
		protected void onCancelled() {
			Log.w(TAG, "task onCancelled()");
			try {
				broadcastCanceled(mUrl, CANCEL_BY_CLIENT);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			removeFetch(mUrl);
		}

		/**
		 * Entry point from mHandler. It checks connectivity, starts the AsyncTask and, when
		 * offline, parks a fresh copy for ConnectivityReceiver to run again. Executor refusals are
		 * retried with growing delays.
		 */
		@Override
		public void run() {
			// Hashtable.contains tests values, so a task replaced in the table or dropped after
			// onDestroy does nothing here.
			if (mFetchMonitors != null && mFetchMonitors.contains(this)) {
				boolean online = false;
				// checkConnectivity runs under mLock, the same monitor the background wait and the
				// receiver's notifyAll use.
				synchronized (mLock) {
					online = checkConnectivity();
				}
					
					try {
						Log.w(TAG, "available: ture; execute task");
						// Counts this execution attempt for the limit of 10 in the refusal handler
						// below.
						mCount++;
						// The task executes even when offline. The !online flag makes
						// doInBackground wait up to 10 s for the network first.
						this.execute(mUrl, !online);
						if (!online) {// not on line
							Log.w(TAG, "available: false");
							// One waiting copy per id. ConnectivityReceiver moves it into
							// mFetchMonitors when a connection appears.
							if (mWaitConnectQueue != null && !mWaitConnectQueue.containsKey(mId)) {
								Log.e(TAG, "available: false, add to wait Queue");
								WeatherFetchTask waitTask = new WeatherFetchTask(mId, mUrl, 0, 1);
								mWaitConnectQueue.put(mId, waitTask);
							}
						}
					} catch (RejectedExecutionException e) {
						e.printStackTrace();
						// Retry delay grows with the attempt count: the third refusal waits 6000
						// ms. After the tenth the fetch is dropped and reported as an I/O failure.
						if (mCount < 10) {
							Log.d(TAG, "retry " + mUrl + ", "+mCount);
							// The replacement is put into the table before posting, because its
							// run() only proceeds while it is a value there.
							WeatherFetchTask task = new WeatherFetchTask(mId, mUrl, mCount, 1);
							mFetchMonitors.put(mId, task);
							mHandler.postDelayed(task, 2000*mCount);
						} else {
							removeFetch(mUrl);
							try {
								broadcastCanceled(mUrl, CANCEL_EXCEPTION_IO);
							} catch (RemoteException ex) {
								ex.printStackTrace();
							}
						}
						// Marks this refused task as cancelled.
						this.cancel(true);
					}
			}
		}

	};

	/**
	 * Drops the table entry for a URL, mapping any coordinate URL to the GPS id. Null tables are
	 * tolerated because results can arrive after onDestroy.
	 */
	public void removeFetch(String url) {
			String id = null;
			if (url.contains("&slon=")) {
				id = "GPS";
			} else {
				id = url;
			}
			// GPS fetches are keyed as "GPS"
			if (mFetchMonitors != null && mFetchMonitors.containsKey(id)) {
				mFetchMonitors.remove(id);
			}
	}

	/**
	 * Binder methods run on binder threads, so the callback list is changed under the same lock
	 * the broadcasts take.
	 */
	private final IServiceInterface.Stub binder = new IServiceInterface.Stub() {
		@Override
		public void unregiesterCallback(IClientInterface cb) throws RemoteException {
			synchronized (mCallbackList) {
				mCallbackList.unregister(cb);
			}
		}

		@Override
		public void registerCallback(IClientInterface cb) throws RemoteException {
			synchronized (mCallbackList) {
				mCallbackList.register(cb);
			}
		}

		// Same routing as internal updates, but without the store's updating flag or the age
		// check.
		@Override
		public void load(String url) throws RemoteException {
			fetchWeather(url);
		}

		// Removes the pending task, drops its posted run from mHandler and interrupts it if it has
		// started. The id mapping matches fetchWeatherWithGivenUrl.
		@Override
		public void cancel(String url) throws RemoteException {
			String id = null;
			if (url.contains("&slon=")) {
				id = "GPS";
			} else {
				id = url;
			}
			if (mFetchMonitors.containsKey(id)) {
				WeatherFetchTask task = mFetchMonitors.remove(id);
				mHandler.removeCallbacks(task);
				task.cancel(true);
			}
		}

		// The second argument is the retry budget: 1 allows one retry after a network failure.
		@Override
		public void searchLocation(String locationWord) throws RemoteException {
			new AccuLocationSearchTask().execute(locationWord, 1);
		}
	};

	/**
	 * Runs a city search against the feed and broadcasts matching names and codes. On a network
	 * failure it re-runs itself while the budget lasts.
	 */
	private class AccuLocationSearchTask extends AsyncTask<Object, Long, Integer> {
		/**
		 * The search word is URL-encoded as UTF-8 and appended to this query.
		 */
		private static final String ACCU_QUERY_LINK = "http://brog.accu-weather.com/widget/brog/city-find.asp?location=";
		private String mSearchWord;
		private int mCount;

		@Override
		protected Integer doInBackground(Object... params) {
			// params[1] is read as the retry budget, so callers pass both the word and the count.
			if (params.length < 1) {
				return null;
			}
			mSearchWord = (String) params[0];
			mCount = (Integer) params[1];
			// These one-element arrays are what clients receive when the request fails before any
			// parse.
			String locations[] = { "null" };
			String locationCodes[] = { "null" };
			int result = CANCEL_EXCEPTION_IO;
			String link;
			try {
				link = ACCU_QUERY_LINK + URLEncoder.encode(mSearchWord, "UTF-8");

				Log.e("debug", "search : " + link);
				URL url = new URL(link);
				URLConnection uc = url.openConnection();
				uc.setConnectTimeout(10 * 1000);
				uc.setReadTimeout(10 * 1000);

				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				SAXParser sp = factory.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				LocationSearchHandler searchHandler = new LocationSearchHandler();
				xr.setContentHandler(searchHandler);

				InputStreamReader rd = null;
				try {
					rd = new InputStreamReader(uc.getInputStream(), "UTF-8");
					xr.parse(new InputSource(rd));
				} catch (SAXException e) {
					e.printStackTrace();
				} finally {
					if (rd != null) {
						rd.close();
					}
				}
				// The arrays are sized from the handler's count, and toArray fills them in place,
				// so names and codes share the same index.
				locations = new String[searchHandler.getCount()];
				locationCodes = new String[searchHandler.getCount()];
				searchHandler.getLocations().toArray(locations);
				searchHandler.getLocationCodes().toArray(locationCodes);

				// 0 means at least one match and -1 means none. Both end the search without a
				// retry.
				if (locations.length > 0) {
					result = 0;
				} else {
					result = -1;
				}
			} catch (FileNotFoundException e) {
				result = -1;
				e.printStackTrace();
			} catch (NullPointerException e) {
				result = -1;
				e.printStackTrace();
			} catch (SocketException e) {
				result = CANCEL_EXCEPTION_SOCKET;
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				result = CANCEL_EXCEPTION_TIMEOUT;
				e.printStackTrace();
			} catch (Exception e) {
				result = CANCEL_EXCEPTION_IO;
				e.printStackTrace();
			} finally {
				// With a budget of 1 the first pass leaves 0. A socket, timeout or I/O failure
				// then starts one more search with 0, and a second failure gives -1 and
				// broadcasts.
				mCount--;

				// Results, empty results, missing pages and exhausted retries are broadcast. Only
				// network-type failures with budget left start another search.
				if (mCount < 0 || result == 0 || result == -1) {
					try {
						broadcastSearchResult(result, locations, locationCodes);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {
					new AccuLocationSearchTask().execute(mSearchWord, mCount);
				}
			}
			return null;
		}
	}

	/**
	 * Location fix from GPSLocator. It builds the same three-decimal coordinate URL as
	 * fetchWeatherWithLocation and fetches under the GPS id.
	 */
	@Override
	public void onLocated(Location location) {
		mCurrentLocation = location;
		// A fresh DecimalFormat uses the default locale's separator, which the replace normalises
		// to a dot.
		NumberFormat nf = new DecimalFormat("#.###");
		String url = ACCU_URL_PREFIX + "slat=" + nf.format(location.getLatitude()).replace(",", ".") + "&slon=" + nf.format(location.getLongitude()).replace(",", ".") + ACCU_URL_METRIC;
		fetchWeatherWithGivenUrl(url);
	}

	/**
	 * No action is taken when a provider is disabled. Only a missing provider is reported to
	 * clients.
	 */
	@Override
	public void onLocatingIsDisabled(String provider) {
	}

	/**
	 * Reports failure under the GPS marker URL so that clients can match it to the location entry.
	 */
	@Override
	public void onLocationProviderNotFound() {
		try {
			broadcastCanceled("GPS", CANCEL_LOCATING_DISABLED);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Falls back to the last network fix when locating stops. Only a timeout without such a fix is
	 * reported to clients.
	 */
	@Override
	public void onLocatingCanceled(boolean isTimeOut) {
		if (mLocationManager == null) {
			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}
		// fall back to the last known network location
		Location location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// A stored network fix, however old, is used instead of failing the request.
		if (location != null) {
			fetchWeatherWithLocation(location);
		} else if (isTimeOut) {
			try {
				broadcastCanceled("GPS", CANCEL_LOCATING_TIMEOUT);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on the main thread through message 1. The location manager is fetched on the first
	 * call, and only that call checks whether the GPS entry needs an immediate fetch.
	 */
	protected void startLocating() {
		boolean needUpdate = false;
		// Later calls skip this block, so needUpdate stays false for them.
		if (mLocationManager == null) {
			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			// force an update for the GPS entry when it has no data yet
			Weather gpsWeather = mProvider.getWeatherAtId(0);

			// Position 0 is read as the GPS entry. When it has no data, a last-known network fix,
			// if any, is fetched right away.
			if (gpsWeather == null || !gpsWeather.hasData()) {
				needUpdate = true;
				Location location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (location != null) {
					fetchWeatherWithLocation(location);
				} else if (gpsWeather != null && !gpsWeather.hasData()) {
					// The entry exists but is empty and there is no network fix, so the locator is
					// started without forcing an update.
					needUpdate = false;
				}
			}
		}
		// The locator is created once and reused, and onDestroy removes it from location updates.
		if (mLocator == null) {
			mLocator = new GPSLocator(mLocationManager, this);
		}
		// needUpdate is passed on as it stands, and how it is used is decided inside GPSLocator.
		mLocator.locateMyPosition(needUpdate);
	}

	/**
	 * Returns the first geocoder match for the coordinates, or null when there is none.
	 */
	public Address getAddressFromCoordinates(double lat, double lon) {
		Address address = null;
		GoogleGeoCoder geoCoder = new GoogleGeoCoder(Locale.getDefault());
		List<Address> listAddress = geoCoder.getFromLocation(lat, lon, 1);
		if (listAddress != null && listAddress.size() > 0) {
			address = listAddress.get(0);
		}
		return address;
	}

	/**
	 * Unlike checkConnectivity, this checks only the active network, with no host lookup or route
	 * request.
	 */
	public boolean isOnline() {
		final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnectedOrConnecting();
	}

	/**
	 * Tracks network changes. It tells MainActivity about the change and, on a connection,
	 * re-queues parked fetches and wakes fetches that are waiting.
	 */
	private class ConnectivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// A change to the background-data setting is received but causes no action.
			if (ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED.equals(action)) {

			} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				// info is read but not used in the steps below.
				NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
				boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				
				// A failover or a lost connection only updates MainActivity. Fetches already
				// waiting keep waiting until their 10-second limit.
				if (isFailover || noConnectivity) {
					MainActivity.connectChanged(false);
				} else {
					// The recheck and re-queue are posted to mHandler, so they run on the main
					// thread where the task tables are handled elsewhere.
					mHandler.post(new Runnable() {
						public void run() {
							if (checkConnectivity()) {
								MainActivity.connectChanged(true);
								if (mWaitConnectQueue != null && !mWaitConnectQueue.isEmpty()) {
									Log.w(TAG, "ConnectivityReceiver: connected!, resume fetch weather" );
									
									int count;
									Collection<WeatherFetchTask> tasks = mWaitConnectQueue.values();
									for (WeatherFetchTask task : tasks) {
										Log.w(TAG, "ConnectivityReceiver: wait queue has:" + task.mId);
										// Skips ids that already have a task, so a parked copy
										// does not replace a newer request.
										if (mFetchMonitors != null && !mFetchMonitors.containsKey(task.mId)) {
											count = mFetchMonitors.size();
											mFetchMonitors.put(task.mId, task);
											// Same two-second-per-task stagger as
											// fetchWeatherWithGivenUrl. With 2 tasks registered,
											// this one starts after 4000 ms.
											mHandler.postDelayed(task, count * 2000);
										}
									}
									// The queue is cleared only when the recheck finds a
									// connection, so parked tasks survive a false alarm.
									mWaitConnectQueue.clear();
								}
							} 
						}
					});
					// wake up fetch tasks waiting for the network
					synchronized (mLock) {
						// notifyAll runs at once, before the posted recheck, and releases any
						// doInBackground blocked in mLock.wait.
						mLock.notifyAll();
					}
				}
			}
		}
	}

	/**
	 * Runs on the thread that created the service, the main thread. It runs fetch tasks and
	 * handles message 1, which starts location lookup.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1 is sent by fetchWeather when no locating is in progress.
			switch (msg.what) {
			case 1:
				startLocating();
				break;
			}
			super.handleMessage(msg);
		}
	};

	// ==============Widget Method==============
	static void initWidget(Context context) {
		// Replaces any earlier widget receiver so that tick and data events are not delivered
		// twice.
		if (sReceiver != null) {
			Log.e(TAG, "sReceiver!=null");
			try {
				context.unregisterReceiver(sReceiver);
			} catch (IllegalArgumentException e) {
			}
			sReceiver = null;
		} else {
			Log.e(TAG, "sReceiver==null");
		}

		// After registering, it caches AppWidgetManager in sWidgetManager, which every widget
		// update path reads.
		sReceiver = new WidgetReceiver();
		registerTickReceiver(context, sReceiver);
		// Must be set before updateWidget4x2 and the other helpers run.
		sWidgetManager = AppWidgetManager.getInstance(context);

	}

	/**
	 * Redraws one widget of each layout from its layout id, with both time and weather sections.
	 */
	private static void updateWidget4x2(Context context, int id) {
		RemoteViews widget = new RemoteViews(context.getPackageName(), WidgetProviderFourByTwo.getLayoutId());
		int degreeUnit = WidgetProviderFourByTwo.getDegreeUnit(context);
		WidgetProviderFourByTwo.updateFourByTwoWidget(context, sWidgetManager, widget, id, degreeUnit, true, true, false);
	}

	private static void updateWidget4x4(Context context, int id) {
		RemoteViews widget = new RemoteViews(context.getPackageName(), WidgetProviderFourByFour.getLayoutId());
		int degreeUnit = WidgetProviderFourByFour.getDegreeUnit(context);
		int windUnit = WidgetProviderFourByFour.getWindspeedUnit(context);
		WidgetProviderFourByFour.updateFourByFourWidget(context, sWidgetManager, widget, id, degreeUnit, windUnit, true, true, false);
	}
	
	private static void updateWidget4x2_gbc(Context context, int id) {
		RemoteViews widget = new RemoteViews(context.getPackageName(), WidgetProviderFourByTwo_GBC.getLayoutId());
		int degreeUnit = WidgetProviderFourByTwo_GBC.getDegreeUnit(context);
		WidgetProviderFourByTwo_GBC.updateFourByTwoWidget(context, sWidgetManager, widget, id, degreeUnit, true, true, false);
	}

	// Listens for time, locale and weather data changes to refresh the widgets.
	static void registerTickReceiver(Context context, BroadcastReceiver r) {
		// The receiver gets minute ticks, clock, time zone and locale changes, and the store's
		// data-change broadcast.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		filter.addAction(ANDROID_INTENT_ACTION_LOCALE_CHANGED);
		filter.addAction(WeatherProvider.ACTION_WEATHER_DATA_CHANGED);
		context.registerReceiver(r, filter);
	}

	/**
	 * Decides from each event whether the time section, the weather section or both need
	 * redrawing, and for which widgets. It then redraws all three layouts in turn.
	 */
	static class WidgetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			boolean updateTimeIsNeeded = false;
			boolean updateWeatherIsNeeded = false;
			boolean updateAll = false;
			String weatherUrl = null;
			int type;

			long curTime;
			// Ticks count only if at least 50000 ms (10 * 5000) passed since the last counted one.
			// mLastTickTime starts at -1, so the first tick always counts.
			if (Intent.ACTION_TIME_TICK.equals(action)) {
				curTime = System.currentTimeMillis();
				// A tick within 50 s still redraws when a clock or locale change set the flag.
				// With a change at T and a tick at T+20 s, 20000 < 50000, but the flag forces the
				// update and is cleared.
				if (curTime - mLastTickTime >= 10 * 5000) {
					Log.i(TAG, "time tick: offset=" + (curTime - mLastTickTime));
					mLastTickTime = curTime;
					updateTimeIsNeeded = true;
					updateAll = true;
				} else {
					// The flag is static and shared, so a change seen through one receiver is
					// picked up by the next tick.
					if (mIsTimeOrLocalChanged) {
						Log.i(TAG, "time tick: " + mIsTimeOrLocalChanged + "; offset=" + (curTime - mLastTickTime));
						mIsTimeOrLocalChanged = false;
						mLastTickTime = curTime;
						updateTimeIsNeeded = true;
						updateAll = true;
					}
				}

			} else if (WeatherProvider.ACTION_WEATHER_DATA_CHANGED.equals(action)) {

				Bundle extras = intent.getExtras();
				// Codes 1 and 2 redraw time and weather for widgets of this URL, 3 redraws only
				// weather for them, and 4 redraws weather for every widget. Other codes change
				// nothing.
				type = extras.getInt("type");
				weatherUrl = extras.getString("url");

				// With no url extra and no updateAll, the lookup below finds no widgets, so
				// nothing is redrawn.
				switch (type) {
				case 1:
					// falls through
				case 2:
					updateTimeIsNeeded = true;
					updateWeatherIsNeeded = true;

					break;
				// Weather-only changes leave the clock section untouched.
				case 3:
					updateWeatherIsNeeded = true;

					break;
				// Code 4 redraws every widget, not only those bound to the URL.
				case 4:
					updateWeatherIsNeeded = true;
					updateAll = true;
					break;
				default:
					break;
				}

			} else if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
				updateTimeIsNeeded = true;
				updateAll = true;
				TimeUtil.updateDefaultTimeZone();
			} else if (Intent.ACTION_TIME_CHANGED.equals(action) || ANDROID_INTENT_ACTION_LOCALE_CHANGED.equals(action)) {

				// Resets the tick baseline and rebuilds the date formatters and locale strings
				// before redrawing, so the new format is used.
				mLastTickTime = System.currentTimeMillis();
				mIsTimeOrLocalChanged = true;
				updateTimeIsNeeded = true;
				updateWeatherIsNeeded = true;
				updateAll = true;
				TimeUtil.updateLocaleDateFormatter();
				WidgetProviderFourByTwo.updateFormatters(context);
				WidgetProviderFourByTwo_GBC.updateFormatters(context);
				WidgetProviderFourByFour.updateFormatters(context);
				WeatherViewAdapter.updateLocaleStrings(context);
			}

			// Events that set neither flag, such as ticks inside the 50-second window without a
			// pending change, end here.
			if (!(updateTimeIsNeeded || updateWeatherIsNeeded)) {
				return;
			}

			int degreeUnit, windUnit;
			// The degree unit is read from the 4x2 provider and used for every layout, including
			// 4x4 and 4x2_gbc.
			degreeUnit = WidgetProviderFourByTwo.getDegreeUnit(context);
			windUnit = WidgetProviderFourByFour.getWindspeedUnit(context);

			WidgetStore widgets = new WidgetStore(context);
			ArrayList<Integer> list_4x2 = null;
			ArrayList<Integer> list_4x2_gbc = null;
			ArrayList<Integer> list_4x4 = null;
			// updateAll selects every widget of each layout. Otherwise only widgets bound to the
			// event's URL are selected.
			if (updateAll) {
				list_4x2 = widgets.getWidgetIdOfType(WidgetConstant.TYPE_4X2);
				list_4x4 = widgets.getWidgetIdOfType(WidgetConstant.TYPE_4X4);
				list_4x2_gbc = widgets.getWidgetIdOfType(WidgetConstant.TYPE_4X2_GBC);
			} else {
				// A URL is only set by data-change events, so this branch is the per-location
				// redraw.
				if (weatherUrl != null) {
					// 4x2
					list_4x2 = widgets.getWidgetIdOfWeatherAndType(weatherUrl, WidgetConstant.TYPE_4X2);
					list_4x2_gbc = widgets.getWidgetIdOfWeatherAndType(weatherUrl, WidgetConstant.TYPE_4X2_GBC);
					// 4x4
					list_4x4 = widgets.getWidgetIdOfWeatherAndType(weatherUrl, WidgetConstant.TYPE_4X4);
				}
			}

			RemoteViews widget = null;
			if (list_4x2 != null && !list_4x2.isEmpty()) {
				for (Integer id : list_4x2) {
					Log.d("debug", "update widget_4x2 id : " + id);

					widget = WidgetProviderFourByTwo.getWidgetView(context);
					WidgetProviderFourByTwo.updateFourByTwoWidget(context, sWidgetManager, widget, id, degreeUnit, updateTimeIsNeeded, updateWeatherIsNeeded, false);
				}
			}
			
			if (list_4x2_gbc != null && !list_4x2_gbc.isEmpty()) {
				for (Integer id : list_4x2_gbc) {
					Log.d("debug", "update widget_4x2_gbc id : " + id);

					widget = WidgetProviderFourByTwo_GBC.getWidgetView(context);
					WidgetProviderFourByTwo_GBC.updateFourByTwoWidget(context, sWidgetManager, widget, id, degreeUnit, updateTimeIsNeeded, updateWeatherIsNeeded, false);
				}
			}
			
			if (list_4x4 != null && !list_4x4.isEmpty()) {
				for (Integer id : list_4x4) {
					Log.d("debug", "update widget_4x4 id : " + id);
					widget = WidgetProviderFourByFour.getWidgetView(context);
					WidgetProviderFourByFour.updateFourByFourWidget(context, sWidgetManager, widget, id, degreeUnit, windUnit, updateTimeIsNeeded, updateWeatherIsNeeded, false);
				}
			}

		}

		/**
		 * Milliseconds of the last counted tick, kept per receiver instance. A new receiver from
		 * initWidget starts again at -1.
		 */
		long mLastTickTime = -1;

	}
}
