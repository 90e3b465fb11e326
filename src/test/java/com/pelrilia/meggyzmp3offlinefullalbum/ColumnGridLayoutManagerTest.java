/*
 * Checks the column count that a ColumnGridLayoutManager built for 3 columns ends with on
 * different screens. columnsShown builds an Activity for the given qualifiers and shows a 12-item
 * RecyclerView in it. It runs the main looper so the pending layout passes happen, then reads
 * getSpanCount. The test expects a normal portrait screen to keep 3 and a large landscape screen
 * to get 4, whatever the attach order or reattachments.
 */
package com.pelrilia.meggyzmp3offlinefullalbum;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private static int columnsShown(String qualifiers, boolean attachedBeforeLayout, boolean reattached) {
        // Set before the activity is built, so its resources and display carry this screen size
        // and orientation.
        RuntimeEnvironment.setQualifiers(qualifiers);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("Track " + position);
            }

            @Override
            public int getItemCount() {
                return 12;
            }
        });
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        if (attachedBeforeLayout) {
            // When true the manager is in place for the first layout; otherwise it is set only
            // after the looper has run, on a view already laid out.
            view.setLayoutManager(manager);
        }
        activity.setContentView(view);
        // taken down and put back before its layout, then twice after it, as a fragment's view can be
        for (int i = 0; reattached && i < 3; i++) {
            activity.setContentView(new View(activity));
            activity.setContentView(view);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Runs the queued main-looper work, including layout passes, so the count read below comes
        // from a measured view.
        shadowOf(Looper.getMainLooper()).idle();
        if (!attachedBeforeLayout) {
            view.setLayoutManager(manager);
        }
        return manager.getSpanCount();
    }

    @Test
    public void largeLandscapeScreensGainColumnsOthersKeepTheirCount() {
        assertEquals(3, columnsShown("w360dp-h640dp-normal-port-mdpi", true, false));
        // 768 / 3 = 256 wide columns on the portrait screen: 1024 / 4 comes closest
        assertEquals(4, columnsShown("w1024dp-h768dp-large-land-mdpi", true, false));
        // The same count must come out when the manager arrives late or the view is detached and
        // reattached, so the result cannot depend on attach timing.
        assertEquals(4, columnsShown("w1024dp-h768dp-large-land-mdpi", false, false));
        assertEquals(4, columnsShown("w1024dp-h768dp-large-land-mdpi", true, true));
    }
}
