/*
 * Launches MainActivity in a Robolectric host and checks its first screen. The loading view shows
 * the searching text and a running bell animation, while the error view and WebView stay hidden.
 * The search then runs on the activity's executor until it ends on the error screen.
 */
package com.telrano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsSearchingScreenAndSearchesOnExecutor() {
        AppHost host = AppHost.launch();
        MainActivity activity = host.activity;
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.error).getVisibility());
        assertEquals(View.INVISIBLE, activity.getWebView().getVisibility());
        assertEquals(activity.getString(R.string.loading_searching), ((TextView) activity.findViewById(R.id.loading_text)).getText().toString());
        assertTrue(activity.getLoadingBell().isRunning());
        // The search holds the single worker thread, so work queued behind it waits for its end.
        Future<?> behind = activity.executor.submit(() -> { });
        // The empty task is checked at once, while the search still holds the worker, so it cannot
        // have run yet.
        assertFalse(behind.isDone());
        // Waits up to 30 s for the search to free the worker. With no StandInServer started, it
        // must then end on the error screen within 5 s.
        assertTrue(host.waitFor(behind::isDone, 30000));
        assertTrue(host.waitFor(() -> activity.findViewById(R.id.error).getVisibility() == View.VISIBLE, 5000));
        host.finish();
    }
}
