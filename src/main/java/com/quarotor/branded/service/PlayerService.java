/*
 * Base of both player services: each start command brings the service into the foreground, then
 * hands the intent's action to the subclass's onAction, which drives play, resume and stop. Every
 * state change goes through setPlaying, which records it on the application via the subclass's
 * setPlayingState, passes it to AndroidAutoService.toggleMediaPlaybackState and, when stopping,
 * leaves the foreground.
 */
package com.quarotor.branded.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.quarotor.branded.BrandedApplication;

import java.io.IOException;

/** The players' shared MediaPlayer, foreground and playing state. */
public abstract class PlayerService extends Service {

    /**
     * The tests and PodcastService's own action literals share this
     * "com.example.station.ACTION_PLAYER_" prefix.
     */
    static final String ACTION_PLAYER_PLAY = "com.example.station.ACTION_PLAYER_PLAY";
    static final String ACTION_PLAYER_STOP = "com.example.station.ACTION_PLAYER_STOP";

    protected MediaPlayer player;

    protected abstract void onAction(String action);

    protected abstract void setPlayingState(BrandedApplication application, boolean playing);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started by startForegroundService, so into the foreground at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("player", "Player", NotificationManager.IMPORTANCE_LOW));
        }
        // The channel id must match the one created above; the content title is the subclass's
        // simple name, such as PodcastService.
        startForeground(1, new NotificationCompat.Builder(this, "player")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getClass().getSimpleName())
                .build());
        onAction(intent.getAction());
        return START_NOT_STICKY;
    }

    protected void play(String url) {
        // Releases this service's previous player before replacing it; the new one starts in
        // resume only after asynchronous preparation ends.
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> resume());
        player.setOnCompletionListener(mp -> stop());
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (IOException e) {
            stop();
        }
    }

    protected void resume() {
        player.start();
        setPlaying(true);
    }

    protected void stop() {
        // Pauses rather than releases, keeping the position: a podcast stopped at 30000 ms resumes
        // there on PLAY.
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        setPlaying(false);
    }

    private void setPlaying(boolean playing) {
        setPlayingState(BrandedApplication.getContext(), playing);
        AndroidAutoService.toggleMediaPlaybackState(playing);
        if (!playing) {
            stopForeground(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
