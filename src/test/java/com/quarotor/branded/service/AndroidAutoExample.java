/*
 * Walks through Android Auto's part under Robolectric: seeds a small catalogue, browses
 * AndroidAutoService through a real MediaBrowserCompat, then plays a podcast and the live stream
 * via the session callback and prints the application state each leaves. AndroidAutoServiceTest
 * reuses seed, children and callback as fixtures. Each step that posts work to the main looper is
 * followed by idling it, so that work has run before the next step reads its outcome.
 */
package com.quarotor.branded.service;

import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The start: does Android Auto's part, browsing AndroidAutoService and playing from it. */
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoExample {

    /**
     * Every media source reports 50000 ms and no preparation delay; the store is emptied, then
     * given two playlists and three podcasts, two of them in morning.
     */
    static void seed() {
        // Every URL plays here for 50 s, in place of the station's servers.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50000, 0));
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            r.deleteAll();
            // Weekend is inserted first, yet the tests expect morning first under podcastsMediaId,
            // so browse order is not insertion order.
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
        // Binds the component to this instance's browser binder, obtained with
        // MediaBrowserServiceCompat's interface action, so the browser's bind reaches it; each
        // call sets up a fresh service.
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
        // Children arrive in onChildrenLoaded only while the looper is idled; if none load, the
        // list stays empty.
        shadowOf(Looper.getMainLooper()).idle();
        browser.disconnect();
        return items;
    }

    /** The framework session's callback: under Robolectric a controller's commands never reach it. */
    static MediaSession.Callback callback() throws ReflectiveOperationException {
        // The compat session wraps a framework MediaSession whose private mCallback holds a
        // wrapper, whose own mCallback is the app's callback; both field names come from the
        // platform's internals.
        Object handler = field(BrandedApplication.getContext().getmSession().getMediaSession(), "mCallback");
        return (MediaSession.Callback) field(handler, "mCallback");
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws ReflectiveOperationException {
        seed();
        for (String parentId : new String[] {"rootMediaId", "podcastsMediaId", "morning"}) {
            System.out.println(parentId + ":");
            for (MediaItem item : children(parentId)) {
                System.out.println("  " + item.getMediaId() + "  " + item.getDescription().getTitle() + (item.isPlayable() ? "  (playable)" : ""));
            }
        }
        // Clears earlier starts so getNextStartedService returns the intent from this loop's
        // command.
        shadowOf(getApplication()).clearStartedServices();
        for (String mediaId : new String[] {"m2", "listenLiveMediaId"}) {
            callback().onPlayFromMediaId(mediaId, null);
            // Android would run the started service; Robolectric leaves that to the caller.
            Intent intent = shadowOf(getApplication()).getNextStartedService();
            // Runs the started class with the same intent through create and one start command, a
            // fresh instance each time.
            Robolectric.buildService((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent).create().startCommand(0, 1);
            // Lets the prepared listener start playback before the state is printed.
            shadowOf(Looper.getMainLooper()).idle();
            BrandedApplication app = BrandedApplication.getContext();
            System.out.println("play " + mediaId + ": " + intent.getComponent().getShortClassName() + " " + intent.getAction()
                    + " -> " + app.getCurrentPlayer() + ", stream playing " + app.isPlaying() + ", podcast playing " + app.isPodcastPlaying());
        }
    }
}
