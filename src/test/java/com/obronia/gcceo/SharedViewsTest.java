/*
 * Tests three shared widgets under Robolectric: the callback counting of the pull-to-refresh list,
 * the repeated views of the banner adapter, and the add cell of the photo grid. Each test builds
 * its widget directly in a bare activity or in the application context.
 */
package com.obronia.gcceo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obronia.gcceo.adapter.BannerVpAdapter;
import com.obronia.gcceo.adapter.CameraAdapter;
import com.obronia.gcceo.util.RefreshListView;
import com.obronia.gcceo.util.RefreshListViewListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The shared pieces the list, detail, publish and chat screens rest on.
 */
public class SharedViewsTest extends AppTest {

    @Test
    public void refreshListCallsBackOnceUntilStopped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A null attribute set is enough, because the constructor reads no attributes of its own.
        RefreshListView list = new RefreshListView(activity, null);
        list.addHeaderView(new TextView(activity));
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Arrays.asList("a", "b")));
        activity.setContentView(list);
        // Index 0 counts onRefresh calls and index 1 counts onLoadMore calls.
        int[] calls = new int[2];
        list.setonRefreshListener(new RefreshListViewListener() {
            @Override
            public void onRefresh() {
                calls[0]++;
            }

            @Override
            public void onLoadMore() {
                calls[1]++;
            }
        });
        list.setPullRefreshEnable(true);
        list.setPullLoadEnable(true);

        // A 20 px drag makes two damped 5 px steps, so the header reaches only 10 px, short of the
        // refresh height, and then collapses.
        drag(list, 20);
        assertEquals("a short pull does not refresh", 0, calls[0]);
        // Two 150 px steps raise the header to 83 and then 166 px, past 60 dp for densities up to
        // about 2.7, so the release starts a refresh.
        drag(list, 300);
        // While refreshing, moves leave the header alone and the release skips the threshold
        // check.
        drag(list, 300);
        assertEquals("no second refresh while refreshing", 1, calls[0]);
        // Clearing the flag lets the next long drag refresh again.
        list.stopRefresh();
        drag(list, 300);
        assertEquals(2, calls[0]);
        list.stopRefresh();

        // The list's wrapping adapter returns the footer view itself at its last position, so
        // clicking it runs the footer's own listener.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        footer.performClick();
        footer.performClick();
        assertEquals("no second load while loading", 1, calls[1]);
        list.stopLoadMore();
        footer.performClick();
        assertEquals(2, calls[1]);
        list.stopLoadMore();
        // With loading disabled the footer click is ignored, even though no load is pending.
        list.setPullLoadEnable(false);
        footer.performClick();
        assertEquals("no load once the last page is in", 2, calls[1]);
    }

    /**
     * Sends a down event, two moves each half of dy, and an up event, all at x 100, taking the
     * finger dy pixels down from y 10.
     */
    private static void drag(View view, float dy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 10 + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 10 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 10 + dy, 0));
    }

    @Test
    public void bannerRepeatsItsViewsAndKeepsTheShownOnesAttached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        activity.setContentView(pager);
        // A single view yields a single page.
        assertEquals(1, new BannerVpAdapter(Collections.singletonList(new View(activity)), pager).getCount());
        for (int size = 2; size <= 3; size++) {
            List<View> views = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                views.add(new View(activity));
            }
            BannerVpAdapter adapter = new BannerVpAdapter(views, pager);
            // Two or three views must yield far more pages than views, so that paging can go on
            // for a long time in both directions.
            assertTrue(adapter.getCount() > size * 1000);
            pager.setAdapter(adapter);
            // callers start at size * 100, a timer pages forward, the user swipes both ways
            int start = size * 100;
            for (int item : new int[]{start, start + 1, start + 2, start + 1, start, start - 1}) {
                pager.setCurrentItem(item, false);
                idle();
                for (int p = item - 1; p <= item + 1; p++) {
                    // Each neighbour position must map to view p % size and be attached to the
                    // pager; with two views both neighbours map to the same view.
                    assertSame("page " + p + " of " + size, pager, views.get(p % size).getParent());
                }
            }
        }
    }

    @Test
    public void cameraGridHasAnAddCellOnlyUnderSixPhotos() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<Bitmap> photos = new ArrayList<>();
        CameraAdapter adapter = new CameraAdapter(context, photos);
        // An empty photo list still shows one cell, the add cell.
        assertEquals(1, adapter.getCount());
        for (int i = 0; i < 5; i++) {
            photos.add(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        }
        assertEquals(6, adapter.getCount());
        ImageView addCell = (ImageView) adapter.getView(5, null, new FrameLayout(context));
        // Position 5, after five photos, must show the platform's add icon.
        assertEquals(android.R.drawable.ic_input_add, shadowOf(addCell.getDrawable()).getCreatedFromResId());
        photos.add(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // A sixth photo takes the add cell's place, so the count stays at six.
        assertEquals(6, adapter.getCount());
        photos.remove(0);
        adapter.notifyDataSetChanged();
        // Back at five photos, the add cell returns once the adapter has been notified.
        assertEquals(6, adapter.getCount());
    }
}
