/*
 * A list row that shows one caller summary or comment: its star rating, caller category, text and
 * helpful-vote count. bind fills it from a CallerSummary and makes the helpful button inert, while
 * the public setters let an adapter fill it from other record types and turn the button on.
 * Whoever inflates the cell must assign the TextView fields before any setter runs.
 */
package com.galsatro.callerid.ui.components;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.callerid.lookup.CallerInfo;

import com.galsatro.callerid.R;

import java.util.Locale;

public class CommentCell extends ConstraintLayout {
    public static final int DEFAULT_STATE = 0;

    public TextView ratingText;
    public TextView categoryText;
    public TextView commentText;
    public TextView helpfulButton;

    public Runnable clickListener = null;

    public CommentCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(CallerInfo.CallerSummary comment){
        // clickListener is cleared first, so a recycled cell that held a comment's vote action has
        // none when it shows a summary.
        clickListener = null;
        setRating(comment.userScore);
        setCommentText(comment.text);
        setHelpful(false, comment.helpfulCount);
        setCategory(comment.callerType);

        helpfulButton.setClickable(false);
        helpfulButton.setFocusable(false);
    }

    public final void setCategory(int category){
        // Category 1 hides the label, as in the overlay; the text is still set for every category.
        categoryText.setVisibility(category == 1 ? GONE : VISIBLE);
        categoryText.setText(CallerInfo.getCategoryName(getContext(), category));
    }

    /**
     * A null helpfulCount leaves the previous number in place. The thumb icon switches between the
     * filled and outline versions with isHelpful.
     */
    public final void setHelpful(boolean isHelpful, Integer helpfulCount){
        if(helpfulCount != null)
            helpfulButton.setText(String.format(Locale.getDefault(),  "%d", helpfulCount));
        if(isHelpful){
            helpfulButton.setSelected(true);
            helpfulButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.ic_thumb_up_white_24dp), null, null);
        }
        else{
            helpfulButton.setSelected(false);
            helpfulButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.ic_thumb_up_white_outline_24dp), null, null);
        }
    }

    public final void setRating(int score){
        int stars = CallerInfo.scoreToStars(score);
        // Zero stars hides the number but still sets its text.
        ratingText.setVisibility(stars == 0 ? GONE : VISIBLE);
        ratingText.setText(String.format(Locale.getDefault(),  "%d", stars));
    }

    public final void setCommentText(String text){
        commentText.setText(text);
        commentText.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }
}
