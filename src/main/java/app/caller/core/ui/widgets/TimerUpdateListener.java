package app.caller.core.ui.widgets;

import android.animation.ValueAnimator;

import com.galsatro.callerid.ui.components.TimedButton;

/**
 * Moves the close button's ring with the countdown: the animated value (0..360) is the sweep.
 */
public class TimerUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final TimedButton button;

    public TimerUpdateListener(TimedButton button) {
        this.button = button;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        button.ringDrawable.sweepAngle = (Integer) animation.getAnimatedValue();
        // The ring drawable does not invalidate itself.
        button.invalidate();
    }
}
