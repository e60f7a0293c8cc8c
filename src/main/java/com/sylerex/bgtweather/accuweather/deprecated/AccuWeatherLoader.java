package com.sylerex.bgtweather.accuweather.deprecated;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.sylerex.bgtweather.service.IClientInterface;
import com.sylerex.bgtweather.service.IServiceInterface;
import com.sylerex.bgtweather.service.Weather;
import com.sylerex.bgtweather.service.WeatherManager;
import com.sylerex.bgtweather.service.database.WeatherStore;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The class use system service to provide loading service.
 * The methods in the class provide requests to the service
 * to ensure the mutual communications are conducted properly.
 *
 * <p/>
 * AccuWeather provide some service to load and parse weather data.
 * In addition to the service, the library also provide something more
 * like database service to manage the weather data.
 */
public class AccuWeatherLoader {

    /**
     * Callback interface to catch the service events.
     */
    public interface WeatherLoadingListener {
        /**
         * Callback to retrieve the service connection event when the service has been connected.
         */
        void onConnected();

        /**
         * Callback to retrieve the service disconnection event when the service has been disconnected.
         */
        void onDisconnected();

        /**
         * Callback to retrieve the loading completed event when the service data download
         * and parsing have finished.
         *
         * @param code The corresponding URL of Accu-Weather cast widget
         */
        void onFinishedLoading(String code);

        /**
         * Callback if the location locate function has been disabled.
         */
        void onLocatingDisabled();

        /**
         * Callback to retrieve the loading failed event when the service met some error
         * while download and parsing the data.
         *
         * @param code     The corresponding URL of Accu-Weather cast widget
         * @param ex_type The error type showing the condition of the loading result failed.
         */
        void onLoadingCanceled(String code, int ex_type);
    }

    /**
     * The log tag
     */
    public static final String TAG = "AccuWeatherLoader";
    /**
     * Weather data URL prefix, which is supplied by Accuweather.
     */
    public static final String ACCU_URL_PREFIX = "http://brog.accu-weather.com/widget/brog/weather-data.asp?";
    /**
     * Weather data URL middle, which is supplied by Accuweather.
     */
    public static final String ACCU_URL_LOCATION_CAST = "location=";
    /**
     * Weather data URL suffix, which is supplied by Accuweather.
     */
    public static final String ACCU_URL_METRIC = "&metric=1"; // for Celsius

    /**
     * Remote interface of the connected weather service.
     */
    private IServiceInterface mService;
    /**
     * The container object to store the {@code WeatherLoadingListener}.
     * The object is initialized by {@code AccuWeatherLoader} setup.
     */
    private WeatherLoadingListener mListener;
    /**
     * Queue of the weather requests of the {@code Weather}s.
     */
    private ArrayList<String> mWeatherRequestQueue = new ArrayList<String>();
    /**
     * Service connection status.
     */
    private boolean mIsConnected = false;
    /**
     * Local database(WeatherStore) object.
     */
    private WeatherStore mProvider = null; // weather provider
    /**
     * The context of caller object.
     */
    private Context mContext;
    /**
     * Remote Service Connection Setting.
     */
    private ServiceConnection mAccuWeatherServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The flag is set before registration and cleared again if registerCallback throws
            // below. In that case onConnected is never delivered.
            mIsConnected = true;
            mService = IServiceInterface.Stub.asInterface(service);
            try {
                // The callback is registered before the listener hears of the connection, so load
                // events can reach it from the moment it may start calling fetchWeather.
                mService.registerCallback(mCallbackBinder); // setup Callback
                mListener.onConnected();
            } catch (RemoteException e) {
                mIsConnected = false;
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            try {
                // A RemoteException here is only printed, so the state is still cleared and the
                // listener still told.
                mService.unregiesterCallback(mCallbackBinder); // withdraw callback
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mIsConnected = false;
            mService = null;
            mListener.onDisconnected();
        }
    };
    /**
     * Remote IPC(Interprocess-Communication) binder object to activate the remote
     * callback, which will be called by the {@code AccuWeatherService}.
     */
    private IClientInterface.Stub mCallbackBinder = new IClientInterface.Stub() {

        // GPS requests sit in the queue under the literal "GPS", but their completion comes back
        // as a URL containing "&slon=". The second branch maps that URL back to the "GPS" entry.
        // The listener is told in every case, even when the code was never queued.
        @Override
        public void loadComplete(String code) throws RemoteException {
            if (mWeatherRequestQueue.contains(code)) {
                mWeatherRequestQueue.remove(code);
            } else if (mWeatherRequestQueue.contains("GPS") && code.contains("&slon=")) {
                mWeatherRequestQueue.remove("GPS");
            }
            mListener.onFinishedLoading(code);
        }

        @Override
        public void canceled(String code, int ex_type) throws RemoteException {
            // A type of 0 is dropped entirely and leaves the queue unchanged. For a GPS code, type
            // 4 reaches the listener as onLocatingDisabled and type 5 as a cancel. Any other type
            // only removes the "GPS" entry, without a callback.
            if (ex_type != 0) { // ignore repeat checked cancel
                if (mWeatherRequestQueue.contains(code)) {
                    mWeatherRequestQueue.remove(code);
                    mListener.onLoadingCanceled(code, ex_type);
                } else if (code.contains("GPS")) {
                    mWeatherRequestQueue.remove("GPS");
                    if (ex_type == WeatherManager.CANCEL_LOCATING_DISABLED) {
                        mListener.onLocatingDisabled();
                    } else if (ex_type == WeatherManager.CANCEL_LOCATING_TIMEOUT) {
                        mListener.onLoadingCanceled(code, ex_type);
                    }
                }
            }
        }

        // Search results are handled by AccuWeatherSearcher; this loader ignores them.
        @Override
        public void onSearchLocationResult(int type, String[] locations,
                                           String[] links) throws RemoteException {
        }
    };

    /**
     * Load the {@code AccuweatherLoader}.
     * Loader should be loaded by the owning context.
     *
     * @param context  The context
     * @param listener {@link #WeatherLoadingListener}
     */
    public AccuWeatherLoader(Context context, WeatherLoadingListener listener) {
        mContext = context;
        // The field starts null, so each loader creates its own WeatherStore here.
        if (mProvider == null) {
            mProvider = new WeatherStore(context); // Weather Provider
        }
        mListener = listener;
    }

    /**
     * Return the connection status of the Loader service.
     *
     * @return true if service is connect, false for not.
     */
    public boolean isConnected() {
        return mIsConnected;
    }

    /**
     * Request for linking the Loader service.
     */
    @SuppressWarnings("deprecation")
    public void requestService() {
        // The flag turns true only in onServiceConnected. It does not guard against a bind that
        // has been requested but has not yet connected.
        if (!mIsConnected) {
            Intent serviceIntent = new Intent(
                    "com.sylerex.bgtweather.service.WeatherService").setPackage("com.sylerex.bgtweather");
            // This extra marks the bind as coming from the loader. AccuWeatherSearcher binds to
            // the same action without it.
            serviceIntent.putExtra("SERVICE", "LOAD");
            mContext.bindService(serviceIntent, mAccuWeatherServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Close the Loader service.
     */
    public void closeService() {
        // unbindService does not call onServiceDisconnected, so mIsConnected and mService are
        // cleared here.
        if (mIsConnected) {
            try {
                mService.unregiesterCallback(mCallbackBinder);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mContext.unbindService(mAccuWeatherServiceConnection);
            mIsConnected = false;
            mService = null;
        }
    }

    /**
     * Set update interval time for updating the weather casts.
     * The service will regularly update the weather data by the given interval time.
     * When the time is set to 0, the service will cancel the automatic update function.
     *
     * @param repeatTime The interval time while the service update the weather data.
     */
    public void setUpdateInterval(long repeatTime) {
        // The interval is sent to the service as a broadcast, not over the binder, so it works
        // without a connection. Any value of 0 or less sends "CANCEL"; for example 3600000 sends
        // "SET" with that repeatTime.
        Intent timerIntent = new Intent("com.sylerex.bgtweather.service.WeatherService").setPackage("com.sylerex.bgtweather");
        if (repeatTime > 0) {
            timerIntent.putExtra("repeatTime", repeatTime);
            timerIntent.putExtra("update_type", "SET");
        } else {
            timerIntent.putExtra("update_type", "CANCEL");
        }
        mContext.sendBroadcast(timerIntent);
    }

    /**
     * Cancel the download request to the connected service.
     * The service will stop the code unfinished data download.
     *
     * @param weather The corresponding weather data of the cancel request.
     */
    public void cancelLoading(Weather weather) {
        // The "url" value is the key used in the request queue and in the service calls.
        String code = weather.getWeatherValue("url");
        cancelLoading(code);
    }

    /**
     * Cancel the download request to the connected service.
     * The service will stop the code unfinished data download.
     *
     * @param code The corresponding code of the cancel request.
     */
    public void cancelLoading(String code) {
        // The entry leaves the local queue before the remote call, so it is gone even if that call
        // fails or the service is disconnected. A later fetchWeather for the same code will then
        // load again.
        mWeatherRequestQueue.remove(code);
        try {
            if (mService != null) {
                mService.cancel(code);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancel all the download request to the connected service.
     * The service will stop all unfinished data download.
     */
    public void cancelLoadingAll() {
        // The try wraps the whole loop, so the first RemoteException skips the cancels still left.
        // The queue is not cleared here; entries leave it only through the canceled callback.
        try {
            int length = mWeatherRequestQueue.size();
            for (int i = 0; i < length; i++) {
                mService.cancel(mWeatherRequestQueue.get(i));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Return the URL of AccuWeather Cast Widget, which is obtain from AccuWeather search.
     * <p/>
     * Example of an URL of AccuWeather Cast Widget is as follows:
     * http://brog.accu-weather.com/widget/brog/weather-data.asp?location=cndt103506_1_al&metric=1
     *
     * @param code          The corresponding URL of Accu-Weather cast widget
     * @param isDegreeCels The Celsius flag.
     * @return The obtained AccuWeather Cast Widget URL.
     */
    public static String getAccuWeatherURL(String code, boolean isDegreeCels) {
        String url;
        try {
            // URLEncoder turns spaces into '+'. For example, "new york" gives
            // "...weather-data.asp?location=new+york&metric=1". The metric suffix is appended only
            // when isDegreeCels holds.
            url = ACCU_URL_PREFIX + ACCU_URL_LOCATION_CAST +
                    URLEncoder.encode(code,"UTF-8") + (isDegreeCels ? ACCU_URL_METRIC : "");
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this fallback is not expected to
            // run. It only escapes spaces, as %20.
            e.printStackTrace(); // ignore Unsupported Exception

            url = ACCU_URL_PREFIX + ACCU_URL_LOCATION_CAST +
                    code.replace(" ", "%20") + (isDegreeCels ? ACCU_URL_METRIC : "");
        }
        return url;
    }

    /**
     * Fetch weather data by the requesting weatherData.
     * <p/>
     * This loading working as GPS locating location manner if the given url is GPS.
     * The callback function would be called latter when the loading task finished.
     *
     * @param weather The weather data with the corresponding weather code which would be load
     *                from Accu-weather.
     */
    public void fetchWeather(Weather weather) {
        String code = weather.getWeatherValue("url");
        // Every location-based URL collapses to one "GPS" key. Only one GPS load is outstanding at
        // a time, and the service receives "GPS" rather than the URL.
        if (code.contains("&slon=")) {
            code = "GPS";
        }
        // A code already in the queue is not loaded again until its completion or cancel arrives.
        // The entry is added before the remote call and leaves again if that call throws.
        if (!(mWeatherRequestQueue.contains(code))) { // avoid repeat loading of fetch Weather
            mWeatherRequestQueue.add(code);
            try {
                mService.load(code);
            } catch (RemoteException e) {
                mWeatherRequestQueue.remove(code);
                e.printStackTrace();
            }
        }
    }

    /**
     * Remove the selected weather from the database.
     *
     * @param weather The data of weather which will be deleted.
     */
    public void removeWeather(Weather weather) {
        // This works on the local store only and needs no service connection.
        mProvider.deleteWeather(weather);
    }

    /**
     * Rearrange the weathers array.
     * Location of the weather would be re-arranged by the given sequence order.
     *
     * @param orderArray The array to store the widget location sequence.
     */
    public void rearrange(int[] orderArray) {
        // Like removeWeather, this goes to the local store and needs no connection.
        mProvider.rearrangeWeathers(orderArray);
    }

}
