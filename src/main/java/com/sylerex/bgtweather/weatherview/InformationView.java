/*
 * A weather panel built as a RelativeLayout that inflates a current-city block, a three-day
 * forecast block and an update-message block, and keeps id-keyed maps of their text views so
 * callers fill them through setWeatherTextWithId and setForecastTextWithDayAndId.
 * setTemperatureByDegreeUnit reads string values from a Weather object by key, converts units
 * through the static helpers and zero-pads small numbers before writing them.
 * setTextViewAppearance and setViewMode switch text styles, bar images, margins and visibility
 * between a default mode and a map mode, using the ThemeManager's current theme when it has one.
 * Transitions animate both blocks together, and the animation callbacks pass a running phase
 * counter to a TransitionListener.
 */
package com.sylerex.bgtweather.weatherview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylerex.bgtweather.MainActivity;
import com.sylerex.bgtweather.R;
import com.sylerex.bgtweather.animation.Rotate3dAnimation;
import com.sylerex.bgtweather.service.Weather;
import com.sylerex.bgtweather.view.CustomButton;

import java.util.ArrayList;
import java.util.Hashtable;

public class InformationView extends RelativeLayout implements Animation.AnimationListener
{
    public static final String TAG = "InformationView";

    /**
     * Selects the transition in startTransitionIn and startTransitionOut: 1 runs the 3D rotation,
     * 2 runs the move animations; any other value runs neither.
     */
    private static final int TRANSITION_TYPE = 2;
    private static final char DEGREE_SYMBOL = '\u00b0';
    /**
     * Ids looked up in the current-city layout and stored in mWeatherTextViews; clearAll and
     * setTextViewAppearance walk the same list, so any id added here must exist in that layout or
     * those loops hit a null view.
     */
    public static final int[] TEXTVIEW_CURRENT_CITY_ID_ARRAY = { R.id.textview_city_name, R.id.textview_temp_now,
            R.id.textview_temp_high, R.id.textview_temp_low, R.id.textview_weather_description, R.id.uv_text,
            R.id.humidity_text, R.id.wind_text };
    // icon per UV index 0..11
    public static final int[] UV_ICON = { R.drawable.uv, R.drawable.uv, R.drawable.uv, R.drawable.uv, R.drawable.uv,
            R.drawable.uv, R.drawable.uv_h, R.drawable.uv_h, R.drawable.uv_vh, R.drawable.uv_vh, R.drawable.uv_vh,
            R.drawable.uv_e };
    /**
     * The three inflated blocks; mDaysLayout sits inside mForecastLayout and receives the three
     * per-day layouts.
     */
    private RelativeLayout mCurrentCityLayout;
    private RelativeLayout mForecastLayout;
    private LinearLayout   mDaysLayout;
    /**
     * Holds every current-city text view plus the city count and update time views taken from the
     * forecast layout, keyed by resource id.
     */
    private Hashtable<Integer, TextView> mWeatherTextViews;
    /**
     * One map per forecast day, indexed 0 to 2, each holding that day's date, high and low text
     * views.
     */
    private ArrayList<Hashtable<Integer, TextView>> mForecastDays;
    private ArrayList<ImageView> mForecastDaysIcon;
    private ImageView mUpdateImage;
    private TextView  mUpdateText;
    private ImageView mForecastBar;
    private CustomButton mDetailButton;
    private CustomButton mAccuButton;
    private ThemeManager mThemeManager;
    private TransitionListener mListener;
    /**
     * Incremented when a listened animation starts and decremented when it ends, so a balanced
     * start and end report the same phase number.
     */
    private int mTransitionPhase = 0;
    /**
     * The city count view's layout params as inflated, restored by setViewMode when it leaves map
     * mode.
     */
    private RelativeLayout.LayoutParams mDefaultCountLayout = null;
    private RelativeLayout.LayoutParams mMapCountLayout = null;

    /**
     * Button image pairs (normal, pressed) for the detail button, filled once and shared by all
     * instances.
     */
    private static int[] sDefaultDetailImage = null;
    private static int[] sMapDetailImage = null;

    /**
     * A null manager leaves mThemeManager unset, while setTextViewAppearance and setViewMode call
     * mThemeManager.getTheme() on every call.
     */
    public InformationView(Context context , ThemeManager manager)
    {
        super(context);
        if(manager != null)
            mThemeManager = manager;
        // Must exist before either init method runs, since both store views into it.
        mWeatherTextViews = new Hashtable<Integer, TextView>();
        //get layout inflater service
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //current city
        mCurrentCityLayout = (RelativeLayout) inflater.inflate(R.layout.v2_cityinfo_layout, this, false);
        // Runs after the inflate so findViewById searches the current-city block.
        initialCurrentCityAndViews();
        addView(mCurrentCityLayout);
                
        //forecast
        mForecastLayout = (RelativeLayout) inflater.inflate(R.layout.v2_forecast_layout_universal, this, false);
    	int h = mForecastLayout.getLayoutParams().height;
    	Log.d("debg" , "h:" + h);
        // Found before initialForecastAndViews because that method inflates the day layouts into
        // mDaysLayout.
        mDaysLayout = (LinearLayout) mForecastLayout.findViewById(R.id.forecast_days);
        initialForecastAndViews(inflater);
        addView(mForecastLayout);
        
        //update text view
        RelativeLayout updateLayout = (RelativeLayout) inflater.inflate(R.layout.bgtweather_update_textview, this , false);
        addView(updateLayout);
        
        //setting update text
        // round_background
        ShapeDrawable bgShape = new ShapeDrawable(new RoundRectShape(
            new float[] { 10, 10, 10, 10, 10, 10, 10, 10 },
            null, null));
        bgShape.getPaint().setColor(0xFF000000);
        bgShape.setAlpha(100);
        mUpdateText = (TextView) updateLayout.findViewById(R.id.textview_update);
        mUpdateText.setBackgroundDrawable(bgShape);
        // Starts hidden; setUpdateText shows it and clearUpdateText hides it again.
        mUpdateText.setVisibility(View.GONE);
        
        // update animation view
        mUpdateImage = (ImageView) mForecastLayout.findViewById(R.id.image_update);
        
        // detail menu buttons
        mDetailButton = (CustomButton) mCurrentCityLayout.findViewById(R.id.button_detail);
        mAccuButton = (CustomButton) mForecastLayout.findViewById(R.id.button_accuweather);
        
        // Initialized only on the first construction; later instances reuse the same arrays.
        if(sDefaultDetailImage == null)
        {
        	sDefaultDetailImage = new int[2];
        	sDefaultDetailImage[0] = R.drawable.weather_detail_0;
        	sDefaultDetailImage[1] = R.drawable.weather_detail_0p;
        }
        if(sMapDetailImage == null)
        {
        	sMapDetailImage = new int[2];
        	sMapDetailImage[0] = R.drawable.weather_detail_1;
        	sMapDetailImage[1] = R.drawable.weather_detail_1p;
        }
    }
    
    /**
     * Blanks every current-city text, the three forecast days' texts and icons, and the update
     * time, through the same setters used to fill them.
     */
    public void clearAll()
    {
    	String empty = "";
    	for(int i=0;i<TEXTVIEW_CURRENT_CITY_ID_ARRAY.length;i++)
    		setWeatherTextWithId(TEXTVIEW_CURRENT_CITY_ID_ARRAY[i],empty);
    	for(int j=0;j<3;j++)
    	{
    		setForecastTextWithDayAndId(j, R.id.textview_forecast_date, empty);
    		setForecastTextWithDayAndId(j, R.id.textview_forecast_temp_high, empty);
    		setForecastTextWithDayAndId(j, R.id.textview_forecast_temp_low, empty);
    		setForecastWeatherIconDrawableByDay(j, null);
    	}
    	setWeatherTextWithId(R.id.textview_update_time,empty);
    }
    
    /**
     * Builds three equal columns: width 0 with weight one third lets the LinearLayout split its
     * width evenly among the day layouts.
     */
    private void initialForecastAndViews(LayoutInflater inflater)
    {
    	mForecastDays = new ArrayList<Hashtable<Integer,TextView>>();
    	mForecastDaysIcon = new ArrayList<ImageView>();
    	final float weight = 0.33333333f;
    	for(int i = 0 ; i < 3 ; i++)
    	{
    		RelativeLayout forecastDayLayout = (RelativeLayout) 
    			inflater.inflate(R.layout.v2_forecast_day_layout, mDaysLayout, false);
    		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) forecastDayLayout.getLayoutParams();
    		params.width = 0;
    		params.weight = weight;
    		forecastDayLayout.setLayoutParams(params);
    		mDaysLayout.addView(forecastDayLayout);

    		Hashtable<Integer, TextView> forecastDay = new Hashtable<Integer, TextView>();
    	    forecastDay.put(R.id.textview_forecast_date, (TextView) forecastDayLayout.findViewById(R.id.textview_forecast_date));
    	    forecastDay.put(R.id.textview_forecast_temp_high, (TextView) forecastDayLayout.findViewById(R.id.textview_forecast_temp_high));
    	    forecastDay.put(R.id.textview_forecast_temp_low, (TextView) forecastDayLayout.findViewById(R.id.textview_forecast_temp_low));
    	    // List index i is the day index that setForecastTextWithDayAndId and
    	    // setForecastWeatherIconDrawableByDay take.
    	    mForecastDays.add(i, forecastDay);
    	    mForecastDaysIcon.add(i, (ImageView) forecastDayLayout.findViewById(R.id.image_forecast_weather_icon));
    	}
    	TextView countView = (TextView) mForecastLayout.findViewById(R.id.textview_city_count);
    	// Keeps the inflated params object itself; setViewMode later restores this same object.
    	mDefaultCountLayout = (RelativeLayout.LayoutParams) countView.getLayoutParams();
    	mWeatherTextViews.put(R.id.textview_city_count, countView);
	    mWeatherTextViews.put(R.id.textview_update_time, (TextView) mForecastLayout.findViewById(R.id.textview_update_time));
	    mForecastBar = (ImageView) mForecastLayout.findViewById(R.id.image_bar);
    }
    
    private void initialCurrentCityAndViews()
    {
    	for (int i = 0; i < TEXTVIEW_CURRENT_CITY_ID_ARRAY.length; i++)
        {
        	int view_id = TEXTVIEW_CURRENT_CITY_ID_ARRAY[i];
        	mWeatherTextViews.put(view_id, (TextView) mCurrentCityLayout.findViewById(view_id));
        }
    }
    
    /**
     * Returns null for an id that was never stored in the map.
     */
    public TextView getWeatherText(int id)
    {
    	return mWeatherTextViews.get(id);
    }
    
    /**
     * The fade-in runs on the parent layout, so the background and text appear together.
     */
    public void setUpdateText(CharSequence string)
    {
        mUpdateText.setText(string);
        View parent = (View) mUpdateText.getParent();
        parent.startAnimation(Animations.animScaleAndFadeIn);
        mUpdateText.setVisibility(View.VISIBLE);
    }
    
    public void clearUpdateText()
    {
        mUpdateText.setText("");
        mUpdateText.setVisibility(View.GONE);
    }
    
    /**
     * Today's high and low come from keys ending in 1, and forecast day i reads the keys ending in
     * i + 2, so days 0 to 2 use suffixes 2, 3 and 4.
     */
    public void setTemperatureByDegreeUnit(Weather weather, int degreeUnit , int windSpeedUnit)
    {
    	Log.e("InformationView" , "setTemperatureByDegreeUnit");
        // With degreeUnit 1 a stored "20" becomes "68" and the text shown is 68 followed by the
        // degree sign.
        String temperature = getTemperatureString(
                weather.getWeatherValue("temperature"), degreeUnit);
        setWeatherTextWithId(R.id.textview_temp_now, temperature = temperature + DEGREE_SYMBOL);
        {
            String high = "H " + getTemperatureString(
            		weather.getWeatherValue("hightemperature1"), degreeUnit) + DEGREE_SYMBOL;
            setWeatherTextWithId(R.id.textview_temp_high, high);
        }
        {
            String low = "L " + getTemperatureString(
            		weather.getWeatherValue("lowtemperature1"), degreeUnit) + DEGREE_SYMBOL;
            setWeatherTextWithId(R.id.textview_temp_low, low);
        }

        String weather_code_text = weather.getWeatherValue("weathericon");
        // An absent or empty icon value falls back to code 0, which then indexes the description
        // table.
        int weather_code = 0;
        if(weather_code_text != null && !weather_code_text.equals(""))
        {
        	weather_code = Integer.parseInt(weather_code_text);
        }
        // The parsed code is used directly as an index into MainActivity.sWeatherTypeDescription.
        setWeatherTextWithId(R.id.textview_weather_description, MainActivity.sWeatherTypeDescription[weather_code]);
        
        for (int i = 0; i < 3; i++)
        {
            String temp = "H " + getTemperatureString(
            		weather.getWeatherValue("hightemperature" + (i + 2)), degreeUnit) + DEGREE_SYMBOL;
            setForecastTextWithDayAndId(i, R.id.textview_forecast_temp_high, temp);
            temp = "L " + getTemperatureString(
            		weather.getWeatherValue("lowtemperature" + (i + 2)), degreeUnit) + DEGREE_SYMBOL;
            setForecastTextWithDayAndId(i, R.id.textview_forecast_temp_low, temp);
        }
        // A missing or empty UV value counts as 0 for the icon and shows as "00".
        String uv_text = weather.getWeatherValue("uvindex");
        int uv_degree = 0;
        if(uv_text != null && !uv_text.equals(""))
        	uv_degree = Integer.parseInt(uv_text,10);
        // Values below 10 get a leading zero, so "5" shows as "05"; values above 11 are limited to
        // 11 for the icon lookup only, since UV_ICON has 12 entries.
        if(uv_degree < 10)
        	uv_text = "0" + uv_degree;
        else if(uv_degree > 11)
        	uv_degree = 11;
        
        ImageView uv_image = (ImageView)mCurrentCityLayout.findViewById(R.id.uv_icon);
        uv_image.setImageResource(UV_ICON[uv_degree]);
        uv_image.invalidate();
        
        setWeatherTextWithId(R.id.uv_text, uv_text);
        
        String humidity = weather.getWeatherValue("humidity");
        // The percent sign is removed only for parsing; a value below 10 gets a leading zero, so
        // "7%" shows as "07%".
        if (humidity != null && !humidity.equals("")) 
        {
        	int iHumidity = Integer.parseInt(humidity.replace("%", ""),10);
        	if(iHumidity < 10)
        		humidity = 0 + humidity;
		}
        
        setWeatherTextWithId(R.id.humidity_text, humidity);
        
        // Wind text is written by the shared method so it can also be refreshed alone when only
        // the speed unit changes.
        setWindspeedByUnit(weather, windSpeedUnit);
    }
    
    /**
     * Converts before padding, so with unit 1 a stored "10" becomes 6.21 mph, rounds to "6", and
     * shows as "06mph"; unit 0 leaves the value as stored and adds "kph".
     */
    public void setWindspeedByUnit(Weather weather, int windspeedUnit)
    {
    	String wind_speed = weather.getWeatherValue("windspeed");
        wind_speed = getWindspeedString(wind_speed, windspeedUnit);
        if(wind_speed != null && !wind_speed.equals("") && Integer.parseInt(wind_speed) < 10)
        {
        	wind_speed = "0" + wind_speed;
        }
        Log.e("InformationView", "wind_speed = "+wind_speed);
        
        if(windspeedUnit == 0)
        	setWeatherTextWithId(R.id.wind_text, wind_speed+"kph");
        else
        	setWeatherTextWithId(R.id.wind_text, wind_speed+"mph");
        	
    }
    
    /**
     * Treats the input as Celsius: with degreeType 1 it computes C times 9/5 plus 32 and rounds to
     * a whole number, e.g. "-5" gives 23; an empty string and any other degreeType return the
     * input unchanged.
     */
    public static final String getTemperatureString(String temperature, int degreeType)
    {
        // 1 = Fahrenheit
        if (degreeType == 1 && !temperature.equals(""))
        {
            float fTemperature = Float.parseFloat(temperature) * 9 / 5 + 32;
            temperature = Integer.toString(Math.round(fTemperature));
        }
        return temperature;
    }
    
    /**
     * With windspeedType 1 a kph value is multiplied by the factor and rounded, e.g. "25" gives
     * 15.53 and then "16"; null, empty or other types return the input unchanged.
     */
    public static final String getWindspeedString(String windspeed, int windspeedType)
    {
        // 1 = mph, source value is kph
        if (windspeedType == 1 && windspeed != null 
        		&& !windspeed.equals(""))
        {
            float fWindspeed = Float.parseFloat(windspeed) * 0.6213712f;
            windspeed = Integer.toString(Math.round(fWindspeed));
        }
        return windspeed;
    }
    
    /**
     * Hides any visible update message with a fade-out before the refresh icon starts rotating;
     * stopUpdateAnimation stops the rotation.
     */
    public void startUpdateAnimation()
    {
        if(mUpdateText.getVisibility() == View.VISIBLE)
        {
            mUpdateText.startAnimation(Animations.animFadeOut);
            mUpdateText.setVisibility(View.GONE);
        }
        mUpdateImage.startAnimation(Animations.animRotate);
    }
    
    public void stopUpdateAnimation()
    {
        mUpdateImage.clearAnimation();
    }

    /**
     * With a theme, the style ids, shadow color and context come from it, so style lookups resolve
     * against the theme's resources; without one, built-in styles apply, with a white shadow in
     * map mode and black otherwise.
     */
    public void setTextViewAppearance(boolean mapMode)
    {
        Context c = getContext();
        int textStyleId = 0;
        int shadowColor = 0;
        if(mThemeManager.getTheme() != null)
        {
            c = mThemeManager.getTheme().themeContext;
            textStyleId = mapMode?mThemeManager.getTheme().mapTextStyleId : mThemeManager.getTheme().defaultTextStyleId;
            shadowColor = mapMode?mThemeManager.getTheme().mapTextShadowColor : mThemeManager.getTheme().defaultTextShadowColor;
        }
        else
        {
            textStyleId = mapMode?R.style.MapBackgroundText: R.style.DefaultBackgroundText;
            shadowColor = mapMode?Color.WHITE: Color.BLACK;
        }
        for(int id:TEXTVIEW_CURRENT_CITY_ID_ARRAY)
        {
            TextView view = getWeatherText(id);
            // setTextAppearance replaces the text style but not the shadow, so the shadow layer is
            // set again after each call.
            view.setTextAppearance(c, textStyleId);
            view.setShadowLayer(2, 0, 0, shadowColor);
        }

        for(int i=0;i<3;i++)
        {
            TextView view = mForecastDays.get(i).get(R.id.textview_forecast_date);
            view.setTextAppearance(c, textStyleId);
            view.setShadowLayer(2, 0, 0, shadowColor);

            view = mForecastDays.get(i).get(R.id.textview_forecast_temp_high);
            view.setTextAppearance(c, textStyleId);
            view.setShadowLayer(2, 0, 0, shadowColor);

            view = mForecastDays.get(i).get(R.id.textview_forecast_temp_low);
            view.setTextAppearance(c, textStyleId);
            view.setShadowLayer(2, 0, 0, shadowColor);
        }
        
        // The city count takes only a color, not a style: black on map and white by default
        // without a theme, or the theme's colors.
        int countColor = Color.BLACK;
        if(mThemeManager.getTheme()!=null)
        		countColor = mapMode ? mThemeManager.getTheme().mapCityCountColor : mThemeManager.getTheme().defaultCityCountColor;
        else 
        	countColor = mapMode ? Color.BLACK : Color.WHITE;
    	TextView view = mWeatherTextViews.get(R.id.textview_city_count);
    	view.setTextColor(countColor);
    	view.setShadowLayer(2, 0, 0, shadowColor);

        // The city name is restyled last with the bold variant, overriding the regular style the
        // first loop gave it.
        if(mThemeManager.getTheme() != null)
        {
            c = mThemeManager.getTheme().themeContext;
            textStyleId = mapMode?mThemeManager.getTheme().mapBoldTextStyleId : mThemeManager.getTheme().defaultBoldTextStyleId;
        }
        else
        {
            textStyleId = mapMode?R.style.MapBackgroundBoldText : R.style.DefaultBackgroundBoldText;
        }
        view = getWeatherText(R.id.textview_city_name);
        view.setTextAppearance(c, textStyleId);
        view.setShadowLayer(2, 0, 0, shadowColor);
        // The detail button's normal and pressed images follow the same mode.
        int[] rids = mapMode? sMapDetailImage : sDefaultDetailImage;
        mDetailButton.setButtonImages(rids[0], rids[1]);
    }

    /**
     * The id must be one stored in mWeatherTextViews; an unknown id yields a null view.
     */
    public void setWeatherTextWithId(int id , String textValue)
    {
        mWeatherTextViews.get(id).setText(textValue);
    }

    public void setForecastTextWithDayAndId(int dayIndex, int id, String textValue)
    {
        mForecastDays.get(dayIndex).get(id).setText(textValue);
    }

    public void setForecastWeatherIconDrawableByDay(int dayIndex, Drawable d)
    {
    	// A null drawable clears the icon by setting a null bitmap.
    	if(d != null)
    		mForecastDaysIcon.get(dayIndex).setImageDrawable(d);
    	else
    		mForecastDaysIcon.get(dayIndex).setImageBitmap(null);
    }
    
    public void setTransitionListener(TransitionListener listener)
    {
        mListener = listener;
    }

    /**
     * Only the move transition registers this view as a listener for the in direction; the 3D
     * rotate-in attaches none, so no phase callbacks fire for it.
     */
    public void startTransitionIn()
    {
        switch(TRANSITION_TYPE)
        {
        case 1:
            startTransitionRotate3DIn();
            break;
        case 2:
            startTransitionMoveIn();
               break;
        }
    }

    public void startTransitionOut()
    {
        switch(TRANSITION_TYPE)
        {
        case 1:
            startTransitionRotate3DOut();
            break;
        case 2:
            startTransitionMoveOut();
            break;
        }
        // The update message fades along with the outgoing blocks when it is showing.
        if(mUpdateText.getVisibility() == View.VISIBLE)
            mUpdateText.startAnimation(Animations.animFadeOut);
    }
    private void startTransitionMoveIn()
    {
        // The listener goes on the bottom animation only, so each transition reports one start and
        // one end; the animation object comes from Animations, so the listener set here replaces
        // whatever that animation had before.
        Animations.animMoveBottomIn.setAnimationListener(this);
        mCurrentCityLayout.startAnimation(Animations.animMoveTopIn);
        mForecastLayout.startAnimation(Animations.animMoveBottomIn);
    }
    private void startTransitionMoveOut()
    {
        Animations.animMoveBottomOut.setAnimationListener(this);
        mCurrentCityLayout.startAnimation(Animations.animMoveTopOut);
        mForecastLayout.startAnimation(Animations.animMoveBottomOut);
    }

    private void startTransitionRotate3DOut()
    {
        // Both blocks rotate 0 to 90 degrees about their centers in 250 ms, speeding up, so they
        // turn edge-on; only the forecast animation carries the listener.
        Rotate3dAnimation animRotateFrom0to90 = new Rotate3dAnimation(0, 90, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        animRotateFrom0to90.setDuration(250);
        animRotateFrom0to90.setInterpolator(new AccelerateInterpolator());
        Rotate3dAnimation animRotateFrom0to90ForForecast = new Rotate3dAnimation(0, 90, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        animRotateFrom0to90ForForecast.setDuration(250);
        animRotateFrom0to90ForForecast.setInterpolator(new AccelerateInterpolator());
        animRotateFrom0to90ForForecast.setAnimationListener(this);
        mCurrentCityLayout.startAnimation(animRotateFrom0to90);
        mForecastLayout.startAnimation(animRotateFrom0to90ForForecast);
    }

    private void startTransitionRotate3DIn()
    {
        // Rotates from 270 to 360 degrees, slowing down, so each block turns in from edge-on to
        // flat.
        Rotate3dAnimation animRotateFrom270to360 = new Rotate3dAnimation(270, 360, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        animRotateFrom270to360.setDuration(250);
        animRotateFrom270to360.setInterpolator(new DecelerateInterpolator());
        Rotate3dAnimation animRotateFrom270to360ForForecast = new Rotate3dAnimation(270, 360, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        animRotateFrom270to360ForForecast.setDuration(250);
        animRotateFrom270to360ForForecast.setInterpolator(new DecelerateInterpolator());
        mCurrentCityLayout.startAnimation(animRotateFrom270to360);
        mForecastLayout.startAnimation(animRotateFrom270to360ForForecast);
    }

    /**
     * Decrements before reporting: starting from 0, onAnimationStart reports 0 and leaves 1, then
     * this reports 0 again.
     */
    @Override
    public void onAnimationEnd(Animation animation)
    {
        if(mListener != null)
            mListener.onTransitionEnd(--mTransitionPhase);
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
        if(mListener != null)
            mListener.onTransitionStart(mTransitionPhase++);
    }

    /**
     * Receives the phase number of each transition start and end raised by the move-out, move-in
     * and rotate-out animations.
     */
    public interface TransitionListener
    {
        public void onTransitionStart(int phase);
        public void onTransitionEnd(int phase);
    }

    /**
     * Sizes scale with a factor of width / 320 truncated to an integer before multiplying, plus a
     * share of the height above 480 pixels.
     */
    public void setViewMode(boolean mapMode)
    {
    	TextView view = mWeatherTextViews.get(R.id.textview_city_count);
    	DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int imageBarHeight = (int) (0.41875f * width);
        if(mapMode)
        {
        	// In map mode a theme's mapShowImageBar picks bar 1 or bar 2; without a theme bar 2 is
        	// used.
        	final int imageId = 
        		mThemeManager.getTheme() != null ?  mThemeManager.getTheme().mapShowImageBar ? R.drawable.weather_bar_1 : R.drawable.weather_bar_2: R.drawable.weather_bar_2 ;
            mForecastBar.setImageResource(imageId);

        	// city count
            RelativeLayout.LayoutParams params = (LayoutParams) view.getLayoutParams();
            // For width 480 and height 800 the factor truncates from 1.5 to 1, so the margin is
            // 100 + 48 = 148.
            params.bottomMargin = (int) (width / 320f) * 100 + (int) (0.15 * (height - 480));
        	view.setLayoutParams(params);
        }
        else
        {
        	//city count
            view.setLayoutParams(mDefaultCountLayout);
        	final int imageId = 
        		mThemeManager.getTheme() != null ?  mThemeManager.getTheme().defaultShowImageBar ? R.drawable.weather_bar_1 : R.drawable.weather_bar_3: R.drawable.weather_bar_1 ;
            mForecastBar.setImageResource(imageId);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mForecastLayout.getLayoutParams();
	        // For width 320 the height is 30 + 134 = 164 pixels, the bar height being 0.41875
	        // times the width truncated.
	        params.height = (int) (width / 320f) * 30 + imageBarHeight;
	        mForecastLayout.setLayoutParams(params);
	        
	        //mDaysLayout        
	        params = (LayoutParams) mDaysLayout.getLayoutParams();
	        params.bottomMargin = (int) (width / 320f) * 30 + (int) (0.06 * (height - 480));
	        mDaysLayout.setLayoutParams(params);

	        // city count
	        params = (LayoutParams) view.getLayoutParams();
	        params.bottomMargin = (int) (width / 320f) * 140 + (int) (0.19 * (height - 480));
	        view.setLayoutParams(params);
        }

        // The day columns show only outside map mode; invalidate redraws with the new images and
        // margins.
        mDaysLayout.setVisibility(mapMode ? View.GONE : View.VISIBLE);
        invalidate();
    }

    public void setUpdateClickListener(OnClickListener l)
    {
    	// The click target is the refresh icon's parent, so the whole area around the icon
    	// responds.
    	View view = (View)mUpdateImage.getParent();
        view.setOnClickListener(l);
    }
    
    /**
     * One listener serves the forecast button and all three day icons; passing null clears them
     * all.
     */
    public void setAccuClickListener(OnClickListener l)
    {
        mAccuButton.setOnClickListener(l);
        for(View v:mForecastDaysIcon)
            v.setOnClickListener(l);
    }

    public void setDetailClickListener(OnClickListener l)
    {
        mDetailButton.setOnClickListener(l);
    }
    
    /**
     * Builds new params of the default count size with left and top margins read from integer
     * resources.
     */
    private RelativeLayout.LayoutParams getMapCountLayout()
    {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        		mDefaultCountLayout.width , mDefaultCountLayout.height);
		params.leftMargin = getContext().getResources().getInteger(R.integer.mapview_city_count_marginLeft);
		params.topMargin = getContext().getResources().getInteger(R.integer.mapview_city_count_marginTop);
		
    	return params;
    }
    
    /**
     * Edits and returns the view's own params with the same map-mode bottom margin formula used in
     * setViewMode.
     */
    private RelativeLayout.LayoutParams getMapCountLayout(TextView view)
    {
    	RelativeLayout.LayoutParams params = (LayoutParams) view.getLayoutParams();
    	DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
    	
    	params.bottomMargin = (int) (width / 320f) * 100 + (int) (0.15 * (height - 480));
    	return params;
    }
    
    /**
     * current is zero-based and total is not, so current 0 of 5 shows "1/5".
     */
    public void setCityCount(int current, int total)
    {
    	setWeatherTextWithId(R.id.textview_city_count, 
    			new StringBuilder(String.valueOf(current + 1)).append("/").append(total).toString());
    }

    /**
     * Clears the click listeners, empties the view collections and drops references before
     * removing the child views and calling the superclass finalizer.
     */
    @Override
    protected void finalize() throws Throwable
    {
        setUpdateClickListener(null);
        setAccuClickListener(null);
        setDetailClickListener(null);
        mCurrentCityLayout = null;
        mForecastLayout = null;
        mWeatherTextViews.clear();
        mWeatherTextViews = null;
        mForecastDays.clear();
        mForecastDays = null;
        mForecastDaysIcon.clear();
        mForecastDaysIcon = null;
        mUpdateImage = null;
        mUpdateText = null;
        mForecastBar = null;
        mDetailButton = null;
        mAccuButton = null;
        mListener = null;
        mDefaultCountLayout = null;
        mMapCountLayout = null;
        removeAllViews();
        super.finalize();
    }
    
}
