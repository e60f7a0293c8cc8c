package com.sylerex.weather.themeplus.identify;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for a theme package's identify step, which the theme screen starts before it applies
 * a theme from another package. It always refuses.
 */
public class AndroidIdentifyActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
