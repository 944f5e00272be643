package com.quarotor.branded;

import static com.quarotor.branded.AndroidAutoExample.children;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.view.KeyEvent;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidAutoServiceTest {

    private static String ids(List<MediaItem> items) {
        StringBuilder ids = new StringBuilder();
        for (MediaItem item : items) {
            ids.append(item.getMediaId()).append(item.isPlayable() ? "+play " : " ");
        }
        return ids.toString().trim();
    }

    @Test
    public void rootListsPodcastsOnlyWhenAPlaylistExists() {
        Realm.getDefaultInstance().deleteAll();
        assertEquals("listenLiveMediaId+play", ids(children("rootMediaId")));
        AndroidAutoExample.seed();
        List<MediaItem> root = children("rootMediaId");
        assertEquals("listenLiveMediaId+play podcastsMediaId", ids(root));
        assertTrue(root.get(1).isBrowsable());
    }

    @Test
    public void podcastsListPlaylistsByTitleAndPlaylistsTheirPodcasts() {
        AndroidAutoExample.seed();
        assertEquals("morning weekend", ids(children("podcastsMediaId")));
        assertEquals("Weekend Talk", children("podcastsMediaId").get(1).getDescription().getTitle());
        assertEquals("m1+play m2+play", ids(children("morning")));
        assertEquals("", ids(children("nothing")));
    }

    @Test
    public void mediaButtonReceiverAbortsOnlyBroadcastsWithAKeyEvent() {
        List<Intent> passedOn = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        filter.setPriority(-1);
        getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passedOn.add(intent);
            }
        }, filter);
        Intent withKey = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        getApplication().sendOrderedBroadcast(withKey, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, passedOn.size());
        getApplication().sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, passedOn.size());
    }
}
