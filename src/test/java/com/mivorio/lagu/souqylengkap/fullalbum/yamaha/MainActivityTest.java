/*
 * Checks that the start screen lists one row per entry of MainActivity.ALBUM_SCREENS, labels the
 * first with the Audio317009 title and opens that screen when its row is clicked.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void listsTheAlbumsAndOpensTheTappedOne() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);

        assertEquals(MainActivity.ALBUM_SCREENS.length, list.getAdapter().getItemCount());
        // setup() takes the activity through to visible, so the list has rows to read and click.
        TextView first = (TextView) list.getChildAt(0).findViewById(R.id.title);
        assertEquals(activity.getString(R.string.Audio317009_activity_title), first.getText().toString());

        list.getChildAt(0).performClick();
        // The click is checked by the component of the next started intent.
        assertEquals(Audio317009.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
