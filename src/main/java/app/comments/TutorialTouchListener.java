package app.comments;

import android.view.MotionEvent;
import android.view.View;

import com.galsatro.callerid.ui.components.TutorialButton;

/**
 * Shows the tutorial button plain while pressed and shimmering again on release. The event is not
 * consumed, so the click still fires.
 */
public class TutorialTouchListener implements View.OnTouchListener {
    public final TutorialButton button;

    public TutorialTouchListener(TutorialButton button) {
        this.button = button;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                TutorialButton.updatePressedState(button, true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                TutorialButton.updatePressedState(button, false);
                break;
        }
        return false;
    }
}
