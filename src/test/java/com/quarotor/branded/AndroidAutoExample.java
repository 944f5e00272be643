package com.quarotor.branded;

import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.service.AndroidAutoService;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The start: does Android Auto's part, connecting to AndroidAutoService and printing its browse tree. */
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoExample {

    static void seed() {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            r.deleteAll();
            r.insert(new PodcastPlaylist("weekend", "Weekend Talk"));
            r.insert(new PodcastPlaylist("morning", "Morning Show"));
            r.insert(new Podcast("m1", "Monday News", "http://127.0.0.1/m1.mp3", "morning"));
            r.insert(new Podcast("w1", "Garden Hour", "http://127.0.0.1/w1.mp3", "weekend"));
            r.insert(new Podcast("m2", "Tuesday News", "http://127.0.0.1/m2.mp3", "morning"));
        });
        realm.close();
    }

    /** Binds AndroidAutoService as Android Auto does and returns the children of parentId. */
    static List<MediaItem> children(String parentId) {
        ComponentName component = new ComponentName(getApplication(), AndroidAutoService.class);
        AndroidAutoService service = Robolectric.setupService(AndroidAutoService.class);
        shadowOf(getApplication()).setComponentNameAndServiceForBindService(component, service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MediaBrowserCompat browser = new MediaBrowserCompat(getApplication(), component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        shadowOf(Looper.getMainLooper()).idle();
        List<MediaItem> items = new ArrayList<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaItem> children) {
                items.addAll(children);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        browser.disconnect();
        return items;
    }

    private static void print(String parentId) {
        System.out.println(parentId + ":");
        for (MediaItem item : children(parentId)) {
            System.out.println("  " + item.getMediaId() + "  " + item.getDescription().getTitle()
                    + (item.isPlayable() ? "  (playable)" : "  (browsable)"));
        }
    }

    @Test
    public void browse() {
        seed();
        print("rootMediaId");
        print("podcastsMediaId");
        print("morning");
    }
}
