/*
 * Runs the main weather screen: weather-art and information flippers over a background video, with
 * an optional map whose points follow the stored locations. Service callbacks and activity results
 * queue Runnables in mViewUpdateQueue and send MESSAGE_UPDATE_WEATHERVIEW; mHandler runs one task
 * per message on the main thread and re-sends the message with a delay while FlipperController is
 * flipping. WeatherStore holds the locations by position, capped at 25, and position 0 cannot be
 * removed. onCreate builds the views and binds the service, onStart runs initialPreset only on the
 * first start, onResume restarts transitions, and onPause saves the settings.
 */
package com.sylerex.bgtweather;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.sylerex.bgtweather.accuweather.WeatherViewAdapter;
import com.sylerex.bgtweather.service.Weather;
import com.sylerex.bgtweather.service.WeatherManager;
import com.sylerex.bgtweather.service.WeatherService;
import com.sylerex.bgtweather.service.database.WeatherDBHelper;
import com.sylerex.bgtweather.service.database.WeatherProvider;
import com.sylerex.bgtweather.service.database.WeatherStore;
import com.sylerex.bgtweather.util.TimeUtil;
import com.sylerex.bgtweather.view.CustomButton;
import com.sylerex.bgtweather.view.MainLayout;
import com.sylerex.bgtweather.weatherview.Animations;
import com.sylerex.bgtweather.weatherview.InformationView;
import com.sylerex.bgtweather.weatherview.TextViewScroller;
import com.sylerex.bgtweather.weatherview.ThemeInfo;
import com.sylerex.bgtweather.weatherview.ThemeManager;
import com.sylerex.bgtweather.weatherview.WeatherVideoView;
import com.sylerex.bgtweather.weatherview.WeatherView;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Extends MapActivity so it can host the MapView background. It is its own View.OnClickListener
 * only for the two zoom buttons, and its own AdListener for the banner's callbacks, which here
 * only log.
 */
public class MainActivity extends MapActivity implements View.OnClickListener, AdListener {
    public static final String ACTION = "com.sylerex.demo.weather";
    public static final int REQUEST_FLIP = 3;
    private static final String sPaymentString = "paid";
    /**
     * Theme package names read from R.array.pay_package in the ad setup posted by onCreate. When
     * the current theme package is in this list, both ad views are hidden and sIsNeedToShowAds is
     * false. It stays null until that posted runnable has run.
     */
    private static List<String> sPayPackage = null;
    /**
     * Static so that the static connectChanged can reach the banner. onResume looks it up again if
     * it is null, and onDestroy sets it back to null.
     */
    private static AdView sAdView;
    /**
     * Chooses the default theme package in onCreate when no theme is saved: WONDER_LAND_PACKAGE
     * when true, the app's own package when false.
     */
    private static boolean sIsGBCWeather = false;
    /**
     * Set from the pay-package check in onCreate and after a theme change; onResume and
     * connectChanged show the banner only while this is true.
     */
    private static boolean sIsNeedToShowAds = true;

    public static final String TAG = "bgtWeather.Activity";
    public static final String PREFS_NAME = "SylerexWeatherPrefsFile";

    /**
     * Keys into the PREFS_NAME preferences. onPause writes the units, update index, notify flag,
     * zoom, map mode, satellite flag, position and theme values under these keys.
     */
    public static final String PREFERENCES_KEY_DEGREE_UNIT = "degree";
    public static final String PREFERENCES_KEY_WINDSPEED_UNIT = "windspeed";
    public static final String PREFERENCES_KEY_UPDATESET = "update";
    public static final String PREFERENCES_KEY_UPDATE_NOTIFICATION = "notify";
    public static final String PREFERENCES_KEY_CURRENT_POSITION = "curr_pos";
    public static final String PREFERENCES_KEY_MAPMODE = "mapmode";
    public static final String PREFERENCES_KEY_MAPZOOMLEVEL = "zoom";
    public static final String PREFERENCES_KEY_SATELLITE = "satellite";

    public static final String PREFERENCES_KEY_THEME_PACKAGENAME = "curr_theme_package";
    public static final String PREFERENCES_KEY_THEME_COUNT = "theme_count";
    public static final String PREFERENCES_KEY_IS_PACKAGE_CHANGED = "package_install_remove";
    public static final String PREFERENCES_KEY_IS_FIRST_LAUNCH = "ap_first_launch";


    /**
     * The id of the update notification; onResume cancels it, and so does selectedSetNotifyEnabled
     * when notifications are turned off.
     */
    public static final int NOTIFICATION_ID = 13158496;


    /**
     * These ids double as the menu order in onCreateOptionsMenu and as keys into mMenuDrawables;
     * MENU_ID_ABOUT is also the dialog id passed to showDialog and onCreateDialog.
     */
    public static final int MENU_ID_LOCATION = 0;
    public static final int MENU_ID_UPDATE = 1;
    public static final int MENU_ID_REMOVE = 2;
    public static final int MENU_ID_THEMESELECTED = 3;
    public static final int MENU_ID_SETTING = 4;
    public static final int MENU_ID_ABOUT = 5;
    public static final int MENU_ID_DEMO = 6;
    /**
     * Request code for SettingActivity. The search, reorder and theme activities are started with
     * 0 and their results are told apart by the action of the returned intent.
     */
    public static final int SETTING_BACK = 1;

    // message id
    public static final byte MESSAGE_START_VIEW_TRANSITION = 1;
    /**
     * arg1 carries the position to centre on the map; the handler switches the background mode
     * first, then moves the map if map mode is on.
     */
    public static final byte MESSAGE_START_BACKGROUND_DISPLAY = 2;
    /**
     * Each message of this kind runs at most one task from mViewUpdateQueue, so senders send one
     * message for each task they queue.
     */
    public static final byte MESSAGE_UPDATE_WEATHERVIEW = 17;
    public static final byte MESSAGE_REARRANGE = 49;
    public static final byte MESSAGE_INITIAL_FIRST_TIME = 112;
    /**
     * arg1 is the store position and arg2 the cancel type; both cancel messages wait until no flip
     * is running, then show the cancel message on that position.
     */
    public static final byte MESSAGE_WEATHER_CANCELED_EXCEPTION = 32;
    public static final byte MESSAGE_WEATHER_CANCELED_BY_USER = 33;
    public static final byte MESSAGE_SHOW_NO_LOCATION_PROVIDER = 84;
    public static final byte MESSAGE_SWITCH_TO_ZOOMABLE = 85;
    public static final byte MESSAGE_DISMISS_PROGRESS_DIALOG = 80;
    public static final byte MESSAGE_DEBUG = 127;

    // others
    public static final String INTENT_ACTION_NAME_SEARCH = "search";
    /**
     * Actions set on the intents returned to onActivityResult; the branch taken there depends on
     * which one comes back.
     */
    public static final String INTENT_ACTION_NAME_ARRANGE = "reorder";
    public static final String INTENT_ACTION_THEME_CHANGED = "themes_changed";
    public static final String INTENT_DATA_LOCATION_NAME = "name";
    public static final String INTENT_DATA_LOCATION_CODE = "code";
    public static final String INTENT_DATA_LOCATION_NAME_ARRAY = "cityarray";
    public static final String INTENT_DATA_LOCATION_ORDER_ARRAY = "orderarray";

    /**
     * Extra key for the theme package chosen in the theme activity;
     * INTENT_DATA_PLUGIN_PACKAGENAMES carries the package list sent to it.
     */
    public static final String INTENT_DATA_THEMES = "plugin_selected_package";
    public static final String INTENT_DATA_PLUGIN_PACKAGENAMES = "plugin_packages";
    private static final String WONDER_LAND_PACKAGE = "com.sylerex.weather.themeplus.wonderland";

    /**
     * Indexed by the numeric "weathericon" value in startToScrollWeatherDescription; loaded from
     * resources in onCreate.
     */
    public static String[] sWeatherTypeDescription;

    // View fields
    RelativeLayout mWeatherVideoView;
    /**
     * The weather-art views and the information views are added in pairs by AddViewToFlipperTask,
     * so both flippers hold the same number of pages in the same order.
     */
    ViewFlipper mWeatherViewFlipper, mInformationViewFlipper;
    View mMapShader;
    MapView mGoogleMapView;
    MapController mMapController;
    /**
     * One overlay item for each entry in mLocationPoints, kept at the same index; the two are
     * added to and removed from together.
     */
    MapDotItemizedOverlay mItemizedOverlay;
    CustomButton mZoomInButton;
    CustomButton mZoomOutButton;

    /**
     * Owns page flipping and view updates; isFlipping is what the handler checks before it touches
     * views, and getViewIndex gives the store position on screen.
     */
    FlipperController mFlipperController;
    WeatherManager mWeatherService;
    WeatherStore mStore;
    Dialog mDialog;
    View mAboutDialog;
    private ImageView mAdBgtView;

    /**
     * Restored from preferences in onCreate, replaced by a VIEW intent in onStart, clamped to the
     * weather count in initialPreset and saved again in onPause.
     */
    private int mLastViewedPosition;
    /**
     * Guarded by synchronizing on the list itself: service callbacks and activity results add to
     * it, and the handler removes one Runnable per MESSAGE_UPDATE_WEATHERVIEW.
     */
    LinkedList<Runnable> mViewUpdateQueue;
    /**
     * Map points are created lazily, so a store position may have no point. mLocationIndexMap maps
     * store position to an index in this list and in the overlay; for example, with points only
     * for positions 0 and 3, the map is {0→0, 3→1}.
     */
    ArrayList<GeoPoint> mLocationPoints;
    Hashtable<Integer, Integer> mLocationIndexMap;
    /**
     * The permutation returned by the reorder activity; rearrangeViewsAndPreset overwrites it with
     * the identity while it applies it to the map keys.
     */
    int[] mReorderArray;
    /**
     * Set when the position-0 weather is refreshed, so the next displayLocationOnMap(0) rebuilds
     * that point from the new coordinates and then clears it.
     */
    boolean isCurrentLocationUpdated = false;
    /**
     * Cleared only by removeWeatherAt, so onViewRemovedAt drops map data only for removals made
     * through the remove menu; the callback sets it back to true each time.
     */
    boolean isDoNotRemove = true;

    private int mDegreeUnit;
    private int mWindspeedUnit;

    /**
     * True for background index 1 (map) or 2 (satellite map), false for 0, which shows the weather
     * art and video.
     */
    boolean mMapMode;
    private boolean mSatelliteMode;
    private boolean mNotifyEnabled;
    /**
     * Index from the settings screen; selectedSetUpdateInterval turns 1 to 6 into hours, and 0
     * cancels the scheduled updates.
     */
    private int mUpdateSetting;

    /**
     * Set when a search result arrives so the next onResume does not re-send the start-transition
     * and background messages.
     */
    private boolean isResumedFromResult = false;
    /**
     * While true, UpdateViewTask updates a page without a transition; it is set in onStop and
     * showArrangeActivity and cleared in onStart.
     */
    boolean isStopped = false;
    /**
     * Set to false at the end of onResume and back to true in onDestroy; onStart runs
     * initialPreset only while it is true.
     */
    private boolean isFirstTime = true;
    private SharedPreferences mPreferences;

	/**
	 * Tracked separately from the map's own zoom: the buttons stop at 20 going in and 5 going out
	 * and then jump to 21 or 4.
	 */
	int mZoomLevel;
    /**
     * The theme count last seen, stored so getThemeInfo can show a toast when more themes are
     * installed than on the last run.
     */
    private int mPluginCount;
    /**
     * Set in onActivityResult when a different theme is chosen; onResume then unloads the bitmaps
     * and calls replaceTheme once.
     */
    private boolean mReplaceTheme = false;
    private String[] mThemePackageNames;
    private String mThemePackageName = "";
    private ThemeManager mThemeManager;
    private Hashtable<Integer, Drawable> mMenuDrawables;
    private static boolean sIsApFirstLaunch;

    /**
     * Width limits above which the city name and the weather description start scrolling, and the
     * pixel step of each scroll tick, all read from integer resources in onCreate.
     */
    private int mWeatherTextSizeToScroll;
    private int mTextSizeToScroll;
    private int mRightGravityX;
    int mTextScrollStep;

    /**
     * Private handler message ids for the text scrolling; they are cleared on flips and in onPause
     * so that scrolling stops with the page it belongs to.
     */
    private static final int MESSAGE_SCROLL_CITY_NAME = 999;
    private static final int MESSAGE_SCROLL_WEATHER_DESCRIPTION = 9999;
    private static final int MESSAGE_SCROLL_INITIAL_WEATHER_DESCRIPTION = 8888;

    private boolean mIsThemeExist = false;
    private boolean mIsPackageChanged = false;
    private BufferedWriter mLogWriter = null;

    /**
     * City codes queued for creation but not yet added to the store. It stops the same city from
     * being queued twice and counts toward the 25-location cap until createWeatherViewByCode
     * removes it.
     */
    ArrayList<String> mWeatherPendingList = new ArrayList<String>();
    /**
     * FlipperController callbacks: they stop and restart text scrolling around flips, keep the
     * remove menu and map in step with the page shown, and drop map data for removed pages.
     */
    private FlipperController.FlipListener mFlipperListener = new FlipperController.FlipListener() {
        @Override
        public void onFlippingFromTo(int fromIndex, int toIndex) {
            // Stops scrolling of the text on the page being left; the new page's text scrolling is
            // started again in onFlippingEndAt.
            mHandler.removeMessages(MESSAGE_SCROLL_CITY_NAME);
            mHandler.removeMessages(MESSAGE_SCROLL_WEATHER_DESCRIPTION);
        }
        
        @Override
        public void onFlippingEndAt(int viewIndex) {
            // Position 0 cannot be removed, so the remove item is disabled there and enabled on
            // every other page.
            if (mRemoveMenu != null) mRemoveMenu.setEnabled((viewIndex != 0));
            if (mMapMode) displayLocationOnMap(viewIndex);
            
            // The current information view belongs to the page just reached, so its city and
            // description start scrolling.
            InformationView iview = (InformationView) mInformationViewFlipper.getCurrentView();
            startToScrollCityName(iview.getWeatherText(R.id.textview_city_name));
            startToScrollWeatherDescription(iview.getWeatherText(R.id.textview_weather_description));
        }
        
        @Override
        public void onViewRemovedAt(int pos) {
            // Drops the removed position's map point, overlay item and key, then renumbers the
            // rest. For example, with {0→0, 2→1, 3→2} and position 2 removed, point 1 goes and
            // updateIndexMapValue turns the map into {0→0, 2→1}.
            if (!isDoNotRemove){
            	Integer index = mLocationIndexMap.get(pos);
            	if (index != null) {
            		mLocationIndexMap.remove(pos);
            		// intValue() makes this remove by index rather than remove the Integer object,
            		// which the list would look for with equals and not find.
            		mLocationPoints.remove(index.intValue());
            		mItemizedOverlay.removeOverlay(index);
            		updateIndexMapValue(pos, index);
            	}	
            }
            // Removing a page frees a slot below the 25-location cap, so adding is allowed again.
            if (mStore.getWeatherCount() < 25) {
                mAddMenu.setEnabled(true);
            }
            isDoNotRemove = true;
        }
        
        @Override
        public void onPressedMoving(float deltaX, float deltaY) {
            // While the map is the background, dragging across the flipper pans the map by the
            // same distance.
            if (mMapMode) mMapController.scrollBy((int) deltaX, (int) deltaY);
        }
    };
    MenuItem mAddMenu;
    MenuItem mRemoveMenu;
    /**
     * WeatherManager callbacks. They only queue tasks or send handler messages, so all view
     * changes happen later, when mHandler runs them.
     */
    private WeatherManager.WeatherServiceListener mWeatherServiceListener = new WeatherManager.WeatherServiceListener() {
        @Override
        public void onWeatherFetched(String url) {
        	 // The delay grows with the queue, spacing out the updates: with 2 tasks queued it is
        	 // 2 × 50 + 100 = 200 ms. The -1 destination is unused because the task finds its
        	 // position from the url.
        	 synchronized (mViewUpdateQueue) {
                 mViewUpdateQueue.add(new UpdateViewTask(-1, url));
                 long delay = mViewUpdateQueue.size() * 50 + 100;
                 mHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_WEATHERVIEW, delay);
                 Log.d(TAG, "finished loading, queue size : " + mViewUpdateQueue.size() + ", delay : " + delay);
             }
        }
        
        @Override
        public void onSearchResult(int type, String[] names, String[] ids) {
        }
        
        @Override
        public void onLocatingDisabled() {
            // Position 0 is the located entry, so a disabled location provider is recorded there,
            // shown as a cancel message, and followed by the dialog that opens the location
            // settings.
            updateCancelStatusOfWeather(0, WeatherManager.CANCEL_LOCATING_DISABLED);
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_WEATHER_CANCELED_EXCEPTION, 0, 0));
            mHandler.sendEmptyMessage(MESSAGE_SHOW_NO_LOCATION_PROVIDER);
        }
        
        @Override
        public void onFetchCanceled(String url, int ex_type) {
            // The store position of the cancelled url; updateCancelStatusOfWeather returns false
            // for a position out of range or a cancel made by the client, and then no message is
            // sent.
            int pos = mStore.getIdOfWeather(url);
            Log.e(TAG, "weather fetch cancelled : " + pos +"; ex_type="+ex_type);
            if (updateCancelStatusOfWeather(pos, ex_type)) mHandler
                .sendMessage(mHandler.obtainMessage(MESSAGE_WEATHER_CANCELED_EXCEPTION, pos, ex_type));
        }
        
        @Override
        public void onDisconnected() {
            // Pending view updates are dropped on disconnect, together with any update message
            // already queued in the handler.
            synchronized (mViewUpdateQueue) {
                mViewUpdateQueue.clear();
                mHandler.removeMessages(MESSAGE_UPDATE_WEATHERVIEW);
            }
        }
        
        @Override
        public void onConnected() {
            // On the very first launch, an update index of 0 or 4 is replaced by the four-hour
            // schedule. Index 4 means 2^(4−2) = 4 hours in selectedSetUpdateInterval, the same
            // interval setUpdateTimeToFour sends.
            if (sIsApFirstLaunch && (mUpdateSetting == 0 || mUpdateSetting == 4)) {
            	SettingActivity.setUpdateFrequencyIndex(getApplicationContext());
            	setUpdateTimeToFour();
            }
            // An empty store means there is no location yet, so the handler creates the located
            // entry and its three pages.
            if (mStore.getWeatherCount() == 0) {
                mHandler.sendEmptyMessage(MESSAGE_INITIAL_FIRST_TIME);
            }
            // A static flag shared with WeatherDBHelper; when it is set, every stored weather is
            // fetched again once, and the flag is cleared so the next connection does not repeat
            // this.
            if (WeatherDBHelper.sIsNeedToUpdateAll) {
            	int count = mStore.getWeatherCount();
            	for (int i = 0; i < count; i++) {
            		Weather w = mStore.getWeatherAtId(i);
            		mWeatherService.fetchWeather(w);
            	}
            	WeatherDBHelper.sIsNeedToUpdateAll = false;
            }
        }
    };
    
    /**
     * Debounces the zoom buttons: onClick clears it, and MESSAGE_SWITCH_TO_ZOOMABLE sets it back
     * after 400 ms.
     */
    boolean isZoomable = true;
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Everything here runs on the main thread. Cases that touch pages first check
            // isFlipping and re-send themselves later instead of changing views during a flip.
            switch (msg.what) {

                case MESSAGE_INITIAL_FIRST_TIME: {
                    createInitialView();
                    break;
                }

                case MESSAGE_START_BACKGROUND_DISPLAY: {
                    toggleMapMode(mMapMode);
                    if (mMapMode) {
                        displayLocationOnMap(msg.arg1);
                    }
                    break;
                }

                case MESSAGE_WEATHER_CANCELED_EXCEPTION:
                case MESSAGE_WEATHER_CANCELED_BY_USER: {
                    // Waits 100 ms more than 100 ms times the queue length; with 1 task queued,
                    // the message is sent again after 200 ms.
                    if (mFlipperController.isFlipping()) {
                        long delay = (mViewUpdateQueue.size() + 1) * 100;
                        sendMessageDelayed(obtainMessage(msg.what, msg.arg1, msg.arg2), delay);
                    } else {
                    	mFlipperController.showCancelMessageAt(msg.arg1);
                    }
                    break;
                }

                case MESSAGE_START_VIEW_TRANSITION: {
                    // arg2 is 1 only from initialPreset, which adds three pages around the last
                    // position; child 1 is the middle page, the one for that position.
                    if (msg.arg2 == 1) {
                        mInformationViewFlipper.setDisplayedChild(1);
                        mWeatherViewFlipper.setDisplayedChild(1);
                    }
                	InformationView iview = (InformationView) mInformationViewFlipper.getCurrentView();
                    if (iview != null) {
                    	startToScrollCityName(iview.getWeatherText(R.id.textview_city_name));
                        startToScrollWeatherDescription(iview.getWeatherText(R.id.textview_weather_description));
                    }

                    // arg1 is the position shown; at 0 the remove item is disabled, since the
                    // located entry cannot be removed.
                    if (mRemoveMenu != null && msg.arg1 == 0) {
                        mRemoveMenu.setEnabled(false);
                    }
                    break;
                }

                case MESSAGE_REARRANGE: {
                    if (mFlipperController.isFlipping()) {
                        long delay = getViewUpdateSyncDelay();
                        sendEmptyMessageDelayed(MESSAGE_REARRANGE, delay);
                    } else
                        rearrangeViewsAndPreset();
                    break;
                }

                case MESSAGE_UPDATE_WEATHERVIEW: {
                    if (mFlipperController.isFlipping()) {
                        long delay = getViewUpdateSyncDelay();
                        sendEmptyMessageDelayed(MESSAGE_UPDATE_WEATHERVIEW, delay);
                    } else {
                        synchronized (mViewUpdateQueue) {
                        	// Only one task is run per message; the other tasks wait for the
                        	// messages sent when they were queued.
                        	if ((mViewUpdateQueue != null) && (!mViewUpdateQueue.isEmpty())) {
                        		Runnable r = mViewUpdateQueue.remove();
                        		r.run();
                            }
                        }
                    }
                    break;
                }
                
                case MESSAGE_SWITCH_TO_ZOOMABLE: {
                	isZoomable = true;
                	break;
                }
                
                case MESSAGE_SHOW_NO_LOCATION_PROVIDER: {
                    handledShowProviderNotFoundDialog();
                    break;
                }

                case MESSAGE_DISMISS_PROGRESS_DIALOG: {
                    mDialog.dismiss();
                    break;
                }
                // A scroll tick: arg1 is the distance to scroll and arg2 the delay between ticks.
                // Once the scroll position reaches arg1, startToScrollCityName resets the text and
                // starts over.
                case MESSAGE_SCROLL_CITY_NAME: {
                    TextView view = (TextView)msg.obj;
                    view.scrollBy(mTextScrollStep, 0);
                    int offset = msg.arg1;
                    // Ticks go on while some distance is left; when the view has scrolled exactly
                    // arg1 or more, the loop restarts from the beginning.
                    if (offset - view.getScrollX() > 0) {
                        sendMessageDelayed(obtainMessage(MESSAGE_SCROLL_CITY_NAME, offset, msg.arg2, view), msg.arg2);    
                    } else {
                        startToScrollCityName(view);
                    }
                    break;
                }
                // Used when the view had no width yet; the scroll is reset and normal ticks start
                // a second later, with arg2 set to 1.
                case MESSAGE_SCROLL_INITIAL_WEATHER_DESCRIPTION: {
                    TextView iniView = (TextView) msg.obj;
                    iniView.scrollTo(0, 0);
                    sendMessageDelayed(obtainMessage(MESSAGE_SCROLL_WEATHER_DESCRIPTION, msg.arg1, 1, iniView), 1000);
                    break;
                }
                // The description ticks every 150 ms; arg2 is a tick counter raised by one each
                // time, and arg1 is the distance to scroll.
                case MESSAGE_SCROLL_WEATHER_DESCRIPTION: {
                    TextView viewWeather = (TextView)msg.obj;
                    viewWeather.scrollBy(mTextScrollStep, 0);
                    int offsetWeather = msg.arg1;
                    int remnant = offsetWeather - viewWeather.getScrollX();
                    // Unlike the city name, this goes on with a remaining distance of exactly 0
                    // and restarts only once it has scrolled past arg1.
                    if (remnant >= 0) {
                        sendMessageDelayed(obtainMessage(MESSAGE_SCROLL_WEATHER_DESCRIPTION, offsetWeather, msg.arg2+1, viewWeather), 150);    
                    } else {
                        startToScrollWeatherDescription(viewWeather);
                    }
                    break;
                }
            }
        }

        // Retry delay for messages that found a flip running: 100 ms for each queued task plus
        // one, so 100 ms with an empty queue.
        private long getViewUpdateSyncDelay() {
            synchronized (mViewUpdateQueue) {
            	return (mViewUpdateQueue.size() + 1) * 100;
            }
        }
    };
    /**
     * Click handler shared by the weather views through WeatherViewAdapter: the detail and
     * forecast buttons open a link, and the update area refreshes the page shown.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_detail:
                case R.id.image_forecast_weather_icon:
                case R.id.button_accuweather: {
                    // The current-conditions button reads "current_url"; the detail button and the
                    // forecast icon read "forecast_url".
                    String urlKey = (v.getId() == R.id.button_accuweather) ? "current_url" : "forecast_url";
                    Weather weather = mStore.getWeatherAtId(mFlipperController.getViewIndex());

                    if (weather != null && weather.hasData()) {
                        // Only the first "current" in the link becomes "details"; nothing is
                        // opened until the weather has data.
                        String link = weather.getWeatherValue(urlKey).replaceFirst("current", "details");
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(link));
                        startActivity(intent);
                    }
                    break;
                }

                case R.id.image_update_area: {
                    // A null url puts UpdateViewTask in its manual mode: it refetches the weather
                    // at this position and starts the update animation.
                    mHandler.post(new UpdateViewTask(mFlipperController.getViewIndex(), null));
                    break;
                }
            }
        }
    };

    /**
     * Order matters here: preferences and theme first, then the settings, map, video, flippers and
     * queue, and last the WeatherManager, whose callbacks use all of these.
     */
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate!!!");
        long s = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bgtweather_layout);
        
        //SharedPreferences
        mPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The theme name and count are written back right away, since getThemeInfo may have
        // changed them.
        SharedPreferences.Editor edit = mPreferences.edit();
        if (sIsGBCWeather) {
            mThemePackageName = mPreferences.getString(PREFERENCES_KEY_THEME_PACKAGENAME, WONDER_LAND_PACKAGE);    
        } else {
            mThemePackageName = mPreferences.getString(PREFERENCES_KEY_THEME_PACKAGENAME, getApplicationContext().getPackageName());
        }
        mPluginCount = mPreferences.getInt(PREFERENCES_KEY_THEME_COUNT, 0);
        mIsPackageChanged = mPreferences.getBoolean(PREFERENCES_KEY_IS_PACKAGE_CHANGED, false);
        // True until the first onPause writes false; onConnected reads it to set up the first
        // update schedule.
        sIsApFirstLaunch = mPreferences.getBoolean(PREFERENCES_KEY_IS_FIRST_LAUNCH, true);
        // May reset mThemePackageName to the app's own package when the saved theme is missing,
        // and updates mPluginCount.
        getThemeInfo();
        edit.putString(PREFERENCES_KEY_THEME_PACKAGENAME, mThemePackageName);
        edit.putInt(PREFERENCES_KEY_THEME_COUNT, mPluginCount);
        edit.commit();
		
		//AdMob
        mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				mAdBgtView = (ImageView) findViewById(R.id.ad_bgt);
		          AdRequest adRequest = new AdRequest();
		          // Marks the emulator as a test device for this request.
		          adRequest.addTestDevice(AdRequest.TEST_EMULATOR); 
		          
		          sAdView = (AdView) findViewById(R.id.ad);
		          sAdView.loadAd(adRequest);
		          sAdView.setAdListener(MainActivity.this);
		          
		          if (sAdView != null) {
		        	  // A paid theme hides both the banner and mAdBgtView; otherwise mAdBgtView
		        	  // shows, and the banner shows only while a network is connected.
		        	  sPayPackage = Arrays.asList(getResources().getStringArray(R.array.pay_package));
		        	  if (sPayPackage.contains(mThemePackageName)) {
		        		  sAdView.setVisibility(View.GONE);
		        		  mAdBgtView.setVisibility(View.GONE);
		        		  sIsNeedToShowAds = false;
		        	  } else {
		        		  sIsNeedToShowAds = true;
		        		  mAdBgtView.setVisibility(View.VISIBLE);
		        		  if (checkConnectivity()) {
		        			  sAdView.setVisibility(View.VISIBLE);
		        		  } else {
		        			  sAdView.setVisibility(View.GONE);
		        		  }
		        	  }
		          }
			}
		});

        
        // Loaded before any page is built, because the description scrolling indexes it by icon
        // code.
        sWeatherTypeDescription = getResources().getStringArray(R.array.weather_type_description);
        mStore = new WeatherStore(getApplicationContext());
        mLastViewedPosition = mPreferences.getInt(PREFERENCES_KEY_CURRENT_POSITION, 0);
        
        // The settings store these values as strings, so they are parsed to ints here; a
        // non-numeric value would throw NumberFormatException.
        mDegreeUnit = Integer.parseInt(SettingActivity.getDegreeUnitIndex(this));
        mWindspeedUnit = Integer.parseInt(SettingActivity.getWindspeedUnitIndex(this));
        int index = Integer.parseInt(SettingActivity.getBackgroundIndex(this));
        // Background index 0 is the weather art, 1 the map and 2 the satellite map, as in
        // selectedSetBackgroundMode.
        mMapMode = (index != 0);
        mSatelliteMode = (index == 2);

        mUpdateSetting = Integer.parseInt(SettingActivity.getUpdateFrequencyIndex(this));
        boolean enabled = SettingActivity.getUpdateNotification(this);

        selectedSetNotifyEnabled(enabled);
        Animations.initialAnimations(this);

        mLocationPoints = new ArrayList<GeoPoint>();
        mLocationIndexMap = new Hashtable<Integer, Integer>();

        mMapShader = findViewById(R.id.mapShader);
        mMapShader.setBackgroundColor(Color.BLACK);
        mZoomInButton = (CustomButton)findViewById(R.id.button_zoomin);
		mZoomInButton.setVisibility(View.GONE);
		mZoomInButton.setOnClickListener(this);
		mZoomOutButton = (CustomButton)findViewById(R.id.button_zoomout);
		mZoomOutButton.setVisibility(View.GONE);
		mZoomOutButton.setOnClickListener(this);
        mGoogleMapView = (MapView) findViewById(R.id.sylerexMapView);
        mGoogleMapView.setSatellite(mSatelliteMode);
        mGoogleMapView.setStreetView(false);
        mGoogleMapView.setTraffic(false);
        mMapController = mGoogleMapView.getController();
		// The saved zoom defaults to 15. At 20 or more the map jumps to 21 and zoom-in is
		// disabled; at 5 or less it drops to 4 and zoom-out is disabled, the same limits onClick
		// keeps.
		mZoomLevel = mPreferences.getInt(PREFERENCES_KEY_MAPZOOMLEVEL, 15);
		mMapController.setZoom(mZoomLevel);
        if (mZoomLevel >= 20) {
        	mZoomInButton.setClickable(false);
        	mMapController.setZoom(21);
        }
        if (mZoomLevel <= 5) {
        	mMapController.setZoom(4);
        	mZoomOutButton.setClickable(false);
        }
        initialMapOverlay();

        mWeatherVideoView = (RelativeLayout) findViewById(R.id.bgtVideoView);

        // Built at creation with no weather; it becomes child 0 of mWeatherVideoView, and later
        // code reads it with getChildAt(0) and feeds it the current weather.
        WeatherVideoView video = WeatherViewAdapter.getVideoViewOfWeather(this, null, null, true);
        mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if (video != null) {
	        		mWeatherVideoView.addView(video, 0);
	        	}			
			}
		});


        mWeatherViewFlipper = (ViewFlipper) findViewById(R.id.bgtWeatherViewFlipper);
        mInformationViewFlipper = (ViewFlipper) findViewById(R.id.bgtInformationViewFlipper);

        // The controller receives both flippers, the video container, the flip listener and the
        // store, and it drives page changes from then on.
        mFlipperController = new FlipperController(this, mWeatherViewFlipper, mInformationViewFlipper, mWeatherVideoView, mFlipperListener, mStore);
        mFlipperController.setUnit(mDegreeUnit, mWindspeedUnit);
        mFlipperController.setCycleFlipping(true);

        MainLayout layout = (MainLayout) findViewById(R.id.mainLayout);
        // MainLayout passes its touches to the controller, so swipes anywhere on the screen flip
        // pages or, in map mode, pan the map.
        layout.setSuperTouchListener(mFlipperController);

        // Created before the WeatherManager at the end of onCreate, so service callbacks always
        // find the queue.
        mViewUpdateQueue = new LinkedList<Runnable>();

        // Every weather view built by WeatherViewAdapter from now on sends its update,
        // current-conditions and detail clicks to mClickListener.
        WeatherViewAdapter.setUpdateClickListener(mClickListener);
        WeatherViewAdapter.setAccuClickListener(mClickListener);
        WeatherViewAdapter.setDetailClickListener(mClickListener);

        mMenuDrawables = new Hashtable<Integer, Drawable>();
        initialMenuDrawables();
        
        // The About view is inflated later on the handler; onCreateDialog uses mAboutDialog when
        // the About item is chosen.
        mHandler.post(new Runnable(){

			@Override
			public void run() {
				  LayoutInflater iv = LayoutInflater.from(MainActivity.this);
				  mAboutDialog = iv.inflate(R.layout.dialog_about, null);
				  View logo = mAboutDialog.findViewById(R.id.dialog_sylerex);
		          TextView versionView = (TextView) mAboutDialog.findViewById(R.id.dialog_weather_version);
		          String versionText = getResources().getString(R.string.weather_version);
		          try {
		          	// The version name of this package is appended to the label; if the package is
		          	// not found, only the label is shown.
		          	versionText += (getPackageManager().getPackageInfo(MainActivity.class.getPackage().getName(), 0)).versionName;
		          	} catch (PackageManager.NameNotFoundException e) {
		          		e.printStackTrace();
		          	}
		          versionView.setText(versionText);
		          logo.setOnClickListener(new View.OnClickListener() {
		              @Override
		              public void onClick(View v) {
		                  Intent i = new Intent(Intent.ACTION_VIEW);
		                  i.setData(Uri.parse(getString(R.string.link_sylerex)));
		                  startActivity(i);
		              }
		          });
				
			}});


        // requestService starts the connection; onConnected then either builds the first view on
        // an empty store or schedules the refetches.
        mWeatherService = new WeatherManager(this, mWeatherServiceListener);
        mWeatherService.requestService();
        
        // Widths in pixels above which text scrolls, and the pixels moved per tick.
        mTextSizeToScroll = getResources().getInteger(R.integer.cityname_scroll_size);
        mWeatherTextSizeToScroll = getResources().getInteger(R.integer.weathertype_scroll_size);
        mTextScrollStep = getResources().getInteger(R.integer.cityname_scroll_step);
        
        // Date and time formats are refreshed from the current locale on each creation.
        TimeUtil.updateLocaleDateFormatter();
        TimeUtil.updateLocaleInfoViewTimeFormatter(getApplicationContext());
        }

    /**
     * Loads the installed themes and picks the active one. The count is the list length minus one;
     * for example, 3 names give 2 themes, and if 1 was stored before, the install toast is shown.
     * A saved theme that cannot be found falls back to the app's own package with no theme set.
     */
    private void getThemeInfo() {
        mThemeManager = new ThemeManager(getApplicationContext());
        mThemePackageNames = mThemeManager.getThemesPackageNames();
        int themesCounts = mThemeManager.getThemesPackageNames().length - 1;
        mIsThemeExist = (themesCounts > 0);
        WeatherViewAdapter.setThemeManager(mThemeManager);
        if (mIsThemeExist) {
            if (themesCounts > mPluginCount) {
                toastPluginInstalled();
            }
            mPluginCount = themesCounts;
        } else {
            mIsThemeExist = false;
            mPluginCount = 0;
            mThemeManager.setTheme(null);
            mThemePackageName = getApplicationContext().getPackageName();
        }
        // A theme package other than this app's own is looked up; if it is missing, the theme is
        // cleared and the name falls back to the app's package.
        if (!mThemePackageName.equals(getApplicationContext().getPackageName())) {
            ThemeInfo info = mThemeManager.getThemeInfoWithPackageName(mThemePackageName);
            if(info != null) {
                mThemeManager.setTheme(info);
            } else {
                mThemeManager.setTheme(null);
                mThemePackageName = getApplicationContext().getPackageName();
            }
        } else {
            mThemeManager.setTheme(null);
        }
    }
    

    /**
     * A custom toast: bold text on a grey background with alpha 150, centred vertically.
     */
    private void toastPluginInstalled(){
    	TextView text = new TextView(this);
    	text.setText(R.string.plugin_app_install);
    	text.setTextSize(18);
    	text.setTypeface(Typeface.DEFAULT_BOLD);
    	int a = 150, r = 50, g = 50, b = 50;
    	text.setBackgroundColor(Color.argb(a, r, g, b));
    	Toast toast = new Toast(this);
    	toast.setView(text);
    	toast.setDuration(Toast.LENGTH_SHORT);
    	toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    	toast.show();
    }
    
    /**
     * The drawables are loaded once and reused each time onCreateOptionsMenu builds the menu.
     */
    private void initialMenuDrawables() {
        Resources r = getResources();
        mMenuDrawables.put(MENU_ID_THEMESELECTED, r.getDrawable(R.drawable.bgt_w_menu_bg));
        mMenuDrawables.put(MENU_ID_UPDATE, r.getDrawable(R.drawable.bgt_w_menu_update));
        mMenuDrawables.put(MENU_ID_LOCATION, r.getDrawable(R.drawable.bgt_w_menu_add));
        mMenuDrawables.put(MENU_ID_SETTING, r.getDrawable(R.drawable.ic_menu_preferences));
        mMenuDrawables.put(MENU_ID_REMOVE, r.getDrawable(R.drawable.bgt_w_menu_delete));
        mMenuDrawables.put(MENU_ID_ABOUT, r.getDrawable(R.drawable.bgt_w_menu_info));
    }
    
    /**
     * A VIEW intent may carry a weather url as its encoded query, and that selects the start page.
     * run() is called directly, so this happens on the calling thread before initialPreset reads
     * mLastViewedPosition.
     */
    public void onStart() {
        Log.d(TAG, "onStart!!!");
        isStopped = false;
        final Intent intent = getIntent();       
        new Thread(new Runnable() {
            @Override
            public void run() {		
        		String action = null;
        		if (intent != null) action = intent.getAction();
        		if (action != null && action.equals(Intent.ACTION_VIEW)) {
        		// The encoded query is looked up as a store url; a position outside 0 to count −
        		// 1, such as -1, leaves the last position as it was.
        		String link = intent.getData().getEncodedQuery();
        		int pos = mStore.getIdOfWeather(link);
        		if (pos >= 0 && pos < mStore.getWeatherCount()) {
        			mLastViewedPosition = pos;
        		}
        		// The action is cleared so that a later onStart with the same intent does not jump
        		// back to that page.
        		intent.setAction("");
        		}
        	}
        }).run();
        // Only on the first start after creation are the pages built from the store; later starts
        // reuse the existing pages.
        if (isFirstTime) {
        	initialPreset();
        }
        super.onStart();
    }

    /**
     * Restores the screen after a pause: hides the notification, updates the ads, applies a
     * pending theme, returns to the last page and restarts the weather art or the map.
     */
    public void onResume() {
        Log.d(TAG, "onResume!!!");
        super.onResume();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Opening the screen clears the update notification.
        nm.cancel(NOTIFICATION_ID);

        if (sAdView == null) {
        	sAdView = (AdView)findViewById(R.id.ad);
        } 
        if (sAdView != null) {
        	if (sIsNeedToShowAds && checkConnectivity()) {
        		sAdView.setVisibility(View.VISIBLE);
        	} else {
        		sAdView.setVisibility(View.GONE);
          	}
        }       
        
        // Bitmaps are unloaded before replaceTheme rebuilds the current page with the new theme.
        if (mReplaceTheme) {
        	WeatherView.unloadAllBitmap();
        	replaceTheme();
        	mReplaceTheme = false;
        }

        // Skipped on the first resume, when initialPreset has already queued the pages and the
        // transition messages.
        if (!isFirstTime && mInformationViewFlipper.getChildCount() != 0){
            if (mLastViewedPosition != mFlipperController.getViewIndex()) {
                mFlipperController.flipToViewWithoutTransition(mLastViewedPosition, false);
            }

            if (!mMapMode) {
                int count = mWeatherViewFlipper.getChildCount();
                Log.d(TAG, "!mMapMode child count=" + count);
                for (int i = 0; i < count; i++) {
                    WeatherView view = (WeatherView) mWeatherViewFlipper.getChildAt(i);
                    // Plugins unloaded in onStop are loaded back into every weather page before
                    // the art is shown.
                    view.loadPlugin();
                }
                int id = mFlipperController.getViewIndex();
                Weather weather = WeatherViewAdapter.getCurrentWeather(mStore, id);
                if(weather != null && weather.hasData()) {
                    WeatherVideoView video = (WeatherVideoView)mWeatherVideoView.getChildAt(0);
                    WeatherViewAdapter.getVideoViewOfWeather(getApplicationContext(), weather, video, true);
                    mWeatherVideoView.setLayoutParams(video.getVideoLayoutParams());
                    if(video.isNeedToShow() && !getMapMode()){
                        mWeatherVideoView.setVisibility(View.VISIBLE);
                        video.startTransitionIn();
                    } else{
                        mWeatherVideoView.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                mGoogleMapView.setVisibility(View.VISIBLE);
            }

            if (!isResumedFromResult) {
            	// If a flip is running, the transition starts 700 ms later; removing any pending
            	// copies first keeps at most one of each message waiting.
            	long delay = mFlipperController.isFlipping() ? 700L : 0;
            	mHandler.removeMessages(MESSAGE_START_VIEW_TRANSITION);
            	mHandler.removeMessages(MESSAGE_START_BACKGROUND_DISPLAY);
            	mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_START_VIEW_TRANSITION, mLastViewedPosition, 0), delay);
            	mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_START_BACKGROUND_DISPLAY, mLastViewedPosition, 0), delay);
            }
        }

        // The map view is shown only in map mode, whatever path the code above took.
        if(!mMapMode) {
            mGoogleMapView.setVisibility(View.GONE);
        } else {
            mGoogleMapView.setVisibility(View.VISIBLE);
        }
        // The flag lasts for a single resume; the next resume without a new result restarts the
        // transitions as usual.
        isResumedFromResult = false;
        isFirstTime = false;
    }  
    
    /**
     * Opens weather_mem.log in the external storage root and sends MESSAGE_DEBUG; stopMemoryLog
     * removes that message and closes the writer.
     */
    private void startMemoryLog() {
        try {
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "weather_mem.log");
            file.createNewFile();
            mLogWriter = new BufferedWriter(new FileWriter(file));
            mHandler.sendEmptyMessage(MESSAGE_DEBUG);
        } catch(IOException io) {
            io.printStackTrace();
        }
    }

    /**
     * Stops the art and video or hides the map, stops text scrolling, then saves the position,
     * units, update settings, zoom, modes and theme to preferences.
     */
    public void onPause() {
        Log.d(TAG, "onPause!!!");

        if (!mMapMode) {
            WeatherView view = (WeatherView) mWeatherViewFlipper.getCurrentView();
            if (view != null) {
                view.startTransitionOut();
                WeatherVideoView videoView = (WeatherVideoView) mWeatherVideoView.getChildAt(0);
                if (videoView != null) {
                    videoView.startTransitionOut();
                    videoView.stopPlayback();
                }
            }
        } else {
            mGoogleMapView.setVisibility(View.GONE);
        }
        mHandler.removeMessages(MESSAGE_SCROLL_CITY_NAME);
        mHandler.removeMessages(MESSAGE_SCROLL_WEATHER_DESCRIPTION);

        SharedPreferences.Editor editor = mPreferences.edit();
        // The position on screen now is what onResume and the next onCreate start from.
        mLastViewedPosition = mFlipperController.getViewIndex();
        editor.putInt(PREFERENCES_KEY_CURRENT_POSITION, mLastViewedPosition);
        editor.putInt(PREFERENCES_KEY_DEGREE_UNIT, mDegreeUnit);
        editor.putInt(PREFERENCES_KEY_WINDSPEED_UNIT, mWindspeedUnit);
        editor.putInt(PREFERENCES_KEY_UPDATESET, mUpdateSetting);
        editor.putBoolean(PREFERENCES_KEY_UPDATE_NOTIFICATION, mNotifyEnabled);
        // The zoom saved is the map's own level, which onCreate clamps back into the button range.
        editor.putInt(PREFERENCES_KEY_MAPZOOMLEVEL, mGoogleMapView.getZoomLevel());
        editor.putBoolean(PREFERENCES_KEY_MAPMODE, mMapMode);
        editor.putBoolean(PREFERENCES_KEY_SATELLITE, mSatelliteMode);

        editor.putString(PREFERENCES_KEY_THEME_PACKAGENAME, mThemePackageName);
        editor.putInt(PREFERENCES_KEY_THEME_COUNT, mPluginCount);
        // After the first pause, sIsApFirstLaunch reads false on each later creation.
        editor.putBoolean(PREFERENCES_KEY_IS_FIRST_LAUNCH, false);
        editor.commit();
        super.onPause();
    }
    
    /**
     * Unloads every page's plugin while the screen is hidden; in map mode they were unloaded when
     * map mode began.
     */
    public void onStop() {
        isStopped = true;
        Log.d(TAG, "onStop!!!");

        if (!mMapMode) {
        	int count = mWeatherViewFlipper.getChildCount();
            for (int i = 0; i < count; i++) {
        		  WeatherView view = (WeatherView) mWeatherViewFlipper.getChildAt(i);
          		view.unloadPlugin();
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    System.gc();
                }
            });
        } else {
            System.gc();
        }
        super.onStop();
    }
    
    private void stopMemoryLog() {
        mHandler.removeMessages(MESSAGE_DEBUG);
        if (mLogWriter != null) {
            try {
                mLogWriter.close();
            } catch(IOException io) {
                io.printStackTrace();
            }
        }
    }
    
    /**
     * A single itemized overlay holds all location dots and is added to the map once, at creation.
     */
    private void initialMapOverlay() {
        Drawable mapdot = getResources().getDrawable(R.drawable.map_dot);

        mItemizedOverlay = new MapDotItemizedOverlay(mapdot);
        List<Overlay> mapOverlays = mGoogleMapView.getOverlays();
        mapOverlays.add(mItemizedOverlay);
    }
    
    /**
     * SettingActivity results carry their own request code; all other results are told apart by
     * their intent action.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK applies the new settings; RESULT_FIRST_USER applies them and then opens the
        // reorder screen.
        if (requestCode == SETTING_BACK) {
            if (resultCode == RESULT_OK) {
            	UpdateScreenBySetting();
            	return;
            } else if (resultCode == RESULT_FIRST_USER){
            	UpdateScreenBySetting();
            	showArrangeActivity();
            	return;
            }
        }
        // For any other request code, the returned intent's action must be set, or this call
        // throws.
        if (data.getAction().equals(INTENT_ACTION_NAME_SEARCH)) {
            if (resultCode == RESULT_OK) {
            	isResumedFromResult = true;
            	final String cityCode = data.getStringExtra(INTENT_DATA_LOCATION_CODE);
            	final String cityName = data.getStringExtra(INTENT_DATA_LOCATION_NAME);
                final boolean dowork;
                // A city already in the store is not added again; createWeatherViewByCode will
                // just flip to it.
                int vindex = findWeatherViewPositionByLocationCode(cityCode);
                if (vindex != -1) {
                    dowork = true;
                } else {
                    if (!mWeatherPendingList.contains(cityCode)) {
                        // Pending cities count toward the cap: with 24 stored and 1 pending, 25 is
                        // reached, so the city is not added and the add item is disabled.
                        if ((mStore.getWeatherCount() + mWeatherPendingList.size()) < 25) {
                            dowork = true;
                        } else {
                            dowork = false;
                            mAddMenu.setEnabled(false);
                        }
                    } else {
                        dowork = false;
                    }
                }
                
                if (dowork) {
                    // The code stays pending until createWeatherViewByCode runs, so a second
                    // result for the same city is ignored.
                    mWeatherPendingList.add(cityCode);
                    long delay;
                    synchronized(mViewUpdateQueue) {
                    	mViewUpdateQueue.add(new Runnable() {
                            public void run() {
                                createWeatherViewByCode(cityCode, cityName);
                            }
                        });
                    	// One queued task gives (1 + 1) × 50 = 100 ms before the handler runs it.
                    	delay = ((mViewUpdateQueue.size() + 1) * 50);
                    }
                    
                    mHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_WEATHERVIEW, delay);   
                }
            }
        } else if (data.getAction().equals(INTENT_ACTION_NAME_ARRANGE)) {
            Log.w(TAG, "rearrange array returned!");

            // A confirmed reorder moves the store to the new order, goes back to page 0 and queues
            // the map-key update behind any pending view tasks.
            if (resultCode == RESULT_OK) {
                if (mRemoveMenu != null) mRemoveMenu.setEnabled(false);
                mLastViewedPosition = 0;
                if (mMapMode) displayLocationOnMap(0);

                mReorderArray = data.getIntArrayExtra(INTENT_DATA_LOCATION_ORDER_ARRAY);
                // The store gets a copy because rearrangeViewsAndPreset later overwrites
                // mReorderArray while walking its cycles.
                mStore.rearrangeWeathers(mReorderArray.clone());
                mFlipperController.flipToViewWithoutTransition(0, false);
                // The delay is 100 ms per queued task, and 0 with an empty queue.
                long delay = 0;
                synchronized(mViewUpdateQueue){
                	if (mViewUpdateQueue.size() > 0) {
                		delay = mViewUpdateQueue.size() * 100;
                	}
                }	
                mHandler.sendEmptyMessageDelayed(MESSAGE_REARRANGE, delay);
            } else {
                // A cancelled reorder still reads the returned array and sends MESSAGE_REARRANGE,
                // after flipping back to the last page.
                mReorderArray = data.getIntArrayExtra(INTENT_DATA_LOCATION_ORDER_ARRAY);
                mFlipperController.flipToViewWithoutTransition(mLastViewedPosition, false);
                long delay = 0;
                synchronized(mViewUpdateQueue){
                	if (mViewUpdateQueue.size() > 0) {
                		delay = mViewUpdateQueue.size() * 100;
                	}
                }
                mHandler.sendEmptyMessageDelayed(MESSAGE_REARRANGE, delay);
            }
        } else if (data.getAction().equals(INTENT_ACTION_THEME_CHANGED)) {
            if (resultCode == RESULT_OK) {
            	// The theme is replaced on the next onResume only when the chosen package differs
            	// from the current one.
            	mReplaceTheme = !data.getStringExtra(INTENT_DATA_THEMES).equals(mThemePackageName);
           		mThemePackageName = data.getStringExtra(INTENT_DATA_THEMES);
           		
           		// A change of theme can cross the paid list, so the ad state is worked out again
           		// the same way onCreate does it.
           		if (sAdView != null) {
           			if (sPayPackage.contains(mThemePackageName)) {
           				sIsNeedToShowAds = false;
           				sAdView.setVisibility(View.GONE);
           				mAdBgtView.setVisibility(View.GONE);
           			} else {
           				sIsNeedToShowAds = true;
           				mAdBgtView.setVisibility(View.VISIBLE);
           				if (checkConnectivity()) sAdView.setVisibility(View.VISIBLE);
           				else sAdView.setVisibility(View.GONE);
           			}
           		}
            }
        }
    }

    /**
     * Reads each setting back from SettingActivity and applies only what changed: background mode,
     * units, update interval and notification flag.
     */
    private void UpdateScreenBySetting() {

    	int index = Integer.parseInt(SettingActivity.getBackgroundIndex(this));
    	Log.d(TAG, "BackgroundIndex = " + index);
    	selectedSetBackgroundMode(index);

    	int degreeIndex = Integer.parseInt(SettingActivity.getDegreeUnitIndex(this));
    	Log.d(TAG, "DegreeUnitIndex = " + degreeIndex);
    	int windspeedIndex = Integer.parseInt(SettingActivity.getWindspeedUnitIndex(this));
    	Log.d(TAG, "WindspeedUnitIndex = " + windspeedIndex);
    	selectedUnitSetting(degreeIndex, windspeedIndex);

    	int oldUpdateSetting = mUpdateSetting;
    	mUpdateSetting = Integer.parseInt(SettingActivity.getUpdateFrequencyIndex(this));
    	Log.d(TAG, "mUpdateSetting = " + mUpdateSetting);
    	// The update service is told only when the interval index changed, so the current schedule
    	// is not reset for nothing.
    	if (mUpdateSetting != oldUpdateSetting) selectedSetUpdateInterval(mUpdateSetting);
    	boolean isEnable = SettingActivity.getUpdateNotification(this);
    	Log.d(TAG, "isEnable = " + isEnable);
    	selectedSetNotifyEnabled(isEnable);

    }
    
    /**
     * Applies mThemePackageName: the app's own package clears the theme, a known package sets it,
     * and an unknown one falls back to the app's package. The result is saved, the current page
     * rebuilt, the video refreshed and a data-changed broadcast sent.
     */
    private void replaceTheme() {
    	SharedPreferences.Editor editor = mPreferences.edit();
    	if (mThemePackageName.equals(getApplicationContext().getPackageName())) {
    		mThemeManager.setTheme(null);
    	} else {
    		ThemeInfo info = mThemeManager.getThemeInfoWithPackageName(mThemePackageName);
    		if (info != null) {
    			mThemeManager.setTheme(info);
    		} else {
    			mThemeManager.setTheme(null);
    			mThemePackageName = getApplicationContext().getPackageName();
    		}
    	}
    	editor.putString(PREFERENCES_KEY_THEME_PACKAGENAME, mThemePackageName);
    	editor.commit();
    	Log.d(TAG, "get theme back=" + mThemePackageName);
    	// Passing true rebuilds the current page in place with the new theme.
    	mFlipperController.flipToViewWithoutTransition(mFlipperController.getViewIndex(), true);

        int id = mFlipperController.getViewIndex();
        Weather weather = WeatherViewAdapter.getCurrentWeather(mStore, id);
        if(weather != null && weather.hasData()){
            WeatherVideoView video = (WeatherVideoView)mWeatherVideoView.getChildAt(0);
            WeatherViewAdapter.getVideoViewOfWeather(getApplicationContext(), weather, video, true);
            mWeatherVideoView.setLayoutParams(video.getVideoLayoutParams());
            if(video.isNeedToShow() && !getMapMode()){
                mWeatherVideoView.setVisibility(View.VISIBLE);
                video.startTransitionIn();
            } else{
                mWeatherVideoView.setVisibility(View.INVISIBLE);
            }
        }
        // The same data-changed broadcast with type 4 that selectedUnitSetting sends after a unit
        // change.
        Intent intent = new Intent();
        intent.setAction(WeatherProvider.ACTION_WEATHER_DATA_CHANGED);
        intent.putExtra("type", 4);
        sendBroadcast(intent);
	}
    
    /**
     * Applies the permutation in mReorderArray to the map keys cycle by cycle, writing i into each
     * slot it fixes. For [2,0,1] it swaps keys 2 and 0, then 2 and 1, and leaves [0,1,2]. The last
     * slot needs no visit, because once the others are in place it is in place too.
     */
    private void rearrangeViewsAndPreset() {
        for(int i = 0; i < mReorderArray.length - 1; i++) {
            if (mReorderArray[i] == i) {
                continue;
            }
            
            int index = i;
            int startIndex = i;
        
            // walk the permutation cycle starting at i, marking each visited slot as in place
            do {
                // Moves the map entry at this slot's source position to this slot.
                swapEveryThing(mReorderArray[index], index);
                int temp = index;
                index = mReorderArray[index];
                mReorderArray[temp] = temp;
            } while (mReorderArray[index] != startIndex);
            // The slot that closes the cycle is marked in place as well.
            mReorderArray[index] = index;
        }
    }

    /**
     * The order of the two positions does not change the result, since swapLocationPoints
     * exchanges both keys.
     */
    private void swapEveryThing(int from, int to) {
    	int source = Math.max(from, to);
    	int target = Math.min(from, to);
    	swapLocationPoints(source, target);
    }

    /**
     * Exchanges the map indexes of two positions; if only one has a point, that point simply moves
     * to the other key. For example, with {0→1}, swapping 2 and 0 gives {2→1}.
     */
    private void swapLocationPoints(int source, int target) {
    	Integer source_index = mLocationIndexMap.remove(source);
    	Integer target_index = mLocationIndexMap.remove(target);

    	if (target_index != null) 
    		mLocationIndexMap.put(source, target_index);

    	if (source_index != null)
    		mLocationIndexMap.put(target, source_index);
    }

    /**
     * Builds the menu in id order and sets the add and remove items from the current state: no
     * adding at 25 locations, no removing at position 0.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        mAddMenu = menu.add(Menu.NONE, MENU_ID_LOCATION, MENU_ID_LOCATION, R.string.menu_location)
        .setIcon(mMenuDrawables.get(MENU_ID_LOCATION));
        menu.add(Menu.NONE, MENU_ID_UPDATE, MENU_ID_UPDATE, R.string.menu_update).setIcon(mMenuDrawables.get(MENU_ID_UPDATE));
        mRemoveMenu = menu.add(Menu.NONE, MENU_ID_REMOVE, MENU_ID_REMOVE, R.string.menu_remove).setIcon(mMenuDrawables.get(MENU_ID_REMOVE));
        menu.add(Menu.NONE, MENU_ID_THEMESELECTED, MENU_ID_THEMESELECTED, R.string.theme_selected)
            .setIcon(mMenuDrawables.get(MENU_ID_THEMESELECTED));
        menu.add(Menu.NONE, MENU_ID_SETTING, MENU_ID_SETTING, R.string.menu_setting).setIcon(mMenuDrawables.get(MENU_ID_SETTING));
        menu.add(Menu.NONE, MENU_ID_ABOUT, MENU_ID_ABOUT, R.string.menu_about).setIcon(mMenuDrawables.get(MENU_ID_ABOUT));

        if (mStore.getWeatherCount() >= 25) {
            mAddMenu.setEnabled(false);
        } else {
            mAddMenu.setEnabled(true);
        }

        if (mFlipperController.getViewIndex() == 0) {
            mRemoveMenu.setEnabled(false);
        } else {
            mRemoveMenu.setEnabled(true);
        }

        return true;
    }

    /**
     * Creates a single view by name with the given attributes: the parser's first next() calls
     * createView, stores the view in views[0] and throws to stop inflation. LayoutInflater reports
     * that as an InflateException, which is caught, so views[0] stays null if the view could not
     * be made.
     */
    static void changeDefaultMenu(final String name, final AttributeSet attrs, final LayoutInflater inflater, final View[] views) {
        try {
            inflater.inflate(new XmlPullParser() {
                public void defineEntityReplacementText(String entityName, String replacementText) throws XmlPullParserException {
                }

                // The other parser methods return empty values; the work is done in next().
                public int getAttributeCount() {
                    return 0;
                }

                public String getAttributeName(int index) {
                    return null;
                }

                public String getAttributeNamespace(int index) {
                    return null;
                }

                public String getAttributePrefix(int index) {
                    return null;
                }

                public String getAttributeType(int index) {
                    return null;
                }

                public String getAttributeValue(int index) {
                    return null;
                }

                public String getAttributeValue(String namespace, String attributeName) {
                    return null;
                }

                public int getColumnNumber() {
                    return 0;
                }

                public int getDepth() {
                    return 0;
                }

                public int getEventType() throws XmlPullParserException {
                    return 0;
                }

                public boolean getFeature(String featureName) {
                    return false;
                }

                public String getInputEncoding() {
                    return null;
                }

                public int getLineNumber() {
                    return 0;
                }

                public String getName() {
                    return null;
                }

                public String getNamespace() {
                    return null;
                }

                public String getNamespace(String prefix) {
                    return null;
                }

                public int getNamespaceCount(int depth) throws XmlPullParserException {
                    return 0;
                }

                public String getNamespacePrefix(int pos) throws XmlPullParserException {
                    return null;
                }

                public String getNamespaceUri(int pos) throws XmlPullParserException {
                    return null;
                }

                public String getPositionDescription() {
                    return null;
                }

                public String getPrefix() {
                    return null;
                }

                public Object getProperty(String propertyName) {
                    return null;
                }

                public String getText() {
                    return null;
                }

                public char[] getTextCharacters(final int[] holderForStartAndLength) {
                    return null;
                }

                public boolean isAttributeDefault(int index) {
                    return false;
                }

                public boolean isEmptyElementTag() throws XmlPullParserException {
                    return false;
                }

                public boolean isWhitespace() throws XmlPullParserException {
                    return false;
                }

                public int next() throws XmlPullParserException, IOException {
                    try {
                        views[0] = inflater.createView(name, null, attrs);
                    } catch (InflateException e) {
                    } catch (ClassNotFoundException e) {
                    }
                    // Thrown on every call, so inflation never reads further and returns through
                    // the caught exception.
                    throw new XmlPullParserException("exit");
                }

                public int nextTag() throws XmlPullParserException, IOException {
                    return 0;
                }

                public String nextText() throws XmlPullParserException, IOException {
                    return null;
                }

                public int nextToken() throws XmlPullParserException, IOException {
                    return 0;
                }

                public void require(int type, String namespace, String name) throws XmlPullParserException, IOException {
                }

                public void setFeature(String featureName, boolean state) throws XmlPullParserException {
                }

                public void setInput(Reader in) throws XmlPullParserException {
                }

                public void setInput(InputStream inputStream, String inputEncoding) throws XmlPullParserException {
                }

                public void setProperty(String propertyName, Object value) throws XmlPullParserException {
                }
            }, null, false);
        } catch (InflateException e) {
        }
    }

	/**
	 * Only the About dialog is built here; any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case MENU_ID_ABOUT:
			dialog =  new AlertDialog.Builder(MainActivity.this).setView(mAboutDialog)
				.setPositiveButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		               }
				}).create();
			break;

		default:
			break;
		}
		
		return dialog;
	}

    /**
     * Handles the menu; returns false for an unknown id or when the 25-location cap blocks adding.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Log.e(TAG, "item.getItemId() = " + item.getItemId());

        switch(item.getItemId()) {
            case MENU_ID_LOCATION: {
                // Below the cap the current animation stops and the search screen opens; its
                // result comes back with the search action.
                if (mStore.getWeatherCount() < 25) {
                    stopCurrentViewAnimation();
                    Intent searchIntent = new Intent(this, LocationSearchActivity.class);
                    startActivityForResult(searchIntent, 0);
                } else {
                    item.setEnabled(false);
                    handled = false;
                }
                break;
            }
            case MENU_ID_UPDATE: {
                mHandler.post(new UpdateViewTask(mFlipperController.getViewIndex(), null));
                break;
            }
            case MENU_ID_REMOVE: {
                // The position is final because the posted Runnable reads it after the flip ends.
                final int pos = mFlipperController.getViewIndex();

                // Position 0 cannot be removed. Queued update tasks for the removed url are
                // dropped first, so none of them runs for a position that is gone; other queued
                // tasks, such as adding a city, stay.
                if (pos != 0) {
                    synchronized (mViewUpdateQueue) {
                        if (!mViewUpdateQueue.isEmpty()) {
                            String url = mStore.getWeatherAtId(pos).getUrl();
                            ArrayList<Runnable> tasks = new ArrayList<Runnable>();
                            for (Runnable task : mViewUpdateQueue) {
                                // Only tasks for the removed url are dropped; manual update tasks
                                // have a null url, equalsIgnoreCase returns false for them, and
                                // they stay.
                                if (task instanceof UpdateViewTask && url.equalsIgnoreCase(((UpdateViewTask) task).mUrl)) {
                                    tasks.add(task);
                                }
                            }
                            // Matches are collected first and removed afterwards, because removing
                            // while iterating the LinkedList would throw
                            // ConcurrentModificationException.
                            for (Runnable task : tasks) {
                                mViewUpdateQueue.remove(task);
                            }
                            tasks.clear();
                        }
                    }
                    // The removal waits for the flip to end, checking again every 100 ms.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mFlipperController.isFlipping())
                                mHandler.postDelayed(this, 100);
                            else
                                removeWeatherAt(pos);
                        }
                    });
                }
                break;
            }
            case MENU_ID_SETTING: {
            	Intent settingIntent = new Intent(this, SettingActivity.class);
                startActivityForResult(settingIntent, SETTING_BACK);
            	break;
            }

            case MENU_ID_ABOUT: {
			// showDialog builds the dialog once through onCreateDialog and reuses it.
			showDialog(MENU_ID_ABOUT);
				
                break;
            }

            case MENU_ID_DEMO: {
            	Intent i = new Intent(this, DemoActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(i);
                break;
            }

            // With themes installed, the theme screen opens with the app's own package moved to
            // the front of the list; with none, a store search opens.
            case MENU_ID_THEMESELECTED: {
                if (mIsThemeExist) {
                    stopCurrentViewAnimation();
                    Intent themeIntent = new Intent(this, SelectThemeActivity.class);
                    String weatherPackage = getApplicationContext().getPackageName();
                    for (int i = 0; i < mThemePackageNames.length; i++) {
                        // The app's package is swapped into slot 0 the first time it is found at a
                        // later index; if it is already at 0, nothing moves.
                        if (mThemePackageNames[i].equals(weatherPackage) && i != 0) {
                            String temp = mThemePackageNames[0];
                            mThemePackageNames[0] = weatherPackage;
                            mThemePackageNames[i] = temp;
                            break;
                        }
                    }
                    themeIntent.putExtra(INTENT_DATA_PLUGIN_PACKAGENAMES, mThemePackageNames);
                    themeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivityForResult(themeIntent, 0);
                } else {
                		
                	openAndroidMarket();
                }
                break;
            }

            default: {
                handled = false;
            }
        }

        return handled;
    }
    
    /**
     * Opens a store search through its own URI scheme when some activity can handle it, and
     * otherwise opens the same search as a web page.
     */
    private void openSMarket(){
		  Intent intent = new Intent(Intent.ACTION_VIEW);
	      String urlString = "smart://search?q=9s-Weather Theme+";  
	      Uri uri = Uri.parse(urlString);
	      intent.setData(uri);
	      
	      PackageManager packageManager = this.getPackageManager();
	      List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
	      if(resolveInfos!=null && !resolveInfos.isEmpty()) {
	    	  Log.d("debg","has smarket app");
	    	  startActivity(intent);
	      }else {
	    	  urlString = "http://www.smartapp.tw/search?q=9s-Weather Theme+";  
	    	  Log.d("debg","not has smarket app");
	    	  uri = Uri.parse(urlString);
	    	  intent.setData(uri);
	    	  startActivity(intent);
	      }
	}

    private void openAndroidMarket() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("market://search?q=9s-Weather Theme+");
        intent.setData(uri);
        startActivity(intent);
    }
  

    /**
     * Opens the reorder screen only when there is at least one location; isStopped makes updates
     * arriving meanwhile skip their transitions.
     */
    public void showArrangeActivity() {
        int count = mStore.getWeatherCount();
        if (count > 0) {
        	isStopped = true;	
            stopCurrentViewAnimation();
            Intent arrangeIntent = new Intent(this, LocationReorderActivity.class);
            startActivityForResult(arrangeIntent, 0);
        }
    }

    /**
     * Stops the current page's art and video before leaving the screen; with no pages there is
     * nothing to stop.
     */
    private void stopCurrentViewAnimation() {
        if (mWeatherViewFlipper.getChildCount() > 0) {
            ((WeatherView) mWeatherViewFlipper.getCurrentView()).startTransitionOut();
            ((WeatherVideoView) mWeatherVideoView.getChildAt(0)).startTransitionOut();
        }
    }

    /**
     * Index 0 is the weather art, 1 the map and 2 the satellite map; any other index acts like 0.
     */
    private void selectedSetBackgroundMode(int itemId) {
        boolean oldMode = mMapMode;
        boolean mode = false;
        boolean satellite = false;

        switch (itemId) {
            case 0:
                mode = false;
                break;
            case 1:
                mode = true;
                satellite = false;
                break;
            case 2:
                mode = true;
                satellite = true;
                break;
        }

        // Changing mode animates between the art and the map; staying in the same mode skips the
        // animation.
        if (oldMode != mode){
            toggleMapModeWithAnimation(mode);
        }

        // The satellite flag only changes in map mode; in art mode the map keeps its last setting.
        if (mode) {
            toggleSatelliteMode(satellite);
        }

        mFlipperController.updateInfoViewAppearance();
        // toggleMapModeWithAnimation has already updated mMapMode, so this is true only when the
        // map was just turned on, and it then centres on the page shown.
        if (mMapMode && !oldMode) {
            displayCurrentLocationOnMap();
        }
    }

    private void toggleSatelliteMode(boolean satellite) {
        mSatelliteMode = satellite;
        mGoogleMapView.setSatellite(mSatelliteMode);
    }

    /**
     * Switches the background at once with no animation: map mode stops and unloads the art, shows
     * the zoom buttons and raises the fling threshold; art mode does the reverse and restarts the
     * video for the current weather.
     */
    private void toggleMapMode(boolean mode) {
        mMapMode = mode;
        if (mMapMode) {
            ((WeatherView) mWeatherViewFlipper.getCurrentView()).startTransitionOut();
            mWeatherVideoView.setVisibility(View.GONE);
            ((WeatherVideoView) mWeatherVideoView.getChildAt(0)).startTransitionOut();
        int count = mWeatherViewFlipper.getChildCount();
            for (int i = 0; i < count; i++) {
                WeatherView view = (WeatherView) mWeatherViewFlipper.getChildAt(i);
                view.unloadPlugin();
            }
            mZoomInButton.setVisibility(View.VISIBLE);
			mZoomOutButton.setVisibility(View.VISIBLE);
            mMapShader.setVisibility(View.GONE);
            mWeatherViewFlipper.setVisibility(View.GONE);
        mFlipperController.setFlingThreshold(FlipperController.FLING_THRESHOLD_OF_MAPVIEW);
        } else {
            mMapShader.setVisibility(View.VISIBLE);
            mWeatherViewFlipper.setVisibility(View.VISIBLE);
            mZoomInButton.setVisibility(View.GONE);
			mZoomOutButton.setVisibility(View.GONE);
            Log.e("DEBUG", "child=" + mWeatherViewFlipper.getDisplayedChild());
            ((WeatherView) mWeatherViewFlipper.getCurrentView()).startTransitionIn();
                        
            int id = mFlipperController.getViewIndex();
            Weather weather = WeatherViewAdapter.getCurrentWeather(mStore, id);
            if(weather != null && weather.hasData()){
                WeatherVideoView video = (WeatherVideoView)mWeatherVideoView.getChildAt(0);
                // false is passed here, while onResume and replaceTheme pass true when they
                // refresh the video.
                WeatherViewAdapter.getVideoViewOfWeather(getApplicationContext(), weather, video, false);
                mWeatherVideoView.setLayoutParams(video.getVideoLayoutParams());
                if(video.isNeedToShow() && !getMapMode()){
                    mWeatherVideoView.setVisibility(View.VISIBLE);
                    video.startTransitionIn();
                } else{
                    mWeatherVideoView.setVisibility(View.INVISIBLE);
                }
            }
            mFlipperController.setFlingThreshold(FlipperController.FLING_THRESHOLD_OF_DEFAULT);
        }
    }
    
    /**
     * The animation listeners finish the switch, so the visibility of views changes only when an
     * animation starts or ends.
     */
    private void toggleMapModeWithAnimation(boolean mode) {
        if (mMapMode != mode) {
            mMapMode = mode;
            if (mMapMode) {
                animateToMapView();
            } else {
                animateToDefaultView();
            }
        }
    }

    /**
     * Plugins are loaded before the art slides in, and the map slides out at the same time.
     */
    private void animateToDefaultView() {
        int count = mWeatherViewFlipper.getChildCount();
          for (int i = 0; i < count; i++) {
              WeatherView view = (WeatherView) mWeatherViewFlipper.getChildAt(i);
            view.loadPlugin();
          }
          Animation inAnim = AnimationUtils.loadAnimation(this, R.anim.top_down_animation);
          inAnim.setAnimationListener(mDefaultModeListener);

          Animation outAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_down_animation);
          mWeatherViewFlipper.startAnimation(inAnim);
          mGoogleMapView.startAnimation(outAnim);
    }

    /**
     * The map slides up in while the art slides out; mMapModeListener does the rest when the map's
     * animation ends.
     */
    private void animateToMapView() {
        Animation inAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_up_animation);
        inAnim.setAnimationListener(mMapModeListener);
        Animation outAnim = AnimationUtils.loadAnimation(this, R.anim.top_up_animation);
        mGoogleMapView.startAnimation(inAnim);
        mWeatherViewFlipper.startAnimation(outAnim);
    }
    /**
     * Stops the art and video when the map animation starts, then unloads the plugins, shows the
     * zoom buttons and raises the fling threshold when it ends.
     */
    private Animation.AnimationListener mMapModeListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            int count = mWeatherViewFlipper.getChildCount();
            for (int i = 0; i < count; i++) {
                WeatherView view = (WeatherView) mWeatherViewFlipper.getChildAt(i);
                view.unloadPlugin();
            }
            mZoomInButton.setVisibility(View.VISIBLE);
			mZoomOutButton.setVisibility(View.VISIBLE);
            mWeatherVideoView.setVisibility(View.GONE);
            mWeatherViewFlipper.setVisibility(View.GONE);
            mFlipperController.setFlingThreshold(FlipperController.FLING_THRESHOLD_OF_MAPVIEW);
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
        @Override
        public void onAnimationStart(Animation animation) {
            ((WeatherView) mWeatherViewFlipper.getCurrentView()).startTransitionOut();
            ((WeatherVideoView) mWeatherVideoView.getChildAt(0)).startTransitionOut();
            mMapShader.setVisibility(View.GONE);
            mGoogleMapView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Shows the art when the animation starts, then restores the shader, threshold, art transition
     * and video, and hides the map when it ends.
     */
    private Animation.AnimationListener mDefaultModeListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            mMapShader.setVisibility(View.VISIBLE);
            mFlipperController.setFlingThreshold(FlipperController.FLING_THRESHOLD_OF_DEFAULT);
            ((WeatherView) mWeatherViewFlipper.getCurrentView()).startTransitionIn();
            mWeatherVideoView.setVisibility(View.VISIBLE);
            
            int id = mFlipperController.getViewIndex();
            Weather weather = WeatherViewAdapter.getCurrentWeather(mStore, id);
            if(weather != null && weather.hasData()){
                WeatherVideoView video = (WeatherVideoView)mWeatherVideoView.getChildAt(0);
                WeatherViewAdapter.getVideoViewOfWeather(getApplicationContext(), weather, video, false);
                mWeatherVideoView.setLayoutParams(video.getVideoLayoutParams());
                if(video.isNeedToShow() && !getMapMode()){
                    video.startTransitionIn();
                } else{
                    mWeatherVideoView.setVisibility(View.INVISIBLE);
                }
            }
            mGoogleMapView.setVisibility(View.GONE);
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
        @Override
        public void onAnimationStart(Animation animation) {
            mZoomInButton.setVisibility(View.GONE);
			mZoomOutButton.setVisibility(View.GONE);
            mWeatherViewFlipper.setVisibility(View.VISIBLE);
        }
    };

    private void displayCurrentLocationOnMap() {
        int pos = mFlipperController.getViewIndex();
        displayLocationOnMap(pos);
    }

    /**
     * Centres the map on a position, creating its point on first use. For position 2 with data but
     * no point yet, a point is added at index size − 1 and the recursive call finds it and moves
     * the map there; without data nothing happens.
     */
    private void displayLocationOnMap(int pos) {
        Integer index = mLocationIndexMap.get(pos);

        if (index != null) {
            // The located entry's point is replaced once after each refresh of that entry, since
            // its coordinates may have changed.
            if (pos == 0 && isCurrentLocationUpdated) {
                GeoPoint newpoint = getGeoPoint(mStore.getWeatherAtId(pos));
                mLocationPoints.set(index, newpoint);
                mItemizedOverlay.setOverlay(index, new OverlayItem(newpoint, "",""));
                isCurrentLocationUpdated=false;
            }

            // The index is checked against the list before it is read, so a stale index does not
            // move the map.
            if (index < mLocationPoints.size()) {
            	GeoPoint point = mLocationPoints.get(index);
            	mMapController.animateTo(point);
            }
        } else if (pos < mStore.getWeatherCount()){
            Weather weather = mStore.getWeatherAtId(pos);

            if (weather.hasData()) {
                GeoPoint newPoint = getGeoPoint(weather);
                mLocationPoints.add(newPoint);
                mItemizedOverlay.addOverlay(new OverlayItem(newPoint, "", ""));
                mLocationIndexMap.put(pos, mLocationPoints.size() - 1);

                displayLocationOnMap(pos);
            }
        }
    }
    
    /**
     * Public so that other classes can ask whether the map is the background; the video code here
     * also checks it before showing the video.
     */
    public boolean getMapMode() {
        return mMapMode;
    }

    /**
     * True only for the plain map, not the satellite one; it is passed to WeatherViewAdapter when
     * information views are built.
     */
    public boolean getTextAppearanceMode() {
        return (mMapMode && !mSatelliteMode);
    }

    /**
     * Sets the service's repeat time to 4 × 60 × 60 × 1000 = 14,400,000 ms.
     */
    private void setUpdateTimeToFour(){
    	Intent intent = new Intent("com.sylerex.bgtweather.service.WeatherService").setPackage("com.sylerex.bgtweather");
        long repeatTime = 4 * 60 * 60 * 1000;
        intent.putExtra("repeatTime", repeatTime);
        intent.putExtra("update_type", "SET");
        startService(intent);
    }
    
    /**
     * Index 0 cancels the schedule. Indexes 1 to 5 give 2^(index − 2) hours: 0.5, 1, 2, 4 and 8;
     * index 6 gives 12. For example, index 1 gives 0.5 × 3,600,000 = 1,800,000 ms; any other index
     * gives a factor of 0, so a repeat time of 0 is sent.
     */
    private void selectedSetUpdateInterval(int itemId) {
        Intent intent = new Intent("com.sylerex.bgtweather.service.WeatherService").setPackage("com.sylerex.bgtweather");
        if (itemId != 0) {
            double factor = 0;
            switch (itemId) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    factor = Math.pow(2, itemId - 2);
                    break;
                case 6:
                    factor = 12;
                    break;
            }
            long repeatTime = (long) (factor * 60d * 60d * 1000d);
            intent.putExtra("repeatTime", repeatTime);
            intent.putExtra("update_type", "SET");
        } else {
            intent.putExtra("update_type", "CANCEL");
        }
        startService(intent);
    }

    /**
     * Turning notifications off also removes the notification now shown; the flag is saved right
     * away.
     */
    private void selectedSetNotifyEnabled(boolean isEnable) {
        mNotifyEnabled = isEnable;
        if (!mNotifyEnabled) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(NOTIFICATION_ID);
        }
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREFERENCES_KEY_UPDATE_NOTIFICATION, mNotifyEnabled);
        editor.commit();
    }

    /**
     * Does nothing unless a unit changed; otherwise it updates the pages, saves the units and
     * sends the data-changed broadcast.
     */
    private void selectedUnitSetting(int degreeUnit, int windspeedUnit) {
    	if (mDegreeUnit != degreeUnit || mWindspeedUnit != windspeedUnit) {
    		mDegreeUnit = degreeUnit;
    		mWindspeedUnit = windspeedUnit;

    		mFlipperController.setUnit(mDegreeUnit, mWindspeedUnit);

    		saveUnitPref();
    		Intent intent = new Intent();
            intent.setAction(WeatherProvider.ACTION_WEATHER_DATA_CHANGED);
            intent.putExtra("type", 4);
            sendBroadcast(intent);
    	}
    }

    private void saveUnitPref() {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(PREFERENCES_KEY_DEGREE_UNIT, mDegreeUnit);
        editor.putInt(PREFERENCES_KEY_WINDSPEED_UNIT, mWindspeedUnit);
        editor.commit();
    }

    /**
     * Cancels any fetch for the weather, deletes it and removes its page. Clearing isDoNotRemove
     * lets onViewRemovedAt drop the map data for a removal it sees after this line.
     */
    private void removeWeatherAt(int position) {
        int count = mStore.getWeatherCount();
        if (count > 0 && position < count) {
            Weather weather = mStore.getWeatherAtId(position);
            mWeatherService.cancelLoading(weather);
            mStore.deleteWeather(weather);
            mFlipperController.removeViewAt(position);
            isDoNotRemove = false;
        }
    }

    /**
     * The dialog is kept in mDialog so the dismiss button and MESSAGE_DISMISS_PROGRESS_DIALOG can
     * close it.
     */
    private void handledShowProviderNotFoundDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.message_locating_disabled));
        builder.setTitle(getString(R.string.title_locating_disabled));
        builder.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(getString(R.string.button_dismiss), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDialog.dismiss();
            }
        });
        mDialog = builder.create();
        mDialog.show();
    }

    /**
     * The city code is turned into the stored url, so a city's position is found by url; -1 means
     * it is not stored.
     */
    private int findWeatherViewPositionByLocationCode(String code) {
        String url = WeatherManager.getAccuWeatherURL(code, true);
        return mStore.getIdOfWeather(url);
    }

    /**
     * Runs from the update queue. A stored city is flipped to; at 25 locations the add item is
     * disabled; otherwise a weather entry is created, shown and fetched. In every case the code is
     * removed from the pending list.
     */
    private void createWeatherViewByCode(String cityCode, String cityName) {
        int viewPosition = findWeatherViewPositionByLocationCode(cityCode);

        boolean isInPreset = viewPosition != -1;

        if (isInPreset) {
            mFlipperController.flipToViewAt(viewPosition);
        } else if (mStore.getWeatherCount() >= 25) {
            mAddMenu.setEnabled(false);
        } else {
            StringTokenizer nameTokens = new StringTokenizer(cityName);
            Weather weather = new Weather();
            // cityName is split at commas into city and state, so "Paris,France" gives city
            // "Paris" and state "France"; with no comma, the second nextToken throws
            // NoSuchElementException.
            weather.setWeatherValue("city", nameTokens.nextToken(","));
            weather.setWeatherValue("state", nameTokens.nextToken(","));
            weather.setWeatherValue("url", WeatherManager.getAccuWeatherURL(cityCode, true));
            weather.setUpdating(true);

            // The entry goes into the store before the page and the fetch, so the fetch callback
            // can find its position by url.
            mStore.addWeather(weather);
            mFlipperController.addWeather(weather);
            mWeatherService.fetchWeather(weather);
            if (mStore.getWeatherCount() >= 25)  mAddMenu.setEnabled(false);
        }
        mWeatherPendingList.remove(cityCode);
    }

    /**
     * Adds a placeholder weather with the given url and a loading label as its city, marks it
     * updating and starts the fetch; createInitialView passes "GPS".
     */
    private Weather createInitialWeatherView(String url) {
        Weather weather = new Weather();
        weather.setWeatherValue("url", url);
        weather.setWeatherValue("city", getString(R.string.message_loading_current));
        weather.setUpdating(true);
        mStore.addWeather(weather);
        mWeatherService.fetchWeather(weather);
        return weather;
    }

    /**
     * Required by MapActivity; the map never shows a route.
     */
    @Override
	protected boolean isRouteDisplayed() {
		return false;
	}
    
    /**
     * Closes the service, clears the static banner so it does not keep this activity, updates the
     * cancel state of all stored weather and pauses the flipper controller.
     */
    public void onDestroy() {
        if (mWeatherService != null) mWeatherService.closeService();
        // The ad view is kept in a static; it must not keep this activity after it is gone.
        sAdView = null;
        mMenuDrawables.clear();
        mStore.updateAllWeatherCancelState();
        super.onDestroy();
        isFirstTime = true;
        mFlipperController.pause();
    }

	/**
	 * Zoom buttons only: runs a gc when the heap exceeds 5,500,000 bytes, then accepts one click
	 * every 400 ms.
	 */
	@Override
	public void onClick(View v) {
		if (Runtime.getRuntime().totalMemory() > 5500000) {
			System.gc();
        }
		
		try {
		if (isZoomable) {
			isZoomable = false;
			mHandler.sendEmptyMessageDelayed(MESSAGE_SWITCH_TO_ZOOMABLE, 400);
			if (mZoomInButton == v) {
				// From 19, a zoom-in makes the level 20; the check below then disables zoom-in and
				// sets the map to 21.
				if (mZoomLevel < 20) {
					mZoomOutButton.setClickable(true);
					mZoomLevel++;
					mMapController.zoomIn();				
				}
					if (mZoomLevel >= 20) {
					mZoomInButton.setClickable(false);
					mMapController.setZoom(21);
				}	
			} else if (mZoomOutButton == v) {
				// From 6, a zoom-out makes the level 5; the check below then sets the map to 4 and
				// disables zoom-out.
				if (mZoomLevel > 5) {
					mZoomInButton.setClickable(true);
					mZoomLevel--;
					mMapController.zoomOut();
				} 
					if (mZoomLevel <= 5) {
					mMapController.setZoom(4);
					mZoomOutButton.setClickable(false);
				}
			}	
			}	
		} catch(OutOfMemoryError  e) {
			System.gc();
		}		
	}
    
    /**
     * Marks the weather at a position as failed with a message for its cancel type and saves it.
     * It returns false, and changes nothing, for a position out of range or a cancel made by the
     * client; an unknown type gets an empty message.
     */
    protected boolean updateCancelStatusOfWeather(int pos, int exType) {
        boolean updated = true;    
        if (pos >= 0 && pos < mStore.getWeatherCount() && exType != WeatherManager.CANCEL_BY_CLIENT) {
            Weather weather = mStore.getWeatherAtId(pos);
            CharSequence message = "";
            Log.e(TAG, "ex type=" + exType);
            switch (exType) {
                case WeatherManager.CANCEL_EXCEPTION_TIMEOUT:
                    message = getString(R.string.exception_net_timeout);
                    break;
                case WeatherManager.CANCEL_EXCEPTION_SOCKET:
                    message = getString(R.string.exception_net_unreach);
                    break;
                case WeatherManager.CANCEL_EXCEPTION_IO:
                    message = getString(R.string.exception_net_error);
                    break;
                case WeatherManager.CANCEL_LOCATING_DISABLED:
                    message = getString(R.string.exception_loc_disabled);
                    break;
                case WeatherManager.CANCEL_LOCATING_TIMEOUT:
                    message = getString(R.string.exception_loc_timeout);
                    break;
                case WeatherManager.CANCEL_EXCEPTION_NOT_EXIST:
                	message = getString(R.string.exception_nodata);
                	break;
            }
            weather.setExcepted(true, message.toString());
            weather.setUpdating(false);
            mStore.updateWeather(pos, weather);
        } else {
            updated = false;
        }
        
        return updated;
    }
    
    /**
     * Stores the map's current centre as the point of a position that already has one, after
     * stopping any map animation.
     */
    private void saveCurrentLocation(int posToSave) {
    	Integer index = mLocationIndexMap.get(posToSave);
    	if (index != null) {
            mMapController.stopAnimation(true);
            GeoPoint point = mGoogleMapView.getMapCenter();
            mLocationPoints.set(index, point);
		}
	}
    
    /**
     * Renumbers after removing point value at position key. First every point index above value
     * drops by one; then keys from key + 1 up shift down by one. The upper bound is the count
     * after deletion, which is the highest old key.
     */
    private void updateIndexMapValue(int key, int value) {
    	Iterator<Map.Entry<Integer, Integer>> iterator = mLocationIndexMap.entrySet().iterator();
    	while (iterator.hasNext()) {
    		Map.Entry<Integer, Integer> entry = iterator.next();
    		int oldvalue = entry.getValue().intValue();
    		if (oldvalue > value) {
    			mLocationIndexMap.put(entry.getKey(), oldvalue - 1);
    		}
    	}
    	
    	for (int i = key + 1; i <= mStore.getWeatherCount(); i++) {
    		if (mLocationIndexMap.containsKey(i)) {
    			int oldvalue = mLocationIndexMap.remove(i);
    			mLocationIndexMap.put(i - 1, oldvalue);
    		}
    	}
	}
	
	/**
	 * Rebuilds the map points on the main thread, where the handler reads them, and posts three
	 * flipper pages centred on the last viewed position. With wCount = 5 and position 0 it posts
	 * positions 4, 0, 1. With a single location, the same position is posted three times.
	 */
	private void initialPreset() {
    	// Does nothing for an empty store; onConnected creates the first view in that case.
    	final int wCount = mStore.getWeatherCount();
        if (wCount != 0) {
        	
    		new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Only weather with data gets a point, so the map keys may skip positions.
					for (int i = 0; i < wCount; i++) {
						Weather weather = mStore.getWeatherAtId(i);
						if (weather != null && weather.hasData()) {
							GeoPoint point = getGeoPoint(weather);
							mLocationPoints.add(point);
							mItemizedOverlay.addOverlay(new OverlayItem(point, "", ""));
							mLocationIndexMap.put(i, mLocationPoints.size() - 1);
						}
					}
				}
			}).run();
        	
            if (wCount >= 25 && mAddMenu != null) mAddMenu.setEnabled(false);
            // A saved position past the end, such as 7 with 5 locations, is clamped to 4.
            if (mLastViewedPosition >= wCount) mLastViewedPosition = wCount - 1;
            mFlipperController.setViewIndex(mLastViewedPosition);

            int startIndex =  (mLastViewedPosition - 1 + wCount) % wCount;
            int index = startIndex;
            int i = 0;
            // Posts three pages in order: the one before the last position, the last position, and
            // the one after it, wrapping at the ends.
            do {
                mHandler.post(new AddViewToFlipperTask(mWeatherViewFlipper, mInformationViewFlipper, index, wCount));
                ++i;
                index = ((startIndex + i) % wCount);
            } while(i <= 2);

            // arg2 = 1 makes the handler show child 1, the middle page posted above.
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_START_VIEW_TRANSITION, mLastViewedPosition, 1));
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_START_BACKGROUND_DISPLAY, mLastViewedPosition, 0));
            // Tells the update service the app has started.
            Intent intent = new Intent("com.sylerex.bgtweather.service.WeatherService").setPackage("com.sylerex.bgtweather");
            intent.putExtra("update_type", "APPSTART");
            startService(intent);
        }
    }
	
	/**
	 * Creates the located entry and posts three pages built from it, all labelled 0 of 1, then
	 * starts the transition and background and tells the update service the app started.
	 */
	private void createInitialView() {   
		Log.d("debg", "createIntialView");
		Weather weather = createInitialWeatherView("GPS");
		InformationView infoView;
		mLastViewedPosition = 0;
		mFlipperController.setViewIndex(mLastViewedPosition);
		  int i = 0;
		  do {	
			    infoView = WeatherViewAdapter.getInformationViewOfWeather(this, weather, mDegreeUnit, mWindspeedUnit, getMapMode(), getTextAppearanceMode());
	        	infoView.setCityCount(0, 1);
	        	mHandler.post(new AddViewToFlipperTask(mWeatherViewFlipper, WeatherViewAdapter.getWeatherViewOfWeather(this, weather, null, true), mInformationViewFlipper, infoView));
	        	++i;
	    } while(i <= 2);
		  mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_START_VIEW_TRANSITION, mLastViewedPosition, 0));
		  mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_START_BACKGROUND_DISPLAY, mLastViewedPosition, 0));
	      Intent intent = new Intent("com.sylerex.bgtweather.service.WeatherService").setPackage("com.sylerex.bgtweather");
	      intent.putExtra("update_type", "APPSTART");
	      startService(intent);
    }

    /**
     * One Runnable with two modes: with a url it refreshes the page for that stored weather, and
     * with a null url it refetches the weather at dest and starts the update animation.
     */
    private class UpdateViewTask implements Runnable {
        String mUrl;
        int dest;

        public UpdateViewTask(int destination, String url) {
            mUrl = url;
            dest = destination;
        }

        public void run() {
            if (mUrl != null) {
                int pos = mStore.getIdOfWeather(mUrl);
                // Position 0 is the located entry; the flag makes the next map display use its new
                // coordinates.
                if (pos == 0  ){
                	 isCurrentLocationUpdated = true;
                }
                int count = mStore.getWeatherCount();
                if (pos < count) {
                	// While the screen is stopped, pages update without a transition.
                	if(!isStopped) mFlipperController.updateWeatherAt(pos, count);
                	else mFlipperController.updateWeatherWithoutTransition(pos);
                	
                }
            } else {
                Weather weather = mStore.getWeatherAtId(dest);

                if (weather != null) {
                    InformationView view = (InformationView) mInformationViewFlipper.getCurrentView();
                    view.startUpdateAnimation();
                    weather.setUpdating(true);
                    mWeatherService.fetchWeather(weather);
                }
            }
        }
    }

    /**
     * Builds one weather page and one information page, then adds both to their flippers together
     * when run, so the flippers stay the same length.
     */
    private class AddViewToFlipperTask implements Runnable {
    	private ViewFlipper wFlipper, iFlipper;
    	private WeatherView awView;
        private InformationView aiView;
        
        public AddViewToFlipperTask(ViewFlipper weatherFlipper, WeatherView wView, ViewFlipper infoFlipper, InformationView iView) {
        	wFlipper = weatherFlipper;
        	awView = wView;
        	iFlipper = infoFlipper;
        	aiView = iView;
        }
        
        /**
         * Builds both views from the stored weather when the task is created; only adding them is
         * left for the handler.
         */
        public AddViewToFlipperTask(ViewFlipper weatherFlipper, ViewFlipper infoFlipper, int index, int wCount) {
        	Weather weather = mStore.getWeatherAtId(index);
            // Weather older than OVER_UPDATING_TIME minutes is marked as updating before its views
            // are built.
            if (WeatherViewAdapter.isOverUpdatingTime(weather, WeatherService.OVER_UPDATING_TIME)) {
                weather.setUpdating(true);
                mStore.updateWeather(index, weather);
            }
            
            aiView = WeatherViewAdapter.getInformationViewOfWeather(getApplicationContext(), weather, mDegreeUnit, mWindspeedUnit, getMapMode(), getTextAppearanceMode());
        	aiView.setCityCount(index, wCount);
        	awView = WeatherViewAdapter.getWeatherViewOfWeather(getApplicationContext(), weather, null, true);
        	wFlipper = weatherFlipper;
        	iFlipper = infoFlipper;
        }
        /**
         * Adds both views together so the page order matches in both flippers.
         */
        public void run() {
        	wFlipper.addView(awView);
        	iFlipper.addView(aiView);
        }
    }
    
    /**
     * Turns the "lat" and "lon" strings into the integer microdegrees GeoPoint uses: "25.5"
     * becomes 25,500,000. The values are parsed as floats, and a null or non-numeric value throws.
     */
    public GeoPoint getGeoPoint(Weather weather) {
    	
    	int lat = (int)(Float.parseFloat(weather.getWeatherValue("lat")) * 1E6);
    	int lon = (int)(Float.parseFloat(weather.getWeatherValue("lon")) * 1E6);
    	
    	GeoPoint point = new GeoPoint(lat, lon);
    	
    	return point;
    }
    
    /**
     * Makes a city name wider than the limit scroll in a loop. The text is doubled with a gap; the
     * scroll distance is the doubled width minus one copy, so once it is reached the second copy
     * sits where the first began and restarting looks seamless. A 300-pixel distance gives 30000 /
     * 300 = 100 ms per tick, first tick after 1.5 s.
     */
    private void startToScrollCityName(final TextView textview) {
        mHandler.removeMessages(MESSAGE_SCROLL_CITY_NAME);
    	int oldScrollwidth = TextViewScroller.getTextWidthOfView(textview);
        if (oldScrollwidth > mTextSizeToScroll) {
            Weather weather = mStore.getWeatherAtId(mFlipperController.getViewIndex());
            if (weather != null) {
                String city = weather.getWeatherValue("city");
                String state = weather.getWeatherValue("state");
                if (city == null) {
                    city = "";
                }
                if ((state != null) && (!state.equals(""))) {
                    state = ", " + state;
                } else {
                    state = "";
                }
                // The city and state are joined as "city, state"; a null city and an empty state
                // are left out.
                String citytext = city + state;
                textview.setText(citytext + "         " + citytext);    
                oldScrollwidth = TextViewScroller.getTextWidthOfView(textview, citytext);
                int newScrollwidth = TextViewScroller.getTextWidthOfView(textview);
                textview.scrollTo(0, 0);           
                int scrollwidth = newScrollwidth - oldScrollwidth;       
                int delay = 30000 / scrollwidth;
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_SCROLL_CITY_NAME, scrollwidth, delay, textview), 1500);  
            }
        }
    }
    
    /**
     * Makes a long description scroll in a loop with the same doubling as the city name, ticking
     * every 150 ms in the handler.
     */
    private void startToScrollWeatherDescription(final TextView textview){
        mHandler.removeMessages(MESSAGE_SCROLL_WEATHER_DESCRIPTION);
        
        int oldScrollwidth = TextViewScroller.getTextWidthOfView(textview);
        Weather weather = mStore.getWeatherAtId(mFlipperController.getViewIndex());
        if (oldScrollwidth > mWeatherTextSizeToScroll && weather != null) {
            int icon_code = 0;
            String weatherCode = weather.getWeatherValue("weathericon");
            // An empty or missing icon code uses description 0.
            if (weatherCode != null && !weatherCode.equals("")) {
               icon_code = Integer.parseInt(weatherCode);
            }
            String description = sWeatherTypeDescription[icon_code];
            
            textview.setText(description + "      " + description);    
            oldScrollwidth = TextViewScroller.getTextWidthOfView(textview, description);
            int scrollwidth = TextViewScroller.getTextWidthOfView(textview) - oldScrollwidth;
            textview.scrollTo(0, 0);
            int i = 30000 / scrollwidth;
            // A view with no width yet takes the initial path, which resets the scroll and starts
            // a second later.
            if (textview.getWidth() != 0) {
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_SCROLL_WEATHER_DESCRIPTION, scrollwidth, 1, textview), 1000);    
            } else {
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_SCROLL_INITIAL_WEATHER_DESCRIPTION, scrollwidth, 1, textview));
            }
        }
    }
    
    /**
     * True only when an active network reports itself connected; no active network gives false.
     */
    private boolean checkConnectivity() {
    	ConnectivityManager connectManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    	NetworkInfo info = connectManager.getActiveNetworkInfo();
    	boolean connect = false;
    	if (info != null && info.isConnected()) {
    		Log.d(TAG, "info type : " + info.getTypeName()+", available : " + info.isAvailable());
    		connect = true;
    	}
    	return connect;
    }
    
    /**
     * Called from outside when connectivity changes; it only shows the banner when a connection
     * appears and ads are wanted, and never hides it.
     */
    public static void connectChanged(boolean connect) {
    	if (connect && sIsNeedToShowAds) {
    		if (sAdView != null) sAdView.setVisibility(View.VISIBLE);
    	}
    } 

	@Override
	public void onDismissScreen(Ad ad) {
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		// A failed ad request is only logged, with the error code's ordinal.
		Log.e(TAG, "onFailedToReceiveAd ErrorCode:" + errorCode.ordinal());
	}

	@Override
	public void onLeaveApplication(Ad ad) {
	}

	@Override
	public void onPresentScreen(Ad ad) {	
	}

	@Override
	public void onReceiveAd(Ad ad) {
		Log.d(TAG, "onReceiveAd");
	}
}
