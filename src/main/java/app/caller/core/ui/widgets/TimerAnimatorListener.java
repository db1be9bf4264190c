package app.caller.core.ui.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.galsatro.callerid.ui.components.TimedButton;

/**
 * Forgets the button's countdown once it ends or is cancelled, then runs onEnd if there is one.
 */
public class TimerAnimatorListener extends AnimatorListenerAdapter {
    public final TimedButton button;
    public final Runnable onEnd;

    public TimerAnimatorListener(TimedButton button, Runnable onEnd) {
        this.button = button;
        this.onEnd = onEnd;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // A cancel also ends here.
        button.timerAnimator = null;
        if (onEnd != null)
            onEnd.run();
    }
}
