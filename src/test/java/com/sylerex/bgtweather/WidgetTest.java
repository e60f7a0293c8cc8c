package com.sylerex.bgtweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sylerex.bgtweather.service.WeatherService;
import com.sylerex.bgtweather.service.database.WeatherStore;
import com.sylerex.bgtweather.service.database.WidgetStore;
import com.sylerex.bgtweather.widget.WidgetConfigFourByFour;
import com.sylerex.bgtweather.widget.WidgetConfigFourByOne;
import com.sylerex.bgtweather.widget.WidgetConfigFourByTwo2;
import com.sylerex.bgtweather.widget.WidgetConfigFourByTwo_GBC;
import com.sylerex.bgtweather.widget.WidgetConfigTwoByOne;
import com.sylerex.bgtweather.widget.WidgetProviderFourByFour;
import com.sylerex.bgtweather.widget.WidgetProviderFourByOne;
import com.sylerex.bgtweather.widget.WidgetProviderFourByTwo;
import com.sylerex.bgtweather.widget.WidgetProviderFourByTwo_GBC;
import com.sylerex.bgtweather.widget.WidgetProviderTwoByOne;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widgets, placed through Robolectric's AppWidgetManager and their configs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
    private AppHost host;
    private ShadowAppWidgetManager widgets;
    private WeatherStore store;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        widgets = shadowOf(AppWidgetManager.getInstance(host.app));
    }

    private void fetched(String... codes) {
        store = host.seed(codes);
        host.service.onStartCommand(new Intent(WeatherService.ACTION_SERVICE).putExtra("update_type", "UPDATE"), 0, 1);
        assertTrue(host.runUntil(() -> {
            for (int i = 0; i < codes.length; i++) if (!store.getWeatherAtId(i).hasData()) return false;
            return true;
        }, 30000));
        host.settle(500);
    }

    /** Places a widget, opens its config and picks the city in the given row of its list. */
    private int place(Class<? extends AppWidgetProvider> provider, int layout, Class<? extends ListActivity> config, int row) {
        int id = widgets.createWidget(provider, layout);
        ListActivity c = Robolectric.buildActivity(config,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        shadowOf(c.getListView()).performItemClick(row);
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        host.settle(500);
        return id;
    }

    private int rows(Class<? extends ListActivity> config) {
        int id = widgets.createWidget(WidgetProviderTwoByOne.class, R.layout.widget_2x1_layout);
        ListActivity c = Robolectric.buildActivity(config,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        return c.getListView().getAdapter() == null ? 0 : c.getListView().getAdapter().getCount();
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    @Test
    public void twoByOneListsUnplacedCitiesDrawsRefreshesAndOpensItsCity() {
        fetched("ASI|JP|TOKYO", "EUR|GB|LONDON");
        int id = place(WidgetProviderTwoByOne.class, R.layout.widget_2x1_layout, WidgetConfigTwoByOne.class, 0);
        assertEquals("Tokyo - Tokyo", text(id, R.id.widget_cityname));
        assertEquals("12°", text(id, R.id.widget_temp));
        assertNotNull(((android.widget.ImageView) widgets.getViewFor(id).findViewById(R.id.widget_image)).getDrawable());
        assertEquals(1, rows(WidgetConfigTwoByOne.class));

        widgets.getViewFor(id).findViewById(R.id.widget_update_icon).performClick();
        host.settle(100);
        Intent update = shadowOf(host.app).peekNextStartedService();
        assertEquals("UPDATE", update.getStringExtra("update_type"));
        assertEquals(host.app.getString(R.string.message_updating), text(id, R.id.widget_update_text));

        widgets.getViewFor(id).findViewById(R.id.widget_image).performClick();
        Intent open = shadowOf(host.app).getNextStartedActivity();
        assertEquals("weather://weather/url?" + store.getWeatherAtId(0).getUrl(), open.getDataString());
    }

    @Test
    public void firstFourByOneSeedsTheInitialCityAndShowsHighLowAndLink() {
        int seeded = widgets.createWidget(WidgetProviderFourByOne.class, R.layout.widget_4x1_layout);
        store = new WeatherStore(host.app);
        assertEquals(1, store.getWeatherCount());
        assertEquals(host.app.getString(R.string.initial_city_code), store.getWeatherAtId(0).getUrl());
        host.deliverServiceIntents();
        assertTrue(host.runUntil(() -> store.getWeatherAtId(0).hasData(), 30000));
        host.settle(500);
        assertEquals(1, new WidgetStore(host.app).getTypeOfWidget(seeded));
        assertTrue(text(seeded, R.id.widget_cityname).startsWith("Taipei"));
        assertTrue(text(seeded, R.id.widget_hilow).matches("H ?24°? +L ?18°?"));
        widgets.getViewFor(seeded).findViewById(R.id.widget_link_area).performClick();
        assertEquals(store.getWeatherAtId(0).getWeatherValue("current_url"),
                shadowOf(host.app).getNextStartedActivity().getDataString());
    }
}
