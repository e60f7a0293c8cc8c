/*
 * Reads a theme's XML description out of another installed package and turns it into drawing data
 * for a WeatherView. The constructor walks the XML once and fills two-slot arrays indexed by day
 * (0) or night (1): background drawable id, background colour, top/bottom anchoring, margin and
 * forecast drawable id. getBackgroundLayoutParams and getBackgroundId return the background
 * values. initialDay and initialNight apply the colour and add a full-width forecast ImageView at
 * the bottom of the view, and destroyDay and destroyNight remove that view again; the transition
 * hooks are empty.
 */
package com.sylerex.bgtweather.weatherview;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlWeatherViewPlugin extends WeatherViewPlugin {

    /**
     * Resource ids of the weather background image, looked up in the theme package by name; a slot
     * stays 0 if no weather_image appeared inside that mode or the name did not resolve.
     */
    private int[] mBackgroundIds; // day:0 night:1
    private int[] mBgColor; // day:0 night:1
    /**
     * Anchor keyword per mode as written in the XML; only "top" or "bottom" (any case) has an
     * effect in getBackgroundLayoutParams, and null leaves the layout params untouched.
     */
    private String []mTopOrBottom;
    /**
     * Margin in pixels for the anchored edge; 0 when missing or not a plain integer.
     */
    private int[] mBgMargin;

    // Forecast params
    private int[] mForecastIds;
    /**
     * Forecast ImageView currently attached for each mode, or null. initialDay/initialNight store
     * it here and destroyDay/destroyNight clear it, so it can be found for removal later.
     */
    private ImageView[] mForecastViews;

    /**
     * Resolves the theme package's Resources, opens raw resource xmlId and pull-parses it. A
     * missing package, a parse error or a read error is printed and swallowed, so slots keep
     * whatever was filled before the failure and stay 0 or null elsewhere.
     */
    public XmlWeatherViewPlugin(Context context, String theme_package, int xmlId) {
        super(context);
        mBackgroundIds = new int[2];
        mBgColor = new int[2];
        mTopOrBottom=new String[2];
        mBgMargin=new int[2];
        mForecastIds = new int[2];
        mForecastViews = new ImageView[2];

        Resources themeApkResource = null;
        int res_id = -1;

        InputStream is = null;
        try {
            PackageManager pm = context.getPackageManager();
            themeApkResource = pm.getResourcesForApplication(theme_package);
            is = themeApkResource.openRawResource(xmlId);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(is, "utf-8");
            int type = 0;
            // -1 while outside a day or night element; a weather_image is ignored then, and a
            // forecast_image applies to both modes.
            int day_night = -1; // day:0 night:1
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                String cur_tag = parser.getName();
                switch (type) {
                    case XmlPullParser.START_TAG:
                        if (cur_tag.equals("day")) {
                            day_night = WeatherView.DAY;
                            parseBgColorParams(parser, day_night);
                        } else if (cur_tag.equals("night")) {
                            day_night = WeatherView.NIGHT;
                            parseBgColorParams(parser, day_night);
                        } else if((cur_tag.equals("weather_image"))&& day_night != -1) {
                            String image_name = parser.getAttributeValue(null, "src");
                            res_id =
                                    themeApkResource.getIdentifier(image_name, "drawable", theme_package);
                            mBackgroundIds[day_night] = res_id;

                            parseMarginParams(parser, day_night);

                        } else if (cur_tag.equals("forecast_image")) {
                            String forecast_name = parser.getAttributeValue(null, "src");
                            int f_id =
                                    themeApkResource.getIdentifier(forecast_name, "drawable", theme_package);
                            if(day_night == -1) {
                                // If the forecast image is not under day/night tag,
                                // it will be day/night all.
                                mForecastIds[0] = f_id;
                                mForecastIds[1] = f_id;
                            } else {
                                // It is under day/night tag.
                                mForecastIds[day_night] = f_id;
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if(cur_tag.equals("day") || cur_tag.equals("night")) {
                            // Leaving day or night resets the mode so that later images are not
                            // attached to it.
                            day_night = -1;
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs in finally so the raw stream is closed whether parsing finished normally or
            // stopped on one of the caught exceptions.
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads anchoring and margin from a weather_image tag; an empty or missing top_or_bottom keeps
     * the earlier value for that mode.
     */
    private void parseMarginParams(XmlPullParser parser, int day_night){
        String top_or_bottom = parser.getAttributeValue(null, "top_or_bottom");
        if (top_or_bottom!=null && !top_or_bottom.equals("")){
        	mTopOrBottom[day_night] = top_or_bottom;
        }
        String margin = parser.getAttributeValue(null, "margin");
        if (margin!=null ){
        	mBgMargin[day_night] = getSizeValue(margin );
        }
    }

    /**
     * Accepts only a plain decimal integer; anything else, such as "12dp" or "", gives 0 instead
     * of aborting the theme load.
     */
    private int getSizeValue( String size ){
        int value = 0;

        try{
        	value = Integer.parseInt( size );
        }catch(NumberFormatException e){
        }
        return value;
    }

    /**
     * Reads the bgColor attribute of a day or night tag in any form Color.parseColor accepts, such
     * as "#RRGGBB", "#AARRGGBB" or a colour name. An unparseable value falls back to opaque black;
     * a missing attribute leaves the slot at 0, which is fully transparent.
     */
    private void parseBgColorParams(XmlPullParser parser, int day_night) {
        String color = parser.getAttributeValue(null, "bgColor");
        if (color != null) {
            int value = 0xff000000;

            try {
                value = Color.parseColor(color);
            } catch (IllegalArgumentException ex) {
                value = 0xff000000;
            }
            mBgColor[day_night] = value;
        }
    }

    /**
     * Changes and returns the caller's params: "top" adds ALIGN_PARENT_TOP with topMargin,
     * "bottom" adds ALIGN_PARENT_BOTTOM with bottomMargin, and any other value returns them as
     * they were. day_type must be 0 or 1 because every array here has two slots.
     */
    @Override
	public RelativeLayout.LayoutParams getBackgroundLayoutParams(
			int day_type, RelativeLayout.LayoutParams params) {

    	if( (mTopOrBottom[day_type] != null) &&  !mTopOrBottom[day_type].equals("") ){
    		if( mTopOrBottom[day_type].equalsIgnoreCase("top") ){
                Log.e("debug", "top margin=" + mBgMargin[day_type]);
    			params.topMargin = mBgMargin[day_type];
    			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    		}else if( mTopOrBottom[day_type].equalsIgnoreCase("bottom") ){
                Log.e("debug", "bottom margin=" + mBgMargin[day_type]);
    			params.bottomMargin = mBgMargin[day_type];
    			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    		}
    	}

    	return params;
    }

    @Override
	int getBackgroundId(int day_type) {
		return mBackgroundIds[day_type];
	}

	@Override
    void startDayTransitionIn() {
    }

    @Override
    void startDayTransitionOut() {
    }

    @Override
    void startNightTransitionIn() {
    }

    @Override
    void startNightTransitionOut() {
    }

    /**
     * Rebuilds the day forecast image. It removes any previous one from the view, loads
     * mForecastIds[0] from the current theme's Resources and adds a new ImageView at full screen
     * width, aligned to the parent's bottom. Errors, including running out of memory while
     * decoding, are printed and leave the view without a forecast image.
     */
    @Override
    void initialDay(WeatherView view) {
        view.setBackgroundColor(mBgColor[0]);
        ImageView img_view = mForecastViews[0];

        BitmapDrawable old_bd = null;
        if(img_view != null) {
            old_bd = (BitmapDrawable)img_view.getBackground();
            view.removeView(img_view);
        }

        Context context = view.getContext();
        Resources resources = view.mThemeManager.getTheme().getResources(context);
        try {
            // The cast expects a bitmap drawable; any other drawable type throws
            // ClassCastException, which the generic catch below absorbs.
            BitmapDrawable bd = (BitmapDrawable)resources.getDrawable(mForecastIds[0]);

            Bitmap bm = bd.getBitmap();
            if(bm != null) {

                if(old_bd != bd) {
                    // Add new one and remove old one
                    if(img_view != null) {
                        img_view.setBackgroundDrawable(null);
                    }
                }

                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                int width = dm.widthPixels;
                // Keeps the bitmap's aspect ratio at screen width. For example, a 400x200 bitmap
                // on a 1080-pixel-wide screen gives (200/400)*1080 = 540 pixels; the float cast
                // matters because integer division would give 0 here.
                int height = (int)((float)bm.getHeight()/bm.getWidth()*width);
                // Add background image
                RelativeLayout.LayoutParams imgParams =
                        new RelativeLayout.LayoutParams(width, height);
                imgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                ImageView new_view = new ImageView(context);
                // The view id is set to the drawable's resource id.
                new_view.setId(mForecastIds[0]);
                new_view.setLayoutParams(imgParams);
                new_view.setBackgroundDrawable(bd);
                view.addView(new_view);
                mForecastViews[0] = new_view;
            }
        } catch(OutOfMemoryError ex) {
            ex.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    void destroyDay(WeatherView view) {
        ImageView img_view = mForecastViews[0];
        if(img_view != null) {
            img_view.setBackgroundDrawable(null);
            view.removeView(img_view);
            mForecastViews[0] = null;
        }
    }

    @Override
    void initialNight(WeatherView view) {
        view.setBackgroundColor(mBgColor[1]);
        ImageView img_view = mForecastViews[1];

        BitmapDrawable old_bd = null;
        if(img_view != null) {
            old_bd = (BitmapDrawable)img_view.getBackground();
            view.removeView(img_view);
        }

        Context context = view.getContext();
        Resources resources = view.mThemeManager.getTheme().getResources(context);
        try {
            BitmapDrawable bd = (BitmapDrawable)resources.getDrawable(mForecastIds[1]);

            Bitmap bm = bd.getBitmap();
            if(bm != null) {

                if(old_bd != bd) {
                    // Add new one and remove old one
                    if(img_view != null) {
                        img_view.setBackgroundDrawable(null);
                    }
                }

                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                int width = dm.widthPixels;
                // Same aspect-ratio scaling as the day image.
                int height = (int)((float)bm.getHeight()/bm.getWidth()*width);

                // Add background image
                RelativeLayout.LayoutParams imgParams =
                        new RelativeLayout.LayoutParams(width, height);
                imgParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                ImageView new_view = new ImageView(context);
                new_view.setId(mForecastIds[1]);
                new_view.setLayoutParams(imgParams);
                new_view.setBackgroundDrawable(bd);
                view.addView(new_view);
                mForecastViews[1] = new_view;
            }
        } catch(OutOfMemoryError ex) {
            ex.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    void destroyNight(WeatherView view) {
        ImageView img_view = mForecastViews[1];
        if(img_view != null) {
            img_view.setBackgroundDrawable(null);
            view.removeView(img_view);
            mForecastViews[1] = null;
        }
    }
}
