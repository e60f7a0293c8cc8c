package com.sylerex.bgtweather;

public final class R {
    public static final class anim {
        public static final int bottom_down_animation=0x7f040000;
        public static final int bottom_up_animation=0x7f040001;
        public static final int stormy_thunder_1=0x7f040002;
        public static final int stormy_thunder_2=0x7f040003;
        public static final int top_down_animation=0x7f040004;
        public static final int top_up_animation=0x7f040005;
        public static final int update_in_animation=0x7f040006;
        public static final int update_out_animation=0x7f040007;
    }
    public static final class array {

        /**
         * <p>Major cities
         * @see #majorCities
         * @see #majorCitiesCodes
         * @see #majorCityLocationCode
         */
        public static final int majorCities=0x7f060007;

        /**
         * <p>Container of Location Keys for major cities
         * @see #majorCities
         * @see #majorCitiesCodes
         * @see #majorCityLocationCode
         */
        public static final int majorCitiesCodes=0x7f060009;

        /**
         * <p>Container of Location Keys for major cities
         * @see #majorCities
         * @see #majorCitiesCodes
         * @see #majorCityLocationCode
         */
        public static final int majorCityLocationCode=0x7f060008;
        public static final int menu_background_items=0x7f06000a;
        public static final int menu_background_items_values=0x7f06000b;
        public static final int menu_degree_items=0x7f06000c;
        public static final int menu_degree_items_values=0x7f06000d;
        public static final int menu_windspeed_items=0x7f06000e;
        public static final int menu_windspeed_items_values=0x7f06000f;
        public static final int menu_update_items=0x7f060010;
        public static final int menu_update_items_values=0x7f060011;
        public static final int menu_notification_items=0x7f060012;
        public static final int pay_package=0x7f060006;
        public static final int weather_type_description=0x7f060017;

        /**
         * <p>Containers for arrays of AccuWeather Weather Type Code
         */
        public static final int accu_code_weathertext=0x7f060013;
        public static final int days=0x7f060014;
        public static final int days_for_widget=0x7f060015;

        /**
         * <p>Off set for widget 4x1 background picture
         */
        public static final int widget_4x1_bg_y_offset_day=0x7f060000;

        /**
         * <p>Off set for widget 4x1 background picture
         */
        public static final int widget_4x1_bg_y_offset_night=0x7f060001;

        /**
         * <p>Off set for widget 4x2 background picture
         */
        public static final int widget_4x2_bg_y_offset_day=0x7f060002;

        /**
         * <p>Off set for widget 4x2 background picture
         */
        public static final int widget_4x2_bg_y_offset_night=0x7f060003;

        /**
         * <p>Y off set for storm animation in widget 4x2
         */
        public static final int widget_4x2_storm_offset=0x7f060004;

        /**
         * <p>Y off set for storm animation in widget 4x4
         */
        public static final int widget_4x4_storm_offset=0x7f060005;

        public static final int plugin_class_name_array=0x7f060016;
    }
    public static final class attr {

        /**
         * <p>Additional attributes for Bitmap Button
         *         <p>unclickedSrc indicates drawable resource id that used when the button is unclicked
         *     clickedSrc indicates drawable resource id that used when the button is clicked
         *     delegateTop indicates the delegated value that the bitmap button gets clicked in top extra area
         *     delegateBottom indicates the delegated value that the bitmap button gets clicked in bottom extra area
         *     delegateRight indicates the delegated value that the bitmap button gets clicked in right extra area
         *     delegateLeft indicates the delegated value that the bitmap button gets clicked in left extra area
         */
        public static final int clickedSrc=0x7f010001;
        public static final int delegateBottom=0x7f010005;
        public static final int delegateLeft=0x7f010002;
        public static final int delegateRight=0x7f010004;
        public static final int delegateTop=0x7f010003;

        /**
         * <p>Additional attributes for Bitmap Button
         *         <p>unclickedSrc indicates drawable resource id that used when the button is unclicked
         *     clickedSrc indicates drawable resource id that used when the button is clicked
         *     delegateTop indicates the delegated value that the bitmap button gets clicked in top extra area
         *     delegateBottom indicates the delegated value that the bitmap button gets clicked in bottom extra area
         *     delegateRight indicates the delegated value that the bitmap button gets clicked in right extra area
         *     delegateLeft indicates the delegated value that the bitmap button gets clicked in left extra area
         */
        public static final int unclickedSrc=0x7f010000;
    }
    public static final class drawable {
        public static final int adbanner=0x7f020000;
        public static final int ani_rain_1=0x7f020001;
        public static final int ani_rain_2=0x7f020002;
        public static final int bgt_w_launcher=0x7f020003;
        public static final int bgt_w_menu_add=0x7f020004;
        public static final int bgt_w_menu_bg=0x7f020005;
        public static final int bgt_w_menu_cf=0x7f020006;
        public static final int bgt_w_menu_delete=0x7f020007;
        public static final int bgt_w_menu_info=0x7f020008;
        public static final int bgt_w_menu_order=0x7f020009;
        public static final int bgt_w_menu_update=0x7f02000a;
        public static final int bgt_w_status=0x7f02000b;
        public static final int sylerex_logo=0x7f02000c;
        public static final int dialog_divider=0x7f02000d;
        public static final int hu=0x7f02000e;
        public static final int humidity=0x7f02000f;
        public static final int ic_menu_preferences=0x7f020010;
        public static final int icon=0x7f020011;
        public static final int layer=0x7f020012;
        public static final int logo_cloudy=0x7f020013;
        public static final int logo_cold=0x7f020014;
        public static final int logo_hot=0x7f020015;
        public static final int logo_partly=0x7f020016;
        public static final int logo_rainy=0x7f020017;
        public static final int logo_snowy=0x7f020018;
        public static final int logo_stormy=0x7f020019;
        public static final int logo_sunny=0x7f02001a;
        public static final int logo_windy=0x7f02001b;
        public static final int map_dot=0x7f02001c;
        public static final int theme_icon=0x7f02001d;
        public static final int uv=0x7f02001e;
        public static final int uv_e=0x7f02001f;
        public static final int uv_h=0x7f020020;
        public static final int uv_vh=0x7f020021;
        public static final int weather_accuweather_0=0x7f020022;
        public static final int weather_accuweather_1=0x7f020023;
        public static final int weather_bar=0x7f020024;
        public static final int weather_bar_1=0x7f020025;
        public static final int weather_bar_2=0x7f020026;
        public static final int weather_bar_3=0x7f020027;
        public static final int weather_bg_cloudy_d=0x7f020028;
        public static final int weather_bg_cloudy_n=0x7f020029;
        public static final int weather_bg_partly_d=0x7f02002a;
        public static final int weather_bg_partly_n=0x7f02002b;
        public static final int weather_bg_rainy_d=0x7f02002c;
        public static final int weather_bg_rainy_n=0x7f02002d;
        public static final int weather_bg_snowy_d=0x7f02002e;
        public static final int weather_bg_snowy_n=0x7f02002f;
        public static final int weather_bg_stormy_d=0x7f020030;
        public static final int weather_bg_stormy_n=0x7f020031;
        public static final int weather_bg_sunny_d=0x7f020032;
        public static final int weather_bg_sunny_n=0x7f020033;
        public static final int weather_cloud_1=0x7f020034;
        public static final int weather_cloud_2=0x7f020035;
        public static final int weather_cloud_3=0x7f020036;
        public static final int weather_detail_0=0x7f020037;
        public static final int weather_detail_0p=0x7f020038;
        public static final int weather_detail_1=0x7f020039;
        public static final int weather_detail_1p=0x7f02003a;
        public static final int weather_light_1_1=0x7f02003b;
        public static final int weather_light_1_2=0x7f02003c;
        public static final int weather_light_1_3=0x7f02003d;
        public static final int weather_light_1_4=0x7f02003e;
        public static final int weather_light_1_5=0x7f02003f;
        public static final int weather_light_1_6=0x7f020040;
        public static final int weather_light_1_7=0x7f020041;
        public static final int weather_light_2_1=0x7f020042;
        public static final int weather_light_2_2=0x7f020043;
        public static final int weather_light_2_3=0x7f020044;
        public static final int weather_light_2_4=0x7f020045;
        public static final int weather_light_2_5=0x7f020046;
        public static final int weather_light_2_6=0x7f020047;
        public static final int weather_light_2_7=0x7f020048;
        public static final int weather_rain=0x7f020049;
        public static final int weather_snow_b=0x7f02004a;
        public static final int weather_snow_s=0x7f02004b;
        public static final int weather_star_b=0x7f02004c;
        public static final int weather_star_s=0x7f02004d;
        public static final int weather_update=0x7f02004e;
        public static final int weather_zoom_in_0=0x7f02004f;
        public static final int weather_zoom_in_1=0x7f020050;
        public static final int weather_zoom_out_0=0x7f020051;
        public static final int weather_zoom_out_1=0x7f020052;
        public static final int wi=0x7f020053;
        public static final int widget_2x1_frame=0x7f020054;
        public static final int widget_2x1_msk=0x7f020055;
        public static final int widget_4x1_frame=0x7f020056;
        public static final int widget_4x1_msk=0x7f020057;
        public static final int widget_4x2_frame=0x7f020058;
        public static final int widget_4x2_gbc_frame1=0x7f020059;
        public static final int widget_4x2_gbc_frame2=0x7f02005a;
        public static final int widget_4x2_msk=0x7f02005b;
        public static final int widget_4x4_frame=0x7f02005c;
        public static final int widget_4x4_mask=0x7f02005d;
        public static final int widget_4x4_mask_2=0x7f02005e;
        public static final int widget_acculogo=0x7f02005f;
        public static final int widget_cloudy_d=0x7f020060;
        public static final int widget_cloudy_n=0x7f020061;
        public static final int widget_partly_d=0x7f020062;
        public static final int widget_partly_n=0x7f020063;
        public static final int widget_rainy_d=0x7f020064;
        public static final int widget_rainy_n=0x7f020065;
        public static final int widget_snowy_d=0x7f020066;
        public static final int widget_snowy_n=0x7f020067;
        public static final int widget_stromy_d=0x7f020068;
        public static final int widget_stromy_n=0x7f020069;
        public static final int widget_sunny_d=0x7f02006a;
        public static final int widget_sunny_n=0x7f02006b;
        public static final int widget_timezone_info=0x7f02006c;
        public static final int wind=0x7f02006d;
        public static final int zoom_in_icon=0x7f02006e;
        public static final int zoom_out_icon=0x7f02006f;
    }
    public static final class id {
        public static final int ad=0x7f0b0003;
        public static final int ad_bgt=0x7f0b0002;
        public static final int arrangeLayout=0x7f0b0000;
        public static final int arrangeList=0x7f0b0001;
        public static final int bgtInformationViewFlipper=0x7f0b000a;
        public static final int bgtVideoView=0x7f0b0009;
        public static final int bgtWeatehrAndVideoView=0x7f0b0007;
        public static final int bgtWeatherViewFlipper=0x7f0b0008;
        public static final int sylerexMapView=0x7f0b0005;
        public static final int button_accuweather=0x7f0b0035;
        public static final int button_detail=0x7f0b002b;
        public static final int button_search=0x7f0b0011;
        public static final int button_zoomin=0x7f0b000c;
        public static final int button_zoomout=0x7f0b000b;
        public static final int changeTheme=0x7f0b0012;
        public static final int clock_am=0x7f0b0042;
        public static final int clock_date=0x7f0b0041;
        public static final int clock_pm=0x7f0b0043;
        public static final int clock_time=0x7f0b0040;
        public static final int demo_flipper=0x7f0b001b;
        public static final int demo_video=0x7f0b001c;
        public static final int dialog_sylerex=0x7f0b001d;
        public static final int dialog_weather_version=0x7f0b001e;
        public static final int edit_location=0x7f0b000e;
        public static final int forecast_days=0x7f0b0036;
        public static final int humidity_icon=0x7f0b0027;
        public static final int humidity_text=0x7f0b0028;
        public static final int image_bar=0x7f0b0030;
        public static final int image_forecast_weather_icon=0x7f0b002f;
        public static final int image_update=0x7f0b0034;
        public static final int image_update_area=0x7f0b0033;
        public static final int layer=0x7f0b0024;
        public static final int layout_forecast=0x7f0b0037;
        public static final int locationList=0x7f0b0010;
        public static final int mainLayout=0x7f0b0004;
        public static final int mapShader=0x7f0b0006;
        public static final int moreap=0x7f0b0015;
        public static final int searchLayout=0x7f0b000d;
        public static final int searchList=0x7f0b000f;
        public static final int textview_city_count=0x7f0b0031;
        public static final int textview_city_name=0x7f0b001f;
        public static final int textview_forecast_date=0x7f0b002c;
        public static final int textview_forecast_temp_high=0x7f0b002d;
        public static final int textview_forecast_temp_low=0x7f0b002e;
        public static final int textview_temp_high=0x7f0b0020;
        public static final int textview_temp_low=0x7f0b0021;
        public static final int textview_temp_now=0x7f0b0022;
        public static final int textview_update=0x7f0b001a;
        public static final int textview_update_time=0x7f0b0032;
        public static final int textview_weather_description=0x7f0b0023;
        public static final int themeList=0x7f0b0014;
        public static final int theme_checkbox=0x7f0b0019;
        public static final int theme_description=0x7f0b0018;
        public static final int theme_list_item=0x7f0b0016;
        public static final int theme_view=0x7f0b0017;
        public static final int title=0x7f0b0013;
        public static final int uv_icon=0x7f0b0025;
        public static final int uv_text=0x7f0b0026;
        public static final int widget_cityname=0x7f0b003a;
        public static final int widget_clock=0x7f0b003f;
        public static final int widget_description=0x7f0b0044;
        public static final int widget_forecast_day_one=0x7f0b0048;
        public static final int widget_forecast_day_three=0x7f0b004c;
        public static final int widget_forecast_day_two=0x7f0b004a;
        public static final int widget_forecast_icon_one=0x7f0b0047;
        public static final int widget_forecast_icon_three=0x7f0b004b;
        public static final int widget_forecast_icon_two=0x7f0b0049;
        public static final int widget_forecast_temp_hi_one=0x7f0b004f;
        public static final int widget_forecast_temp_hi_three=0x7f0b0053;
        public static final int widget_forecast_temp_hi_two=0x7f0b0051;
        public static final int widget_forecast_temp_low_one=0x7f0b0050;
        public static final int widget_forecast_temp_low_three=0x7f0b0054;
        public static final int widget_forecast_temp_low_two=0x7f0b0052;
        public static final int widget_hi=0x7f0b0046;
        public static final int widget_hilow=0x7f0b003d;
        public static final int widget_humidity=0x7f0b0057;
        public static final int widget_humidity_icon=0x7f0b0058;
        public static final int widget_image=0x7f0b0038;
        public static final int widget_info=0x7f0b004e;
        public static final int widget_link_area=0x7f0b003e;
        public static final int widget_low=0x7f0b0045;
        public static final int widget_temp=0x7f0b0039;
        public static final int widget_update_icon=0x7f0b003b;
        public static final int widget_update_text=0x7f0b003c;
        public static final int widget_update_time=0x7f0b004d;
        public static final int widget_uv=0x7f0b0059;
        public static final int widget_uv_icon=0x7f0b005a;
        public static final int widget_wind=0x7f0b0055;
        public static final int widget_wind_icon=0x7f0b0056;
        public static final int wind_icon=0x7f0b0029;
        public static final int wind_text=0x7f0b002a;
    }
    public static final class integer {
        public static final int anim_bottom_y_delta=0x7f07000c;
        public static final int anim_top_y_delta=0x7f07000b;

        /**
         * <p>Scrolling text's range size
         */
        public static final int cityname_scroll_size=0x7f07000d;

        /**
         * <p>Scrolling text's range offest
         */
        public static final int cityname_scroll_step=0x7f07000f;
        public static final int clear_star_range_offset=0x7f070003;

        /**
         * <p>X range of clear star
         */
        public static final int clear_star_x_range=0x7f070001;

        /**
         * <p>Y range of clear star
         */
        public static final int clear_star_y_range=0x7f070002;

        /**
         * <p>Cloudy random range
         */
        public static final int cloudy_random_y_offset=0x7f07000a;

        /**
         * <p>Cloudy random range
         */
        public static final int cloudy_random_y_range=0x7f070009;
        public static final int forecast_day_marginLeft=0x7f070000;

        /**
         * <p>Point of scroll stop
         */
        public static final int map_scroll_bottom=0x7f070018;

        /**
         * <p>Point of scroll stop
         */
        public static final int map_scroll_left=0x7f070015;

        /**
         * <p>Point of scroll stop
         */
        public static final int map_scroll_right=0x7f070017;

        /**
         * <p>Point of scroll stop
         */
        public static final int map_scroll_top=0x7f070016;

        /**
         * <p>MapView City count left margin
         */
        public static final int mapview_city_count_marginLeft=0x7f070010;

        /**
         * <p>MapView City count top margin
         */
        public static final int mapview_city_count_marginTop=0x7f070011;
        public static final int rainy_translate_y_range=0x7f070008;
        public static final int rainy_x_offset=0x7f070007;
        public static final int snow_animation_y_delta=0x7f070005;
        public static final int snow_layout_width=0x7f070006;
        public static final int thunber_top_margin=0x7f070004;
        public static final int weathertype_scroll_size=0x7f07000e;
        public static final int widget_2x1_x_offset=0x7f070012;
        public static final int widget_2x1_y_offset=0x7f070013;
        public static final int widget_4x1_x_offset=0x7f070019;
        public static final int widget_4x2_x_offset=0x7f070014;
    }
    public static final class layout {
        public static final int bgtweather_arrange_location=0x7f030000;
        public static final int bgtweather_layout=0x7f030001;
        public static final int bgtweather_search_location_layout=0x7f030002;
        public static final int bgtweather_theme_changed=0x7f030003;
        public static final int bgtweather_themelist__item_layout=0x7f030004;
        public static final int bgtweather_update_textview=0x7f030005;
        public static final int demo_layout=0x7f030006;
        public static final int dialog_about=0x7f030007;
        public static final int v2_cityinfo_layout=0x7f030008;
        public static final int v2_forecast_day_layout=0x7f030009;
        public static final int v2_forecast_layout=0x7f03000a;
        public static final int v2_forecast_layout_universal=0x7f03000b;
        public static final int widget_2x1_layout=0x7f03000c;
        public static final int widget_4x1_layout=0x7f03000d;
        public static final int widget_4x2_gbc_layout=0x7f03000e;
        public static final int widget_4x2_gbc_layout_24=0x7f03000f;
        public static final int widget_4x2_layout=0x7f030010;
        public static final int widget_4x2_layout_24=0x7f030011;
        public static final int widget_4x4_layout=0x7f030012;
        public static final int widget_4x4_layout_24=0x7f030013;
    }
    public static final class menu {
        public static final int my_menu=0x7f0a0000;
    }
    public static final class string {
        public static final int app_name=0x7f080000;

        /**
         * <p>Release Version
         */
        public static final int version_number=0x7f080001;
        public static final int widget_name_2x1=0x7f080002;
        public static final int widget_name_4x1=0x7f080003;
        public static final int widget_name_4x2=0x7f080004;
        public static final int widget_name_4x2_gbc=0x7f080005;
        public static final int widget_name_4x4=0x7f080006;
        public static final int button_check_settings=0x7f080007;
        public static final int button_search=0x7f080008;
        public static final int button_search_again=0x7f080009;
        public static final int current_location=0x7f08000a;
        public static final int menu_location=0x7f08000b;
        public static final int menu_remove=0x7f08000c;
        public static final int menu_setting=0x7f08000e;
        public static final int menu_update=0x7f08000d;
        public static final int setting_arrange=0x7f08000f;
        public static final int setting_background=0x7f080010;
        public static final int setting_degree=0x7f080011;
        public static final int setting_windspeed=0x7f080012;
        public static final int setting_updateFrequency=0x7f080013;
        public static final int setting_notification=0x7f080014;
        public static final int setting_display=0x7f080015;
        public static final int setting_enable=0x7f080016;
        public static final int setting_disable=0x7f080017;
        public static final int button_dismiss=0x7f080023;
        public static final int button_yes=0x7f080022;
        public static final int message_locating_disabled=0x7f08001f;
        public static final int error_exception=0x7f080019;
        public static final int error_network=0x7f08001a;
        public static final int error_timeout=0x7f08001b;
        public static final int edit_location=0x7f080018;
        public static final int title_error=0x7f08001c;
        public static final int title_locating_disabled=0x7f08001d;
        public static final int title_search=0x7f08001e;
        public static final int message_not_found=0x7f080020;
        public static final int message_search=0x7f080021;
        public static final int message_loading_current=0x7f080024;
        public static final int message_current_location=0x7f080025;
        public static final int message_no_location=0x7f080026;
        public static final int message_select_a_loc=0x7f080027;
        public static final int message_reach_max=0x7f080028;
        public static final int message_updating=0x7f080029;
        public static final int exception_net_timeout=0x7f08002a;
        public static final int exception_net_unreach=0x7f08002b;
        public static final int exception_net_error=0x7f08002c;
        public static final int exception_loc_timeout=0x7f08002d;
        public static final int exception_nodata=0x7f08002e;
        public static final int exception_loc_disabled=0x7f08002f;
        public static final int menu_about=0x7f080030;
        public static final int copy_right_announce_1=0x7f080031;
        public static final int weather_version=0x7f080032;
        public static final int dialog_close=0x7f080033;
        public static final int link_support=0x7f080034;
        public static final int link_sylerex=0x7f080035;
        public static final int notify_update=0x7f080036;
        public static final int notify_message=0x7f080037;
        public static final int widget_removed=0x7f080038;

        /**
         * <p>A message to show when all weathers for widgets are loaded
         */
        public static final int widget_weathers_all_loaded=0x7f080039;

        /**
         * <p>Map View Apikey
         */
        public static final int map_view_apikey=0x7f08003a;
        public static final int theme_title=0x7f08003b;
        public static final int theme_selected=0x7f08003c;
        public static final int theme_description=0x7f08003d;

        /**
         * <p>Theme Plugin verion
         */
        public static final int theme_version=0x7f08003f;

        /**
         * <p>Theme Plugin Not installed
         */
        public static final int plugin_app_install=0x7f08003e;

        /**
         * <p>theme plugin version does not fit requirement, go to market to update
         */
        public static final int plugin_version_not_fit=0x7f080040;

        /**
         * <p>Theme more info
         */
        public static final int more=0x7f080041;

        /**
         * <p>Loading widget's gbc area
         */
        public static final int loading_widget_gbc=0x7f080042;

        /**
         * <p>Initial city code
         */
        public static final int initial_city_code=0x7f080043;
    }
    public static final class style {
        public static final int accuWeatherText=0x7f090000;
        public static final int DefaultBackgroundText=0x7f090001;
        public static final int MapBackgroundText=0x7f090002;
        public static final int DefaultBackgroundBoldText=0x7f090003;
        public static final int MapBackgroundBoldText=0x7f090004;
        public static final int AboutDialogTextStyle=0x7f090005;
    }
    public static final class styleable {

        /**
         * <p>Additional attributes for Bitmap Button
         *         <p>unclickedSrc indicates drawable resource id that used when the button is unclicked
         *     clickedSrc indicates drawable resource id that used when the button is clicked
         *     delegateTop indicates the delegated value that the bitmap button gets clicked in top extra area
         *     delegateBottom indicates the delegated value that the bitmap button gets clicked in bottom extra area
         *     delegateRight indicates the delegated value that the bitmap button gets clicked in right extra area
         *     delegateLeft indicates the delegated value that the bitmap button gets clicked in left extra area
         */
        public static final int[] CustomButton={
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 
            0x7f010004, 0x7f010005
        };

        /**
         * <p>Additional attributes for Bitmap Button
         *         <p>unclickedSrc indicates drawable resource id that used when the button is unclicked
         *     clickedSrc indicates drawable resource id that used when the button is clicked
         *     delegateTop indicates the delegated value that the bitmap button gets clicked in top extra area
         *     delegateBottom indicates the delegated value that the bitmap button gets clicked in bottom extra area
         *     delegateRight indicates the delegated value that the bitmap button gets clicked in right extra area
         *     delegateLeft indicates the delegated value that the bitmap button gets clicked in left extra area
         */
        public static final int CustomButton_clickedSrc=1;
        public static final int CustomButton_delegateBottom=5;
        public static final int CustomButton_delegateLeft=2;
        public static final int CustomButton_delegateRight=4;
        public static final int CustomButton_delegateTop=3;

        /**
         * <p>Additional attributes for Bitmap Button
         *         <p>unclickedSrc indicates drawable resource id that used when the button is unclicked
         *     clickedSrc indicates drawable resource id that used when the button is clicked
         *     delegateTop indicates the delegated value that the bitmap button gets clicked in top extra area
         *     delegateBottom indicates the delegated value that the bitmap button gets clicked in bottom extra area
         *     delegateRight indicates the delegated value that the bitmap button gets clicked in right extra area
         *     delegateLeft indicates the delegated value that the bitmap button gets clicked in left extra area
         */
        public static final int CustomButton_unclickedSrc=0;
    }
    public static final class xml {
        public static final int settings=0x7f050000;
        public static final int widget_2x1_provider=0x7f050001;
        public static final int widget_4x1_provider=0x7f050002;
        public static final int widget_4x2_gbc_provider=0x7f050003;
        public static final int widget_4x2_provider=0x7f050004;
        public static final int widget_4x4_provider=0x7f050005;
    }
}
