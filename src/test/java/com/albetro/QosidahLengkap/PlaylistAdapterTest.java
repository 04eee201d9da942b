package com.albetro.QosidahLengkap;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The rows of a screen's playlist: a click plays the row, a long press opens the row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    @Test
    public void aRowReportsItsPositionOnClickAndLongPress() {
        Audio370017 screen = new Host().launch(Audio370017.class);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        row(list, 1).performClick();
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.albetro.QosidahLengkap.audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra("com.albetro.QosidahLengkap.extra.TRACK_INDEX", -1));

        row(list, 2).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        MenuItem first = (MenuItem) menu.getListView().getAdapter().getItem(0);
        assertEquals(screen.getString(R.string.audio_context_menu_track_info) + " 2", first.getTitle() + " " + first.getItemId());
    }

    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
