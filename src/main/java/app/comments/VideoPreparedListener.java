package app.comments;

import android.media.MediaPlayer;

import com.galsatro.callerid.ui.components.WrapContentVideoView;

/**
 * Shows the video view once its video is prepared, then hands on to the listener its owner set.
 */
public class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    public final WrapContentVideoView view;

    public VideoPreparedListener(WrapContentVideoView view) {
        this.view = view;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        view.setAlpha(1f);
        if (view.preparedListener != null)
            view.preparedListener.onPrepared(mp);
    }
}
