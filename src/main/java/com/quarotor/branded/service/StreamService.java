/*
 * Live-stream player: PLAY prepares the string resource's stream URL afresh each time, any other
 * action stops it, and its state goes to the application's stream flag with LISTENLIVE current.
 */
package com.quarotor.branded.service;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;

public class StreamService extends PlayerService {

    @Override
    protected void onAction(String action) {
        if (ACTION_PLAYER_PLAY.equals(action)) {
            play(getString(R.string.stream_url));
        } else {
            stop();
        }
    }

    @Override
    protected void setPlayingState(BrandedApplication application, boolean playing) {
        application.setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        application.setPlaying(playing);
    }
}
