/*
 * Lets the user pick a location from a preset list of major cities, narrowed as they type, or from
 * an online search run through WeatherManager, and hands the chosen code and name back to the
 * caller as the activity result. Pressing the search button shows a progress dialog and creates a
 * WeatherManager. Once connected, onConnected sends the query, and onSearchResult swaps the preset
 * list for a result list or raises an error dialog. Callback results reach the views through
 * mHandler. The preset list's scroll position is kept in shared preferences and restored on the
 * next onCreate.
 */
package com.sylerex.bgtweather;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;

import com.sylerex.bgtweather.service.WeatherManager;
import com.sylerex.bgtweather.view.AlertDialogBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;

public class LocationSearchActivity extends Activity implements TextWatcher,
		View.OnClickListener, WeatherManager.WeatherServiceListener {
	public static final String TAG = "SearchActivity";

	public static final String PREFERENCES_KEY_TOPINDEX = "topIndex";

	private SharedPreferences mPreferences;

	private ListView mCityListView;

	private ListView mSearchListView;

	private EditText mLocationText;

	private Button mSearchButton;

	private String[] mLocations;

	private String[] mLocationCodes;

	private ArrayAdapter<String> mLocationAdapter;

	private Filter mLocationFilter;

	private String[] mSearchLocations;

	private String[] mSearchCodes;

	private String mSearchWord = null;

	private WeatherManager mService;

	private Dialog mDialog;

	private Intent resultIntent;

	public String ERROR_MESSAGE_NETWORK;

	public String ERROR_MESSAGE_TIMEOUT;

	public String ERROR_MESSAGE_EXCEPTION;

	public String[] ERROR_MESSAGES;

	public static final int MESSAGE_DISMISS_DIALOG = 1;

	public static final int SHOW_ERROR_MESSAGE = 2;

	public static final int SHOW_SEARCH_DIALOG = 3;

	/**
	 * Handler created with the activity, so its messages and posted Runnables run on the UI
	 * thread; service callbacks use it to touch dialogs and lists.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_DISMISS_DIALOG:
				if (mDialog != null) {
					mDialog.dismiss();
				}
				break;
			case SHOW_ERROR_MESSAGE: {
				// arg1 is the error code and indexes ERROR_MESSAGES directly, so only 1 to 3 map
				// to a message; index 0 holds null.
				String message = ERROR_MESSAGES[msg.arg1];
				DialogInterface.OnClickListener listener = null;
				// For codes other than the three cases below, the listener stays null and the
				// button text empty; AlertDialogBuilder decides how that is shown.
				String positive_msg = "";
				switch (msg.arg1) {
				case WeatherManager.CANCEL_EXCEPTION_SOCKET:
				case WeatherManager.CANCEL_EXCEPTION_IO:
					// network disabled
					listener = wirelessListener;
					positive_msg = getString(R.string.button_check_settings);
					break;
				case WeatherManager.CANCEL_EXCEPTION_TIMEOUT:
					// timeout connection
					listener = searchListener;
					positive_msg = getString(R.string.button_search_again);
					break;
				default:
					break;

				}
				mDialog = AlertDialogBuilder.buildAndShowAlertDialog(
						LocationSearchActivity.this, msg.arg1,
						getString(R.string.title_error), message,
						positive_msg, listener);
			}
				break;
			case SHOW_SEARCH_DIALOG:
				if (mDialog != null) {
					mDialog.dismiss();
				}
				mDialog = ProgressDialog.show(LocationSearchActivity.this,
						getString(R.string.title_search),
						getString(R.string.message_search));
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bgtweather_search_location_layout);

		mPreferences = getSharedPreferences("SylerexWeatherPrefsFile",
				Activity.MODE_PRIVATE);

		// -1 means no position has been saved yet, so the list opens at its top.
		int pos = mPreferences.getInt(PREFERENCES_KEY_TOPINDEX, -1);

		ERROR_MESSAGE_NETWORK = getString(R.string.error_network);
		ERROR_MESSAGE_TIMEOUT = getString(R.string.error_timeout);
		ERROR_MESSAGE_EXCEPTION = getResources().getString(
				R.string.error_exception);
		// The order here is the lookup table for arg1: 1 is timeout, 2 network, 3 generic
		// exception.
		ERROR_MESSAGES = new String[] { null, ERROR_MESSAGE_TIMEOUT,
				ERROR_MESSAGE_NETWORK, ERROR_MESSAGE_EXCEPTION };

		// mLocations and mLocationCodes are parallel: the name at index i has its code at index i.
		mLocations = getResources().getStringArray(R.array.majorCities);

		mLocationCodes = getResources().getStringArray(R.array.majorCitiesCodes);

		// The adapter gets its own copy, so mLocations stays the full, unfiltered list used to
		// find a code by name.
		mLocationAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1,
				mLocations.clone());

		mLocationFilter = mLocationAdapter.getFilter();

		mCityListView = (ListView) findViewById(R.id.locationList);

		mCityListView.setAdapter(mLocationAdapter);

		mCityListView.setOnItemClickListener(mPresetListListener);

		if (pos != -1) {

			mCityListView.setSelectionFromTop(pos, 0);
		}

		mLocationText = (EditText) findViewById(R.id.edit_location);

		mLocationText.addTextChangedListener(this);

		mSearchButton = (Button) findViewById(R.id.button_search);

		mSearchButton.setOnClickListener(this);

		mSearchListView = (ListView) findViewById(R.id.searchList);

		mSearchListView.setVisibility(View.INVISIBLE);

		// Rows slide in from 320 px to the right over 250 ms; with a delay of 0.20, each row
		// starts 50 ms (0.20 × 250) after the previous one.
		TranslateAnimation moveFromRightToLeft = new TranslateAnimation(320,
				0, 0, 0);
		moveFromRightToLeft.setDuration(250);
		moveFromRightToLeft.setInterpolator(new DecelerateInterpolator());
		LayoutAnimationController control = new LayoutAnimationController(
				moveFromRightToLeft, .20f);
		mCityListView.setLayoutAnimation(control);
		mSearchListView.setLayoutAnimation(control);

		// The result defaults to cancelled, so leaving with Back returns RESULT_CANCELED with no
		// code or name.
		resultIntent = new Intent("search");
		setResult(RESULT_CANCELED, resultIntent);
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Clearing the text while search results are shown brings the preset list back, and
		// filtering resumes on it.
		if (s.length() == 0
				&& (mCityListView.getVisibility() == View.INVISIBLE)) {
			mSearchListView.setVisibility(View.INVISIBLE);
			mCityListView.setVisibility(View.VISIBLE);
		}
		// Only filter while city list is visible
		if (mCityListView.getVisibility() == View.VISIBLE)
			mLocationFilter.filter(s);
	}

	public void afterTextChanged(Editable s) {
	}

	public AdapterView.OnItemClickListener mPresetListListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			String cityCode, cityName;
			// Position refers to the filtered list, so the name is looked up in the full array to
			// find its code; for example, a city shown alone at position 0 may sit at index 12 in
			// mLocations. A repeated name resolves to its first entry.
			String location = mLocationAdapter.getItem(position);
			int locationIdx = Arrays.asList(mLocations).indexOf(location);
			cityCode = mLocationCodes[locationIdx];
			cityName = location;

			saveListFirstVisiblePosition();

			resultIntent.putExtra("code", cityCode);
			resultIntent.putExtra("name", cityName);

			setResult(RESULT_OK, resultIntent);
			finish();
		}
	};

	public AdapterView.OnItemClickListener mSearchListListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			String cityCode, cityName;
			String location = (String) parent.getAdapter()
					.getItem(position);
			// Same name-to-index lookup as the preset list, but against the latest search results.
			int locationIdx = Arrays.asList(mSearchLocations).indexOf(location);

			cityCode = mSearchCodes[locationIdx];
			cityName = location;
			try {
				// Search result codes arrive URL-encoded and are decoded before being returned; if
				// decoding throws, the encoded code is kept.
				cityCode = URLDecoder.decode(cityCode, "utf-8");

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();

			}
			resultIntent.putExtra("code", cityCode);
			resultIntent.putExtra("name", cityName);

			setResult(RESULT_OK, resultIntent);
			finish();
		}
	};

	private DialogInterface.OnClickListener wirelessListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Opens the system wireless settings screen in a new task so the user can turn
			// networking on.
			ComponentName comp = new ComponentName("com.android.settings",
					"com.android.settings.WirelessSettings");
			final Intent intent = new Intent(Settings.ACTION_SETTINGS);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(comp);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			LocationSearchActivity.this.startActivity(intent);
		}
	};

	private DialogInterface.OnClickListener searchListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// Retry after a timeout: reuses the current WeatherManager and reads the text again,
			// so edits made since the first search are used.
			mHandler.sendEmptyMessage(SHOW_SEARCH_DIALOG);
			mSearchWord = mLocationText.getText().toString();
			mService.requestService();
		}
	};

	/**
	 * Text is captured when the button is pressed; onConnected sends this word, not whatever the
	 * field holds later.
	 */
	public void onClick(View view) {
		mHandler.sendEmptyMessage(SHOW_SEARCH_DIALOG);
		mSearchWord = mLocationText.getText().toString();
		// A search still running is closed, so only the new one reports back.
		if (mService != null) {
			mService.closeService();
		}
		mService = new WeatherManager(this, this);
		mService.requestService();
	}

	public void onConnected() {
		// Runs once the service is connected, which is why the query is stored in mSearchWord
		// instead of being sent from onClick.
		mService.searchLocation(mSearchWord);
	}

	public void onDisconnected() {
	}

	public void onWeatherFetched(String code) {
	}

	public void onFetchCanceled(String code, int why) {
	}

	public void onSearchResult(int errorCode, String[] locationNames,
			String[] locationCodes) {
		// The progress dialog is dismissed and the service closed for every outcome, so each
		// search uses one connection.
		mHandler.sendEmptyMessage(MESSAGE_DISMISS_DIALOG);
		mService.closeService();
		// 0 means results, -1 means nothing found, and any other value is treated as an error code
		// for SHOW_ERROR_MESSAGE.
		if (errorCode == 0) {
			// Names and codes are kept together so mSearchListListener can map a tapped name back
			// to its code.
			mSearchLocations = locationNames;
			mSearchCodes = locationCodes;
			mHandler.post(new Runnable() {
				public void run() {
					mCityListView.setVisibility(View.INVISIBLE);
					mSearchListView.setVisibility(View.VISIBLE);
					mSearchListView.setAdapter(new ArrayAdapter<String>(
							LocationSearchActivity.this,
							android.R.layout.simple_list_item_1,
							mSearchLocations));
					mSearchListView.startLayoutAnimation();
					mSearchListView
							.setOnItemClickListener(mSearchListListener);

				}

			});

		} else if (errorCode == -1) {
			// The not-found text is shown as a single row; clearing the click listener keeps it
			// from being picked as a location.
			mSearchLocations = new String[] { getString(R.string.message_not_found) };
			mHandler.post(new Runnable() {
				public void run() {
					mCityListView.setVisibility(View.INVISIBLE);
					mSearchListView.setVisibility(View.VISIBLE);
					mSearchListView.setAdapter(new ArrayAdapter<String>(
							LocationSearchActivity.this,
							android.R.layout.simple_list_item_1,
							mSearchLocations));
					mSearchListView.setOnItemClickListener(null);
				}
			});
		} else {
			mHandler.sendMessage(mHandler.obtainMessage(SHOW_ERROR_MESSAGE,
					errorCode, 0, 0));
		}
	}

	private void saveListFirstVisiblePosition() {
		// Stored position is fed back into setSelectionFromTop on the next onCreate, so the preset
		// list reopens where the user left it.
		int topIndex = mCityListView.getFirstVisiblePosition();
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(PREFERENCES_KEY_TOPINDEX, topIndex);
		// commit writes synchronously, so the value is saved before finish closes the activity.
		editor.commit();
	}

	public void onLocatingDisabled() {
	}

}
