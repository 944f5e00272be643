/*
 * Publishes a browsable media tree for car and media clients, and turns their transport commands
 * into intents for the podcast and live-stream player services. On creation it attaches to the
 * media session held by BrandedApplication, creating and storing one if none exists, and publishes
 * that session's token. onLoadChildren builds the root level itself and hands the podcasts level
 * and deeper levels to PodcastService. The session callback and the media-button handler start
 * PodcastService or StreamService as foreground services, choosing between them by the
 * application's current player type. toggleMediaPlaybackState writes a playback state back into
 * the shared session.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {

    /**
     * ROOT_MEDIA_ID is what onGetRoot hands out, and LISTEN_LIVE and PODCASTS are its two possible
     * children. onLoadChildren passes any other parentId to PodcastService unchanged, and
     * playAndroidAuto looks up any other mediaId as a podcastId.
     */
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";
    /**
     * These strings must match between the custom actions added in toggleMediaPlaybackState and
     * the checks in onCustomAction.
     */
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";

    protected MediaControllerCompat mController;
    /**
     * This may be the application's shared session rather than one owned by this service, so code
     * here treats it as borrowed.
     */
    protected MediaSessionCompat mSession;

    private MediaSessionCompat.Token mSessionToken;

    @Override
    public void onCreate() {
        super.onCreate();
        // The session is set up in onCreate so the token is already set by the time a client's
        // connection reaches onGetRoot.
        setupMediaSession();
    }

    private void setupMediaSession() {
        // Reuse the application's media session if one already exists
        ComponentName mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        // FLAG_UPDATE_CURRENT with request code 0 means a matching PendingIntent that already
        // exists has its extras updated instead of a second one being made.
        PendingIntent mbrIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(Intent.ACTION_MEDIA_BUTTON), PendingIntent.FLAG_UPDATE_CURRENT);
        BrandedApplication context = BrandedApplication.getContext();

        // Keeping the session on the application lets the player code and toggleMediaPlaybackState
        // reach the same instance. A recreated service reuses it rather than registering a second
        // session.
        if (context.getmSession() == null) {
            mSession = new MediaSessionCompat(this, "branded media session", mediaButtonReceiver, mbrIntent);
            context.setmSession(mSession);
        } else {
            mSession = context.getmSession();
        }

        mController = new MediaControllerCompat(this, mSession.getSessionToken());
        mSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setActive(true);
        mSessionToken = mSession.getSessionToken();
        // Publishing the token lets browsing clients build a controller for this session and send
        // it transport commands.
        setSessionToken(mSessionToken);

        // The callback is set last, once the session is active. On a reused session this replaces
        // whatever callback it had before.
        mSession.setCallback(mMediaSessionCallback);
    }

    @Override
    public void onDestroy() {
        // Clearing the callback only detaches this service. The session stays stored on the
        // application and is neither deactivated nor released here.
        mSession.setCallback(null);
        super.onDestroy();
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every client gets the same root with no extras, whatever its package or uid, so browsing
        // always starts at ROOT_MEDIA_ID.
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        // The Realm instance is opened, and playlists are loaded and sorted by title, for every
        // parentId. Only the root branch closes the instance here; the other two branches hand the
        // open instance and the pending result to PodcastService.
        Realm realm = Realm.getDefaultInstance();
        RealmResults<PodcastPlaylist> allPlaylists = realm.where(PodcastPlaylist.class).findAll();
        allPlaylists = allPlaylists.sort("title", Sort.ASCENDING);

        // With two stored playlists the root holds [Listen Live (playable), Podcasts (browsable)].
        // With zero playlists it holds only Listen Live, so the podcasts folder never appears
        // empty.
        if (parentId.equals(ROOT_MEDIA_ID)) {
            MediaDescriptionCompat.Builder b = new MediaDescriptionCompat.Builder();
            b.setMediaId(LISTEN_LIVE_MEDIA_ID)
                    .setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live))
                    .setTitle("Listen Live");

            mediaItems.add(new MediaBrowserCompat.MediaItem(b.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

            if (allPlaylists.size() > 0) {
                MediaDescriptionCompat.Builder c = new MediaDescriptionCompat.Builder();
                c.setMediaId(PODCASTS_MEDIA_ID)
                        .setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts))
                        .setTitle("Podcasts");

                mediaItems.add(new MediaBrowserCompat.MediaItem(c.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            }

            // Closing before sending is possible because the root items are built from constants
            // and drawable resources, and the playlist count was already read.
            realm.close();
            result.sendResult(mediaItems);

        } else if (parentId.equals(PODCASTS_MEDIA_ID)) {
            // This branch is reached only through the Podcasts folder, so it gets the already
            // sorted playlists to build from.
            PodcastService.generateAndroidAutoPlaylistItems(result, realm, allPlaylists, mediaItems, this);
        } else {
            // Any other parentId, such as one returned by the podcasts level, is passed to
            // PodcastService to list its podcasts.
            PodcastService.generateAndroidAutoPodcastItems(result, realm, parentId, mediaItems, this);
        }

    }

    /**
     * Each transport callback acts first and then logs analytics, and it logs only while the
     * device is in car UI mode.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public void onPlay() {
            super.onPlay();
            System.out.println("PLAY");
            // Play carries no media id, so it resumes whichever player the application marks as
            // current.
            resumeAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            System.out.println("PAUSE");
            stopAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            System.out.println("STOP");
            // Stop and pause are handled the same way, and both are logged as "pause".
            stopAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            System.out.println("PLAY FROM MEDIA ID: " + mediaId);
            // The id is either LISTEN_LIVE_MEDIA_ID or a podcastId that came from a browsed
            // podcast item.
            playAndroidAuto(mediaId);
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
            System.out.println("PLAY FROM SEARCH");
            // The search query is not used; the current player is simply resumed.
            resumeAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Both jumps go to PodcastService whatever the current player is, and any other action
            // string is ignored.
            super.onCustomAction(action, extras);

            if (action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {
                Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
                intent.setAction("com.example.station.ACTION_PLAYER_BACKWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, intent);
            } else if (action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {
                Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
                intent.setAction("com.example.station.ACTION_PLAYER_FORWARD");
                ContextCompat.startForegroundService(AndroidAutoService.this, intent);
            }
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // Returning true marks the key as handled by this method, and false reports that it
            // was not handled.
            if(mSession != null) {
                String intentAction = mediaButtonEvent.getAction();
                if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                    // Only key-down is acted on, so one press, which sends both a down and an up,
                    // triggers one action.
                    KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                    // Return if this isn't an action we're listening for
                    if (event == null || event.getAction() != KeyEvent.ACTION_DOWN)
                        return false;

                    int keyCode = event.getKeyCode();
                    // For example, if podcasts are current and a podcast is playing,
                    // stopAndroidAuto sends ACTION_PLAYER_STOP to PodcastService and a "pause"
                    // event is logged.
                    if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        // Play/pause toggles on whether the current player reports playing, and is
                        // logged as a lock screen event rather than an Android Auto one.
                        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS
                                ? BrandedApplication.getContext().isPodcastPlaying() : BrandedApplication.getContext().isPlaying()) {
                            stopAndroidAuto();
                            Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                        } else {
                            resumeAndroidAuto();
                            Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                        }
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP){
                        // Explicit stop, play and pause keys act directly, without the toggle, and
                        // log no analytics.
                        stopAndroidAuto();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                        resumeAndroidAuto();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                        stopAndroidAuto();
                        return true;
                    } else {
                        return false;
                    }
                }
            }
            return false;
        }
    };

    private void playAndroidAuto(String mediaId) {
        // Listen Live starts the stream with a plain play action; every other id goes through the
        // podcast lookup below.
        if (mediaId.equals(LISTEN_LIVE_MEDIA_ID) ) {
            System.out.println("SHOULD PLAY LISTEN LIVE");
            Intent intent = new Intent(this, StreamService.class);
            intent.setAction("com.example.station.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, intent);
        } else {
            Realm realm = Realm.getDefaultInstance();
            // An id with no matching Podcast starts nothing, and the Realm instance is still
            // closed afterwards.
            Podcast podcast = realm.where(Podcast.class).equalTo("podcastId", mediaId).findFirst();
            if (podcast != null) {
                BrandedApplication context = BrandedApplication.getContext();
                // The URL is stored on the application, and remote play is started only if the
                // application then reports a selected podcast.
                context.setSelectedPodcastURL(podcast.getPodcastURL());
                if (context.getSelectedPodcast() != null) {
                    System.out.println("SHOULD PLAY PODCAST");
                    Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
                    intent.setAction("com.example.station.ACTION_PLAYER_PLAY_REMOTE");
                    ContextCompat.startForegroundService(AndroidAutoService.this, intent);
                }
            }
            realm.close();
        }
    }

    private void resumeAndroidAuto() {
        // Any player type other than PODCASTS, including none, resumes the live stream.
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
            intent.setAction("com.example.station.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(AndroidAutoService.this, intent);
        } else {
            Intent intent = new Intent(this, StreamService.class);
            intent.setAction("com.example.station.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void stopAndroidAuto() {
        // A stop is sent only when the current player is actually playing, so pausing an idle
        // player starts no service. Player types other than PODCASTS and LISTENLIVE do nothing.
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS && BrandedApplication.getContext().isPodcastPlaying()) {
            Intent intent = new Intent(AndroidAutoService.this, PodcastService.class);
            intent.setAction("com.example.station.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(AndroidAutoService.this, intent);
        } else if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE && BrandedApplication.getContext().isPlaying()) {
            Intent intent = new Intent(AndroidAutoService.this, StreamService.class);
            intent.setAction("com.example.station.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(AndroidAutoService.this, intent);
        }
    }

    /**
     * The state always reports position 0 at speed 1.0; playing exposes only stop and stopped
     * exposes only play; a current podcast also offers the jumps. The players call this.
     */
    protected static void toggleMediaPlaybackState(boolean isPlay) {
        PlaybackStateCompat.Builder newState = null;
        if (isPlay) {
            newState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_STOP)
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f);
        } else {
            newState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY)
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1.0f);
        }
        // For example, with the stream playing the state is PLAYING with only ACTION_STOP; with a
        // podcast playing it also carries the back and forward jumps.
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            newState.addCustomAction(CUSTOM_ACTION_JUMP_BACKWARD, "Back 30 s", R.drawable.jump_back_30)
                    .addCustomAction(CUSTOM_ACTION_JUMP_FORWARD, "Forward 30 s", R.drawable.jump_forward_30);
        }

        // The method is static and reads the session from the application, so it works without an
        // instance of this service and does nothing if no session exists yet.
        MediaSessionCompat session = BrandedApplication.getContext().getmSession();
        if (session != null) {
            session.setPlaybackState(newState.build());
        }
    }

    /**
     * The receiver takes no playback action itself. For a media-button intent that carries a key
     * event, it prints the key action and calls abortBroadcast, which stops an ordered broadcast
     * from reaching lower-priority receivers.
     */
    public static class MediaButtonIntentReceiver extends BroadcastReceiver {

        /**
         * This field is overwritten on each onReceive call and is read only within that call.
         */
        private KeyEvent event;

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                return;
            }

            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // An intent with no key event returns early, so the broadcast is not aborted.
            if (event == null) {
                return;
            }
            try {
                int action = event.getAction();
                System.out.println(action);
            } catch (Exception e) {
            }

            abortBroadcast();
        }
    }
}
