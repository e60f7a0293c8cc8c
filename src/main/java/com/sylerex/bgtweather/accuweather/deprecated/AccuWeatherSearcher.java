package com.sylerex.bgtweather.accuweather.deprecated;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.sylerex.bgtweather.service.IClientInterface;
import com.sylerex.bgtweather.service.IServiceInterface;

/**
 * The class use system service to provide search service.
 * The methods in the class provide requests to the service
 * to ensure the mutual communications are conducted properly.
 *
 * <p/>
 * AccuWeather provide some service to load and parse weather data.
 * In addition to the service, the library also provide something more
 * like database service to manage the weather data.
 */
public class AccuWeatherSearcher {
    /**
     * Callback interface to catch the service events.
     */
    public interface LocationSearchListener {
        /**
         * Callback to retrieve the service connection event when the service has been connected.
         */
        void onConnected();

        /**
         * Callback to retrieve the search result from the server when the search task has finished.
         *
         * @param length    The length of the location set of the search result
         * @param locations The search result.
         * @param links     The search result link.
         */
        void onSearchResult(int length, String[] locations, String[] links);
    }

    /**
     * The log tag
     */
    public static final String TAG = "bgtWeather.accuWeatherSearcher";
    /**
     * Remote interface of the connected weather service.
     */
    private IServiceInterface mService;
    /**
     * The container object to store the {@code LocationSearchListener}
     * The object is initialized by {@code AccuWeatherSearcher} setup.
     */
    private LocationSearchListener mListener;
    /**
     * Service connection status
     */
    private boolean mIsConnected = false;
    /**
     * The context of caller object
     */
    private Context mainContext;
    /**
     * Remote Service Connection Setting.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The flag is set before registration, so it stays true even if registerCallback
            // throws and onConnected never arrives.
            mIsConnected = true;
            mService = IServiceInterface.Stub.asInterface(service);
            try {
                mService.registerCallback(mCallbackBinder); // setup callback
                mListener.onConnected();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // Unlike the loader, the listener is not told of a disconnect; its interface has no such
        // callback.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            try {
                mService.unregiesterCallback(mCallbackBinder); // withdraw callback
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mIsConnected = false;
            mService = null;
        }
    };
    /**
     * Remote IPC(Interprocess-Communication) binder object to activate the remote
     * callback, which will be called by the {@code AccuWeatherService}.
     */
    private IClientInterface.Stub mCallbackBinder = new IClientInterface.Stub() {

        // Load and cancel events are handled by AccuWeatherLoader; the searcher ignores both.
        @Override
        public void loadComplete(String code) throws RemoteException {
            // Do nothing
        }

        @Override
        public void canceled(String code, int ex_type) throws RemoteException {
            // Do nothing
        }

        @Override
        public void onSearchLocationResult(int length, String[] locations,
                                           String[] codes) throws RemoteException {
            // length is passed on as the service sent it and is not checked against the array
            // sizes. The service's codes arrive at the listener as its links parameter.
            mListener.onSearchResult(length, locations, codes);
        }
    };

    /**
     * Load the {@code AccuweatherSearcher}.
     * Searcher should be loaded by the owning context.
     *
     * @param context  The context
     * @param listener {@link #LocationSearchListener}
     */
    public AccuWeatherSearcher(Context context, LocationSearchListener listener) {
        mainContext = context;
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
    public void requestService() {
        if (!mIsConnected) {
            Intent serviceIntent = new Intent(
                    "com.sylerex.bgtweather.service.WeatherService").setPackage("com.sylerex.bgtweather");
            // No "SERVICE" extra is added here, unlike the loader's bind.
            mainContext.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Close the Loader service.
     */
    public void closeService() {
        if (mIsConnected) {
            try {
                mService.unregiesterCallback(mCallbackBinder);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mainContext.unbindService(mServiceConnection);
        }

        // The flag is cleared even when no connection existed. unbindService does not trigger
        // onServiceDisconnected, and without this reset a later requestService would never bind
        // again. mService keeps its old value.
        mIsConnected = false;
    }

    /**
     * Search location by the given location keyword.
     * The search result would be returned by the callback interface
     * {@code LocationSearchListener#onSearchResult(int, String[], String[])}.
     *
     * @param locationKeyword The location keyword.
     */
    public void searchLocation(String locationKeyword) {
        // While not connected, the search is dropped silently and no result callback ever comes.
        if (mIsConnected) {
            try {
                mService.searchLocation(locationKeyword);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
