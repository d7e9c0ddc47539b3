package com.fenmevia.muhammadthahaaljunayd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio90218Test {

    @Test
    public void tappingARowPlaysThatTrackAndTheScreenShowsIt() throws Exception {
        Host host = new Host();
        AudioService service = host.bindable(AudioService.class, "com.fenmevia.muhammadthahaaljunayd.audio.action.START");
        Audio90218 screen = Robolectric.buildActivity(Audio90218.class).setup().get();
        host.settle();

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();

        assertTrue(service.isPlaying());
        assertEquals("Evening Tone", service.getCurrentItem().title);
        assertEquals("Evening Tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        host.settle();
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }
}
