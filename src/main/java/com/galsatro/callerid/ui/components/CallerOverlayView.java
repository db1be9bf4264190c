/*
 * Builds and fills a card-shaped overlay that shows what is known about one caller. create
 * inflates the layout, looks each child view up once into the public fields, and attaches the
 * comment-pager and star-rating listeners. bind then pushes a CallerInfo into those fields,
 * choosing which blocks to show and which background to use from the profile's score, caller type
 * and source type. setOnClose wires the close button to a Runnable supplied by the caller. create
 * must run before bind, setOnClose or setMainBackground, because they all dereference the fields
 * it fills.
 */
package com.galsatro.callerid.ui.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import app.callerid.lookup.CallerInfo;
import app.comments.AutoAdvanceTask;
import app.comments.CommentPageListener;
import app.comments.CommentsAdapter;
import app.comments.CommentsTouchListener;
import app.comments.NextClickListener;
import app.comments.OverlayHost;
import app.comments.PrevClickListener;
import app.comments.RatingChangeListener;

import com.galsatro.callerid.R;
import com.galsatro.callerid.ui.activities.NumberFeedbackActivity;

import java.util.ArrayList;
import java.util.Locale;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

/**
 * Overlay card for one CallerInfo. The child view fields are filled by create, not by the
 * constructor, so they stay null for a card made any other way.
 */
public class CallerOverlayView extends CardView {

    /**
     * The no-argument Handler constructor binds to the Looper of the constructing thread and fails
     * without one, so the card has to be created on a looper thread such as the main thread.
     */
    public final Handler handler = new Handler();

    public View contentRoot;
    public View mainView;
    public TimedButton closeButton;

    public ProgressBar progressBar;

    public View infoView;
    public View googleAttribution;
    public AvatarView avatarView;
    public TextView displayNameText;

    public CallerOverlayCommentsView comments;
    public CallerOverlayRateView rateView;
    public CallerOverlayReportView reportView;

    public TextView ratingText;
    public TextView categoryText;
    public View ratingBlock;
    public TextView detailsText;
    public CallerInfo callerInfo;

    public CallerOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static CallerOverlayView create(Context context) {
        // The layout is inflated with a null parent, so the root's XML layout params are not
        // applied and the caller must add the card to a window or parent itself. The cast holds
        // only if the layout's root element is this class.
        CallerOverlayView view = (CallerOverlayView)LayoutInflater.from(context).inflate(R.layout.overlay_callerinfo, null);
        view.mainView = view.findViewById(R.id.main);
        // contentRoot and closeButton are searched under mainView rather than the whole card, so
        // they must be descendants of R.id.main.
        view.contentRoot = view.mainView.findViewById(R.id.content_root);
        view.closeButton = view.mainView.findViewById(R.id.close);

        view.progressBar = view.findViewById(R.id.roller);
        view.infoView = view.findViewById(R.id.info);

        view.avatarView = view.findViewById(R.id.contact_badge);
        view.displayNameText = view.findViewById(R.id.contact_name);

        // The comments container's children are wired here rather than in its own constructor, and
        // each listener gets the container, which owns the pager, the buttons and commentCount.
        CallerOverlayCommentsView comments = view.findViewById(R.id.comments_container);
        view.comments = comments;
        comments.pager = comments.findViewById(R.id.comments);
        comments.buttonsBlock = comments.findViewById(R.id.comments_buttons_block);
        // The prev and next buttons are looked up inside buttonsBlock, so bind can hide both at
        // once by hiding the block.
        comments.prevButton = comments.buttonsBlock.findViewById(R.id.comment_prev);
        comments.prevButton.setOnClickListener(new PrevClickListener(comments));
        comments.nextButton = comments.buttonsBlock.findViewById(R.id.comment_next);
        comments.nextButton.setOnClickListener(new NextClickListener(comments));
        comments.pager.setOnTouchListener(new CommentsTouchListener(comments));
        comments.pager.addOnPageChangeListener(new CommentPageListener(comments));

        // Before Lollipop, CardView pads its content to keep it clear of the rounded corners;
        // switching that off is paired with setMainBackground rounding the background itself on
        // those versions.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
            view.setPreventCornerOverlap(false);
        // This needs mainView, so it must follow the lookups above; the card starts with the
        // unknown-caller background before any bind.
        view.setMainBackground(R.drawable.bg_tb_info_unknown);

        CallerOverlayRateView rateView = view.findViewById(R.id.rate);
        view.rateView = rateView;
        // A single OverlayHost around the card is handed to the stars' listener together with
        // rateView and the rating bar itself.
        OverlayHost host = new OverlayHost(view);
        MaterialRatingBar stars = rateView.findViewById(R.id.stars);
        stars.setOnRatingChangeListener(new RatingChangeListener(rateView, stars, host));

        view.reportView = view.findViewById(R.id.report);

        view.ratingBlock = view.findViewById(R.id.rating_category_block);
        view.ratingText = view.ratingBlock.findViewById(R.id.rating);
        view.categoryText = view.ratingBlock.findViewById(R.id.category);
        view.detailsText = view.findViewById(R.id.details);

        view.googleAttribution = view.findViewById(R.id.google_attribution);

        return view;
    }

    /**
     * The drawable is loaded on every call and set on mainView, not on the card. On pre-Lollipop
     * devices its shape corners are rounded to overlay_corner_radius here, because corner-overlap
     * prevention was switched off in create.
     */
    private void setMainBackground(@DrawableRes int resId){
        Drawable drawable = ContextCompat.getDrawable(getContext(), resId);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            applyCornerRadius(drawable, getResources().getDimension(R.dimen.overlay_corner_radius));
        mainView.setBackground(drawable);
    }

    /**
     * Recurses into nested LayerDrawables and sets the radius on every GradientDrawable it
     * reaches; other drawable types and null are left alone. Example: a LayerDrawable holding a
     * GradientDrawable and a BitmapDrawable gets only its first layer rounded.
     */
    public final void applyCornerRadius(Drawable drawable, float cornerRadius) {
        if (drawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            for (int i = 0; i < layerDrawable.getNumberOfLayers(); i++) {
                applyCornerRadius(layerDrawable.getDrawable(i), cornerRadius);
            }
        }

        if (drawable instanceof GradientDrawable) {
            ((GradientDrawable)drawable).setCornerRadius(cornerRadius);
        }
    }

    /**
     * Requires create to have run, and callerInfo.comments must be non-null. Every part is reset
     * on each call, so a reused card shows nothing from the previous caller.
     */
    public void bind(CallerInfo callerInfo){
        this.callerInfo = callerInfo;

        avatarView.bind(callerInfo);
        displayNameText.setText(callerInfo.displayName);

        CallerOverlayCommentsView comments = this.comments;
        String[] texts;
        // The summary text goes first, then each comment, but the summary is only considered when
        // there is at least one comment. Entries whose formatted text is empty are dropped, so
        // texts can end up empty even when comments exist.
        if(callerInfo.comments.length > 0) {
            ArrayList<String> list = new ArrayList<>();
            CallerInfo.CallerSummary summary = callerInfo.summary;
            if(summary != null && !TextUtils.isEmpty(summary.text)) {
                String text = CallerCell.formatComment(callerInfo.summary.text, false, false);
                if(!TextUtils.isEmpty(text))
                    list.add(text);
            }
            for(CallerInfo.CommentInfo comment : callerInfo.comments) {
                String text = CallerCell.formatComment(comment.text, false, false);
                if(!TextUtils.isEmpty(text))
                    list.add(text);
            }
            texts = list.toArray(new String[0]);
        }
        else{
            // With no comments a single placeholder page is shown, so commentCount is 1 and the
            // prev/next buttons stay hidden.
            texts = new String[] { comments.getContext().getString(R.string.text_contactDetails_noinfo) };
        }

        // Example: a summary plus two comments give three pages, so the button block shows and
        // auto-advance is scheduled. One page hides the block. Zero pages, when every text formats
        // to empty, hide the whole comments view and leave the pager's earlier adapter in place.
        comments.commentCount = texts.length;
        comments.buttonsBlock.setVisibility(comments.commentCount > 1 ? View.VISIBLE : View.GONE);
        if(comments.commentCount > 0) {
            comments.setVisibility(View.VISIBLE);
            comments.pager.setAdapter(new CommentsAdapter(comments, texts));
            if(comments.commentCount > 1) {
                comments.selectComment(CallerOverlayCommentsView.INITIAL_PAGE);
                // The first automatic page change is posted 4000 ms later on the comments view's
                // own handler, not on this card's handler.
                comments.handler.postDelayed(new AutoAdvanceTask(comments), 4000L);
            }
        }
        else{
            comments.setVisibility(View.GONE);
        }

        // The rate and report panels are hidden on every bind, so a new caller starts on the info
        // view.
        rateView.setVisibility(View.GONE);
        reportView.setVisibility(View.GONE);

        boolean showRating = false;
        @DrawableRes int backgroundRes = R.drawable.bg_tb_info_unknown;

        // A score of 0 counts as no score: the star number is hidden and the unknown-caller
        // background is kept. Otherwise the stars from scoreToStars are shown and also choose the
        // background, so the card's color follows the rating.
        if(callerInfo.profile != null && callerInfo.profile.score != 0) {
            showRating = true;
            int stars = CallerInfo.scoreToStars(callerInfo.profile.score);
            ratingText.setText(String.format(Locale.getDefault(),  "%d", stars));
            ratingText.setVisibility(View.VISIBLE);

            backgroundRes = NumberFeedbackActivity.getRatingBackground(stars);
        }
        else{
            ratingText.setVisibility(View.GONE);
        }

        // Applied after the score check so the chosen resource takes effect, and on every bind so
        // a previous caller's color is replaced.
        setMainBackground(backgroundRes);

        // category 1 is not shown
        if(callerInfo.profile != null && callerInfo.profile.callerType != 1){
            showRating = true;
            categoryText.setVisibility(View.VISIBLE);
            categoryText.setText(CallerInfo.getCategoryName(getContext(), callerInfo.profile.callerType));
        }
        else{
            categoryText.setVisibility(View.GONE);
        }

        // The block shows when either the star number or the category is visible, and is hidden
        // only when both are hidden.
        ratingBlock.setVisibility(showRating ? View.VISIBLE : View.GONE);

        // The formatted number is shown only alongside a contact name; without one, details stays
        // null and the line is hidden.
        String details = null;
        if(callerInfo.hasContactName())
            details = callerInfo.formattedNumber;

        if(TextUtils.isEmpty(details))
            detailsText.setVisibility(View.GONE);
        else {
            detailsText.setVisibility(View.VISIBLE);
            detailsText.setText(details);
        }

        // source type 4 requires the Google attribution
        if(callerInfo.profile != null && callerInfo.profile.sourceType == 4)
            googleAttribution.setVisibility(View.VISIBLE);
        else
            googleAttribution.setVisibility(View.GONE);

        // The loading spinner is swapped for the info view last; INVISIBLE keeps the spinner's
        // space in the layout.
        progressBar.setVisibility(View.INVISIBLE);
        infoView.setVisibility(View.VISIBLE);
    }

    /**
     * This replaces any earlier click listener on the close button. listener must be non-null,
     * because it is run without a check on each click.
     */
    public void setOnClose(final Runnable listener){
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.run();
            }
        });
    }
}
