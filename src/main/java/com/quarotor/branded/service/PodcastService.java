/*
 * Podcast player and source of Android Auto's podcast browse items. PLAY_REMOTE loads the selected
 * podcast's URL afresh, STOP pauses, PLAY resumes the paused player, and any other action jumps 30
 * s within the podcast. The static builders turn playlists into browsable items and a playlist's
 * podcasts into playable ones, then close the given realm and send the result at once.
 */
package com.quarotor.branded.service;

import android.content.Context;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.MediaBrowserServiceCompat.Result;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

public class PodcastService extends PlayerService {

    @Override
    protected void onAction(String action) {
        if ("com.example.station.ACTION_PLAYER_PLAY_REMOTE".equals(action)) {
            play(BrandedApplication.getContext().getSelectedPodcast().getPodcastURL());
        } else if (player == null || ACTION_PLAYER_STOP.equals(action)) {
            stop();
        } else if (ACTION_PLAYER_PLAY.equals(action)) {
            resume();
        } else {
            // Only FORWARD jumps ahead; BACKWARD and any other action jump back.
            int jump = "com.example.station.ACTION_PLAYER_FORWARD".equals(action) ? 30000 : -30000;
            // With a 50000 ms podcast, forward from 30000 gives min(50000, 60000) = 50000 and
            // backward from 20000 gives max(0, -10000) = 0.
            player.seekTo(Math.max(0, Math.min(player.getDuration(), player.getCurrentPosition() + jump)));
            // Seeking on a paused player reports stopped again, keeping the flags and session in
            // step.
            if (!player.isPlaying()) {
                stop();
            }
        }
    }

    @Override
    protected void setPlayingState(BrandedApplication application, boolean playing) {
        application.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        application.setPodcastPlaying(playing);
    }

    public static void generateAndroidAutoPlaylistItems(Result<List<MediaItem>> result, Realm realm, RealmResults<PodcastPlaylist> playlists, List<MediaItem> mediaItems, Context context) {
        for (PodcastPlaylist playlist : playlists) {
            mediaItems.add(item(playlist.getId(), playlist.getTitle(), MediaItem.FLAG_BROWSABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }

    public static void generateAndroidAutoPodcastItems(Result<List<MediaItem>> result, Realm realm, String parentId, List<MediaItem> mediaItems, Context context) {
        for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", parentId).findAll()) {
            mediaItems.add(item(podcast.getPodcastId(), podcast.getTitle(), MediaItem.FLAG_PLAYABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }

    private static MediaItem item(String mediaId, String title, int flags) {
        return new MediaItem(new MediaDescriptionCompat.Builder().setMediaId(mediaId).setTitle(title).build(), flags);
    }
}
