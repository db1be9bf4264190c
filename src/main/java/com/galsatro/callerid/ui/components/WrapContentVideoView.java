/*
 * A VideoView that sizes itself to keep the video's aspect ratio. setVideoURI reads the video's
 * width and height from its metadata before handing the URI to VideoView, and onMeasure uses them
 * to derive whichever side the parent left unspecified. The view starts fully transparent and
 * routes the player's prepared callback through a VideoPreparedListener, keeping any listener a
 * caller sets in preparedListener.
 */
package com.galsatro.callerid.ui.components;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

import app.comments.VideoPreparedListener;

import java.io.IOException;

public class WrapContentVideoView extends VideoView {

    public MediaPlayer.OnPreparedListener preparedListener;

    public int videoWidth, videoHeight;

    public boolean focusEnabled = false;

    public WrapContentVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The flag is set after super returns, so focus calls made during VideoView's own
        // construction are ignored while the field is still false.
        focusEnabled = true;
        setAlpha(0f);
        // The super method is called directly because the override below only stores the listener.
        super.setOnPreparedListener(new VideoPreparedListener(this));
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int modeW = MeasureSpec.getMode(widthMeasureSpec);
        int modeH = MeasureSpec.getMode(heightMeasureSpec);
        int sizeW = MeasureSpec.getSize(widthMeasureSpec);
        int sizeH = MeasureSpec.getSize(heightMeasureSpec);
        int width = sizeW;
        int height = sizeH;
        // Example: a width spec of 1080 with an unspecified height and a 1920x1080 video gives a
        // height of 1080*1080/1920 = 607 after integer division. Until the metadata has been read
        // both sizes are 0, and the specs are used as given.
        if (modeH == MeasureSpec.UNSPECIFIED && videoWidth != 0) {
            height = videoHeight * sizeW / videoWidth;
        } else if (modeW == MeasureSpec.UNSPECIFIED && videoHeight != 0) {
            width = videoWidth * sizeH / videoHeight;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void setFocusable(boolean focusable) {
        if(focusEnabled)
            super.setFocusable(focusable);
    }

    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        if(focusEnabled)
            super.setFocusableInTouchMode(focusableInTouchMode);
    }


    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    @Override
    public void setVideoURI(final Uri uri) {
        final MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            metaRetriever.setDataSource(getContext(), uri);

            // extractMetadata returns null for a missing key, so parseInt throws; the finally
            // still releases the retriever, but super.setVideoURI is then never reached.
            videoWidth = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } finally {
            // On newer API levels release is declared to throw IOException, hence the catch.
            try { metaRetriever.release(); } catch (IOException ignored) {}
        }

        super.setVideoURI(uri);
    }
}
