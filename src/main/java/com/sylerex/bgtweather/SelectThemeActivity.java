/*
 * Lists the theme plugin packages passed in the launching intent and shows each package's icon,
 * description and version, read from that package's own resources, as a row with a checkbox. The
 * activity and its adapter share the package array, the checked position and one result intent,
 * and each fitting checkbox click updates all three. Picking the app's own package finishes at
 * once; picking another starts that package's identify activity, and its result decides the result
 * this activity returns. Pressing back returns the currently checked package.
 */
package com.sylerex.bgtweather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class SelectThemeActivity extends Activity implements AdapterView.OnItemClickListener,View.OnClickListener
{

	private static final String TAG = "SelectThemeActivity";
	/**
	 * Package names from the "plugin_packages" extra, in row order; a row's position indexes this
	 * array.
	 */
	private String[] mPackageNames;
	private ListView mListView;
	private LayoutInflater mInflater;
	/**
	 * Index of the checked row; starts at the saved theme and is moved by the adapter on each
	 * fitting click.
	 */
	private int mLastPosition;
	private TextView mMore;
	/**
	 * Result returned to the caller; the selected package is put into it as
	 * "plugin_selected_package" before any result is set.
	 */
	private Intent mResultIntent;
	private String mLastThemePackageName;
	
	/**
	 * Request code for the identify activity, matched in onActivityResult.
	 */
	private static final int PLUGIN_IDENTIFY = 0x0101;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bgtweather_theme_changed);
		mInflater = LayoutInflater.from(this.getApplicationContext());
		// The extra must be present and non-empty, since index 0 is read just below as the
		// default.
		mPackageNames = getIntent().getStringArrayExtra("plugin_packages");
		
		SharedPreferences preference = getSharedPreferences("SylerexWeatherPrefsFile",Context.MODE_PRIVATE);
		// With no saved theme the first package counts as current; if the saved name is not in the
		// array, mLastPosition keeps its default of 0.
		mLastThemePackageName = preference.getString("curr_theme_package", mPackageNames[0]);
		for(int i = 0 ; i < mPackageNames.length; i++){
			if(mLastThemePackageName.equals(mPackageNames[i])){
				mLastPosition = i;
				break;
			}
		}
		
		mListView = (ListView)findViewById(R.id.themeList);
		ThemeAdapter themeAdapter = new ThemeAdapter(this.getApplicationContext());
		mListView.setAdapter(themeAdapter);
		mListView.setOnItemClickListener(this);
		
		mMore = (TextView)findViewById(R.id.moreap);
		mMore.setOnClickListener(this);
		
		mResultIntent = new Intent("themes_changed");
	}
	

	
	@Override
	public void onResume(){
		super.onResume();
		if(null != mMore ){
			mMore.setTextColor(Color.WHITE);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Only the back key stores a result here, using whatever row is checked at that
			// moment.
			mResultIntent.putExtra("plugin_selected_package", mPackageNames[mLastPosition]);
			setResult(RESULT_OK, mResultIntent);
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public void onClick(View v) {
		// Only the "more" label is registered with this listener; it turns gray until onResume
		// sets it white again.
		if(v.getId() == mMore.getId()){
			mMore.setTextColor(Color.GRAY);
			openAndroid();
		}
		
	}
	
	private void openHami() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse("hamiapps://details?id=YOUR_APP_ID");
		intent.setData(uri);
		startActivity(intent);
	}



	/**
	 * Opens a store search for a fixed publisher name through the market scheme.
	 */
	private void openAndroid() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse("market://search?q=pub:\"Example Studio Inc.\"");
		intent.setData(uri);
		startActivity(intent);
	}
	private void openSMarket(){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String localUrl = "smart://search?q=";
		try {
			localUrl = localUrl + URLEncoder.encode("示例","UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Uri uri = Uri.parse(localUrl);
		intent.setData(uri);
		
		// If no installed activity handles the custom search scheme, the same encoded query is
		// sent to an http search page instead.
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
		if (list == null || list.isEmpty()) {
			Log.d("debg", "doesn't has smarket app");
			localUrl = "http://www.smartapp.tw/search?q=";
			try {
				localUrl = localUrl + URLEncoder.encode("示例","UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			 uri = Uri.parse(localUrl);
			 intent.setData(uri);
			 startActivity(intent);
		} else {
			Log.d("debg", "has smarket app");
			startActivity(intent);
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Both outcomes finish with mResultIntent, which already holds the package chosen in the
		// click; only the result code differs.
		synchronized(this){
			switch(requestCode){
				case PLUGIN_IDENTIFY:
					if(resultCode == RESULT_OK){
						setResult(RESULT_OK, mResultIntent);
						finish();
					}
					else{
						setResult(RESULT_CANCELED, mResultIntent);
						finish();
					}	
					break;
					
			}
		}
	}
	/**
	 * Binds one row per package and keeps the last holder bound at each position so check state
	 * can be changed without rebinding.
	 */
	private class ThemeAdapter extends BaseAdapter{
		private Context mContext;
		private LayoutInflater mInflater;
		private ViewHolder[] mViewHolder;
		
		public ThemeAdapter(Context context){
			// Filled lazily in getView, so entries stay null for rows never shown.
			mViewHolder = new ViewHolder[mPackageNames.length];
			mInflater = LayoutInflater.from(context);
			mContext = context;
		}
		
		@Override
		public int getCount() {
			return mPackageNames.length;
		}

		@Override
		public ViewHolder getItem(int position) {
			
			return mViewHolder[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Unchecks the previously checked row when it differs, checks the clicked one, and records
		 * it as the new mLastPosition.
		 */
		public void notifyDataSetChanged(int select){
			Log.d(TAG, "notify data changed; pre=" + mLastPosition + "; click=" + select);
			
			if(mLastPosition != select){
				Log.d(TAG, "position changed");
				ViewHolder vh = mViewHolder[mLastPosition];
				if(vh != null){
					CheckBox cb = vh.mCheckBox;
					if(cb != null){
						cb.setChecked(false);
					}else{
						Log.e(TAG, "last check box==null");
					}
				}else{
					Log.e(TAG, "last holder==null");
				}
			}
			
			CheckBox cb2 = mViewHolder[select].mCheckBox;
			if(cb2 != null ){
				cb2.setChecked(true);
			}else{
				Log.e(TAG, "check box==null");
			}
			mLastPosition = select;
		}
		/**
		 * Unchecks a row whose plugin version is too new, undoing the checkbox's own toggle.
		 */
		public void setCheckedFlase(int select){
			mViewHolder[select].mCheckBox.setChecked(false);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			int appVersionNumber = 0;
			int pluginVersionNumber = 0;
			String version = "";
	        if(null == convertView){
	        	
	        	viewHolder = new ViewHolder();
	        	convertView = mInflater.inflate(R.layout.bgtweather_themelist__item_layout, null);
	        	viewHolder.mImage = (ImageView)convertView.findViewById(R.id.theme_view);
	        	viewHolder.mDescription = (TextView)convertView.findViewById(R.id.theme_description);
	        	viewHolder.mCheckBox = (CheckBox)convertView.findViewById(R.id.theme_checkbox);
	        	// Kept so the default description colors can be restored after a row was grayed.
	        	viewHolder.mDescriptionColors = viewHolder.mDescription.getTextColors();
	        	convertView.setTag(viewHolder);
	        }else{
	        	viewHolder = (ViewHolder)convertView.getTag();
	        }
	        // Recorded after both the new and the recycled path so notifyDataSetChanged finds the
	        // holder now showing this position.
	        mViewHolder[position] = viewHolder;
	        
	        // Check state follows the saved theme name, not mLastPosition, so a rebind shows the
	        // theme from onCreate.
	        if(mLastThemePackageName.equals(mPackageNames[position])){
	        	viewHolder.mCheckBox.setChecked(true);
	        }
	        else{
	        	viewHolder.mCheckBox.setChecked(false);
	        }
	        
	        try {
				Resources resources = mContext.getPackageManager().getResourcesForApplication(mPackageNames[position]);
				int resourceId = resources.getIdentifier("theme_icon","drawable", mPackageNames[position]);
				Drawable drawable = resources.getDrawable(resourceId);
				viewHolder.mImage.setImageDrawable(drawable);
				
				resourceId = resources.getIdentifier("theme_description", "string", mPackageNames[position]);
				String text = resources.getString(resourceId);
				viewHolder.mDescription.setText(text);

				// Compare the last component of the plugin's and the app's version numbers
				resourceId = resources.getIdentifier("version_number","string",mPackageNames[position]);
				version = resources.getString(resourceId);
				String[] tmpVersions = version.split("\\.");
				// Only the last dot-separated component is compared: plugin "1.2.7" gives 7 and
				// app "1.2.5" gives 5, so 7 > 5 grays the row, while "2.0.3" against "1.9.5"
				// compares 3 with 5 and fits.
				pluginVersionNumber = Integer.parseInt(tmpVersions[tmpVersions.length-1],10);
				tmpVersions = getApplicationContext().getResources().getString(R.string.version_number).split("\\.");
				appVersionNumber = Integer.parseInt(tmpVersions[tmpVersions.length-1],10);
				if(pluginVersionNumber > appVersionNumber){
					viewHolder.mDescription.setTextColor(Color.GRAY);
				}else{
					// A recycled row may still be gray from a theme that did not fit.
					viewHolder.mDescription.setTextColor(viewHolder.mDescriptionColors);
				}
			} catch (PackageManager.NameNotFoundException e) {
				// Both version numbers are still 0 here, so the row counts as fitting.
				viewHolder.mDescription.setText("no theme description");
				e.printStackTrace();
			} catch (Resources.NotFoundException e) {
				// A package without the theme's resources is listed like one that cannot be read.
				viewHolder.mDescription.setText("no theme description");
				e.printStackTrace();
			} catch (NumberFormatException e) {
				// Text and color stay as set before the failed parse, and any number not yet
				// parsed stays 0.
				e.printStackTrace();
			}
	        
	        final String finalVersion = version;
	        final int finalAppVersionNumber = appVersionNumber;
	        final int finalPluginVersionNumber = pluginVersionNumber;
	        // Computed once per bind and captured by the listener, so a click uses the versions
	        // read at the latest bind.
	        final boolean isVersionFitting = (finalPluginVersionNumber <= finalAppVersionNumber);
	        viewHolder.mCheckBox.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A fitting click checks this row, writes its package into the result and then
					// runs the identify step.
					if(isVersionFitting){	
						ThemeAdapter.this.notifyDataSetChanged(position);
						mResultIntent.putExtra("plugin_selected_package", mPackageNames[position]);
						identifyMechanism(position);	
					}
					else{
						ThemeAdapter.this.setCheckedFlase(position);
						// The dialog shows the plugin's full version string after the mismatch
						// message; its button only closes it.
						Dialog whetherExist = new AlertDialog.Builder(SelectThemeActivity.this)
							.setIcon(SelectThemeActivity.this.getResources().getDrawable(R.drawable.bgt_w_menu_update))
							.setTitle(R.string.theme_version)
							.setMessage(SelectThemeActivity.this.getResources().getString(R.string.plugin_version_not_fit)+finalVersion)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
								}
							})
							.create();
							whetherExist.show();
					}	
				}
				
				private void identifyMechanism(int position){
					try {
						// The app's own package needs no identify step and returns RESULT_OK
						// directly.
						if(mPackageNames[position]!=null&&!mPackageNames[position].equals(getApplicationContext().getPackageName())){
							// Builds a context for the plugin package so its identify activity can
							// be named by class; the request code routes its answer to
							// onActivityResult.
							Context targetContext = createPackageContext(mPackageNames[position], Context.CONTEXT_IGNORE_SECURITY);
							Intent tmpIntent = new Intent();
							tmpIntent.setClassName(targetContext,"com.sylerex.weather.themeplus.identify.AndroidIdentifyActivity");
							tmpIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startActivityForResult(tmpIntent, PLUGIN_IDENTIFY);
						}else{
							SelectThemeActivity.this.setResult( RESULT_OK,mResultIntent);
							SelectThemeActivity.this.finish();
						}
						} catch (PackageManager.NameNotFoundException e) {
							// If the package cannot be found only the trace is printed and the
							// activity stays open.
							e.printStackTrace();
						}
				}
			});
			return convertView;
		}
		
		
		
	}
	/**
	 * Views of one row plus the description's original colors, stored as the row's tag for reuse.
	 */
	private final class ViewHolder{
		public ImageView mImage;
		public TextView mDescription;
		public CheckBox mCheckBox;
		public ColorStateList mDescriptionColors;
	}
	
}
