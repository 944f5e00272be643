/*
 * Shares playback state through the one Application instance between the player services, the
 * Android Auto code and the tests: the current player, separate stream and podcast playing flags,
 * the media session and the selected podcast's URL. onCreate stores the instance, so getContext
 * returns null before the application is created.
 */
package com.quarotor.branded;

import android.app.Application;
import android.support.v4.media.session.MediaSessionCompat;

import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

public class BrandedApplication extends Application {

    public enum PlayerType { LISTENLIVE, PODCASTS }

    private static BrandedApplication instance;

    private MediaSessionCompat mSession;
    /**
     * Starts as LISTENLIVE; each player service overwrites it whenever it reports a state change.
     */
    private PlayerType currentPlayer = PlayerType.LISTENLIVE;
    /**
     * Stream flag only; PodcastService writes podcastPlaying instead.
     */
    private boolean playing;
    private boolean podcastPlaying;
    private String selectedPodcastURL;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static BrandedApplication getContext() {
        return instance;
    }

    public MediaSessionCompat getmSession() {
        return mSession;
    }

    public void setmSession(MediaSessionCompat mSession) {
        this.mSession = mSession;
    }

    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isPodcastPlaying() {
        return podcastPlaying;
    }

    public void setPodcastPlaying(boolean podcastPlaying) {
        this.podcastPlaying = podcastPlaying;
    }

    public void setSelectedPodcastURL(String selectedPodcastURL) {
        this.selectedPodcastURL = selectedPodcastURL;
    }

    public Podcast getSelectedPodcast() {
        Realm realm = Realm.getDefaultInstance();
        // Queried on each call by exact URL, giving the first match, or null when no stored
        // podcast has the selected URL.
        Podcast podcast = realm.where(Podcast.class).equalTo("podcastURL", selectedPodcastURL).findFirst();
        realm.close();
        return podcast;
    }
}
