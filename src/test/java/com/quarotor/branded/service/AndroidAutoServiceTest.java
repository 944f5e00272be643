/*
 * Robolectric tests of the Android Auto wiring against the seeded catalogue: browse tree contents,
 * the media-button receiver, which player service each session command or button starts, analytics
 * sources, and the players' playback, foreground and jump behaviour. setUp reseeds, creates
 * AndroidAutoService and takes its session callback, which tests call directly; started() pops the
 * next service-start intent, so each assertion sees only what the previous command started.
 */
package com.quarotor.branded.service;

import static com.quarotor.branded.BrandedApplication.PlayerType.LISTENLIVE;
import static com.quarotor.branded.BrandedApplication.PlayerType.PODCASTS;
import static com.quarotor.branded.service.AndroidAutoExample.children;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.session.MediaSession;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.quarotor.branded.BrandedApplication;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AndroidAutoServiceTest {

    private BrandedApplication app;
    private MediaSession.Callback callback;

    @Before
    public void setUp() throws ReflectiveOperationException {
        AndroidAutoExample.seed();
        Robolectric.setupService(AndroidAutoService.class);
        app = BrandedApplication.getContext();
        // Taken after the service is set up, as the example's callback helper reads the session
        // from the application.
        callback = AndroidAutoExample.callback();
    }

    /**
     * Formats items as media ids joined by spaces, with "+play" on playable ones, such as "m1+play
     * m2+play".
     */
    private static String ids(List<MediaItem> items) {
        return items.stream().map(item -> item.getMediaId() + (item.isPlayable() ? "+play" : "")).collect(Collectors.joining(" "));
    }

    /** As "PodcastService PLAY", or null. */
    private static String started() {
        Intent intent = shadowOf(getApplication()).getNextStartedService();
        // Drops the 9 characters of ".service." from the short class name and the 34-character
        // "com.example.station.ACTION_PLAYER_" prefix, so PodcastService with
        // "com.example.station.ACTION_PLAYER_PLAY_REMOTE" gives "PodcastService PLAY_REMOTE".
        return intent == null ? null : intent.getComponent().getShortClassName().substring(9) + " " + intent.getAction().substring(34);
    }

    private boolean button(KeyEvent event) {
        return callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event));
    }

    private static int command(ServiceController<PodcastService> podcast, String action) {
        // Reuses one controller, so every command reaches the same service and MediaPlayer; idling
        // runs the prepared listener before the position is read.
        podcast.withIntent(new Intent("com.example.station.ACTION_PLAYER_" + action)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return podcast.get().player.getCurrentPosition();
    }

    @Test
    public void browseTreeListsPodcastsOnlyWhenAPlaylistExists() {
        // The root holds the playable live stream and the browsable podcasts node; an unknown
        // parent yields no items.
        assertEquals("listenLiveMediaId+play podcastsMediaId", ids(children("rootMediaId")));
        assertEquals("morning weekend", ids(children("podcastsMediaId")));
        assertEquals("m1+play m2+play", ids(children("morning")));
        assertEquals("", ids(children("nothing")));
        // With no playlists stored, the root drops the podcasts node.
        Realm.getDefaultInstance().deleteAll();
        assertEquals("listenLiveMediaId+play", ids(children("rootMediaId")));
    }

    @Test
    public void mediaButtonReceiverAbortsOnlyBroadcastsWithAKeyEvent() {
        int[] passedOn = {0};
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        // A listener ranked below the default priority 0 counts the broadcasts that reach the end
        // of the ordered chain.
        filter.setPriority(-1);
        getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passedOn[0]++;
            }
        }, filter);
        getApplication().sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)), null);
        shadowOf(Looper.getMainLooper()).idle();
        // A broadcast carrying a key event is aborted before the counting listener.
        assertEquals(0, passedOn[0]);
        getApplication().sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON), null);
        shadowOf(Looper.getMainLooper()).idle();
        // Without a key event the broadcast is passed on.
        assertEquals(1, passedOn[0]);
    }

    @Test
    public void sessionCommandsStartTheRightPlayer() {
        // Selects podcast m2 by its media id and asks PodcastService to load it.
        callback.onPlayFromMediaId("m2", null);
        assertEquals("Tuesday News", app.getSelectedPodcast().getTitle());
        assertEquals("PodcastService PLAY_REMOTE", started());
        // An unknown media id starts no service.
        callback.onPlayFromMediaId("nothing", null);
        assertNull(started());
        callback.onPause();
        assertNull(started());
        app.setCurrentPlayer(PODCASTS);
        // With PODCASTS current, search sends PLAY to PodcastService.
        app.setPlaying(true);
        callback.onPlayFromSearch("news", null);
        assertEquals("PodcastService PLAY", started());
        // With PODCASTS current and podcastPlaying false, stop starts nothing; with LISTENLIVE and
        // the stream flag set, it stops the stream.
        callback.onStop();
        assertNull(started());
        app.setCurrentPlayer(LISTENLIVE);
        callback.onStop();
        assertEquals("StreamService STOP", started());
        // Jumps go to PodcastService even while LISTENLIVE is current; an unknown custom action
        // starts nothing.
        callback.onCustomAction(AndroidAutoService.CUSTOM_ACTION_JUMP_BACKWARD, null);
        assertEquals("PodcastService BACKWARD", started());
        callback.onCustomAction(AndroidAutoService.CUSTOM_ACTION_JUMP_FORWARD, null);
        assertEquals("PodcastService FORWARD", started());
        callback.onCustomAction("other", null);
        assertNull(started());
    }

    @Test
    public void mediaButtonsToggleTheCurrentPlayer() {
        KeyEvent playPause = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        app.setCurrentPlayer(PODCASTS);
        // Play/pause sends STOP to the current player when its flag says playing and PLAY when
        // not.
        app.setPodcastPlaying(true);
        assertTrue(button(playPause));
        assertEquals("PodcastService STOP", started());
        app.setCurrentPlayer(LISTENLIVE);
        assertTrue(button(playPause));
        assertEquals("StreamService PLAY", started());
        app.setPlaying(true);
        assertTrue(button(playPause));
        assertEquals("StreamService STOP", started());
        // Key releases and intents without a key event are not handled and start nothing.
        assertFalse(button(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY)));
        assertFalse(button(null));
        assertNull(started());
    }

    @Test
    public void analyticsLogAndroidAutoOnlyInCarModeAndLockScreenAlways() {
        callback.onPlay();
        button(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // Car mode is switched on only after the first two commands, so just the pause sees it.
        getApplication().getSystemService(UiModeManager.class).enableCarMode(0);
        callback.onPause();
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FirebaseAnalytics");
        assertEquals(2, events.size());
        assertEquals("streaming_player Bundle[{action=play, source=lock screen}]", events.get(0).msg);
        assertTrue(events.get(1).msg.contains("action=pause, source=android auto"));
    }

    @Test
    public void playersPlayStopAndJumpWithinThePodcast() {
        StreamService stream = Robolectric.buildService(StreamService.class, new Intent(PlayerService.ACTION_PLAYER_PLAY)).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isPlaying());
        // The stream's playback state carries no custom actions, unlike the podcast's jump actions
        // below.
        assertEquals(0, app.getmSession().getController().getPlaybackState().getCustomActions().size());
        stream.onStartCommand(new Intent(PlayerService.ACTION_PLAYER_STOP), 0, 2);
        assertFalse(app.isPlaying());

        app.setSelectedPodcastURL("http://127.0.0.1/m1.mp3");
        ServiceController<PodcastService> podcast = Robolectric.buildService(PodcastService.class).create();
        // PLAY_REMOTE starts m1 from position 0 in the foreground with a playing session.
        assertEquals(0, command(podcast, "PLAY_REMOTE"));
        assertTrue(app.isPodcastPlaying());
        assertTrue(shadowOf(podcast.get()).getLastForegroundNotification() != null);
        PlaybackStateCompat state = app.getmSession().getController().getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state.getState());
        assertEquals(AndroidAutoService.CUSTOM_ACTION_JUMP_BACKWARD, state.getCustomActions().get(0).getAction());
        // Forward from 0 lands at 30000; STOP pauses there and leaves the foreground, and PLAY
        // then resumes at 30000.
        assertEquals(30000, command(podcast, "FORWARD"));
        assertEquals(30000, command(podcast, "STOP"));
        assertFalse(app.isPodcastPlaying());
        assertTrue(shadowOf(podcast.get()).isForegroundStopped());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, app.getmSession().getController().getPlaybackState().getState());
        assertEquals(30000, command(podcast, "PLAY"));
        assertTrue(app.isPodcastPlaying());
        // Forward from 30000 clamps to the 50000 ms duration; two jumps back give 20000, then
        // max(0, -10000) = 0.
        assertEquals(50000, command(podcast, "FORWARD"));
        command(podcast, "BACKWARD");
        assertEquals(0, command(podcast, "BACKWARD"));
    }
}
