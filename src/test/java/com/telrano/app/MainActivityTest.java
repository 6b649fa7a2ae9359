package com.telrano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsSearchingScreenAndSearchesOnExecutor() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.error).getVisibility());
        assertEquals(View.INVISIBLE, activity.getWebView().getVisibility());
        assertEquals(activity.getString(R.string.loading_searching), ((TextView) activity.findViewById(R.id.loading_text)).getText().toString());
        assertTrue(activity.getLoadingBell().isRunning());
        controller.pause().stop().destroy();
    }
}
