/*
 * Lets the user add, update or delete a report about one phone number and optionally block that
 * number. start packs the number, a block-visibility flag and a starting star count into an
 * intent. onCreate reads them, fills the form from the cached caller info and snapshots every
 * field into the initial* fields; an existing summary switches the form into update/delete mode.
 * confirmExit compares the live form against that snapshot to decide whether leaving needs
 * confirmation. submitReport turns the form into a JSON body, posts it through the app's API
 * client with the E.164 number in the path, and applies the block checkbox to the blocked-number
 * list.
 */
package com.galsatro.callerid.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.analytics.Analytics;
import app.data.blocked.BlockedNumberManager;
import app.callerid.lookup.CallerInfo;
import app.ui.feedback.FeedbackResultHandler;
import app.ui.feedback.RemoveCommentListener;
import app.ui.feedback.ThemedActivity;
import app.util.PhoneNumbers;

import com.galsatro.callerid.App;
import com.galsatro.callerid.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import org.json.JSONException;
import org.json.JSONObject;

public class NumberFeedbackActivity extends ThemedActivity {
    public TextInputEditText nameInput;
    public TextInputEditText commentInput;
    public AutoCompleteTextView categoryInput;
    public MaterialRatingBar ratingBar;
    public Button deleteButton;
    public Button addButton;
    public Button updateButton;
    public CheckBox blockCheckBox;
    public View rollerView;
    /**
     * Copied from the intent in onCreate. It controls whether blockCheckBox is shown, and through
     * that visibility, whether submitReport touches the blocked list at all.
     */
    public boolean showBlock = false;
    /**
     * Filled from the caller-info cache in onCreate. submitReport reads its phone number both for
     * the request path and for blocking.
     */
    public CallerInfo numberInfo = null;

    /**
     * Star count handed in through the score1to5 extra, defaulting to 0. It is used as the rating
     * only when the number has no existing summary.
     */
    public int initialScore;

    public boolean firstResume = true;

    public TextInputLayout nameLayout;

    /**
     * Form values captured at the end of onCreate, after prefilling, so prefilled data never
     * counts as an unsaved edit in confirmExit.
     */
    public String initialName;
    public String initialComment;
    public String initialCategory;
    public float initialRating;
    public boolean initialBlock;

    /**
     * The extra keys written here are the ones onCreate reads back. A context that is not an
     * Activity has no task to join, so the activity must be launched into a new task.
     */
    public static void start(Context context, CallerInfo info, boolean showBlock, int initialScore) {
        Intent intent = new Intent(context, NumberFeedbackActivity.class);
        intent.putExtra("normalizedNumber", info.phoneNumber);
        intent.putExtra("showBlock", showBlock);
        intent.putExtra("score1to5", initialScore);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        Analytics.logCode(9, null, null);
    }

    /**
     * Leaves at once when every field still equals its snapshot. Any difference, for example a
     * rating moved from 3 to 4, brings up a yes/cancel dialog, and only yes finishes. Null texts
     * read as empty strings, the same way the snapshot was taken, so the comparisons line up.
     */
    public final void confirmExit() {
        Editable editable;

        String newName = (editable = nameInput.getText()) == null ? "" : editable.toString();
        String newComment = (editable = commentInput.getText()) == null ? "" : editable.toString();
        String newCategory = (editable = categoryInput.getText()) != null ? editable.toString() : "";
        float newRating = ratingBar.getRating();
        boolean newBlock = blockCheckBox.isChecked();

        if (newName.equals(initialName) &&
                newComment.equals(initialComment) &&
                newCategory.equals(initialCategory) &&
                newRating == initialRating &&
                newBlock == initialBlock) {
            finish();
            return;
        }

        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage(R.string.confirm_cancel_report)
                .setNegativeButton(R.string.btn_cancel, null)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Back goes through the same unsaved-changes check as the close icon and the cancel button.
     */
    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_feedback);

        final AppBarLayout appBar = findViewById(R.id.app_bar);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExit();
            }
        });

        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExit();
            }
        });

        nameInput = findViewById(R.id.name);
        nameLayout = findViewById(R.id.name_layout);
        commentInput = findViewById(R.id.comment);

        String[] categoryNames = getResources()
                .getStringArray(R.array.array_caller_category_names);

        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(this,
                R.layout.view_category_dropdown_item, categoryNames);


        // This local shadows the field, which stays null until it is assigned below. The first
        // entry is preselected so that a category is always shown.
        AutoCompleteTextView categoryInput = findViewById(R.id.category);
        categoryInput.setAdapter(categoryAdapter);
        categoryInput.setText(categoryNames[0], false);

        // The label cutout padding is moved onto the layout's left and right sides, while the
        // dropdown's own horizontal padding is set to zero.
        @DimenRes int cutoutPaddingDimen = R.dimen.mtrl_textinput_box_label_cutout_padding;
        int cutoutPadding = getResources().getDimensionPixelOffset(cutoutPaddingDimen);

        TextInputLayout categoryLayout = findViewById(R.id.category_layout);
        categoryLayout.setPadding(cutoutPadding,
                categoryLayout.getPaddingTop(),
                cutoutPadding,
                categoryLayout.getPaddingBottom());

        categoryInput.setPadding(0,
                categoryInput.getPaddingTop(),
                0,
                categoryInput.getPaddingBottom());

        this.categoryInput = categoryInput;

        ratingBar = findViewById(R.id.rating);
        ratingBar.setOnRatingChangeListener(new MaterialRatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChanged(MaterialRatingBar ratingBar, float rating) {
                // Rounds half up to a whole star count, so 2.5 becomes 3, then picks the matching
                // app-bar background.
                final int ratingInt = (int) (rating + 0.5f);
                final int sbTintRes = getRatingBackground(ratingInt);
                final Drawable sbTint = ContextCompat.getDrawable(NumberFeedbackActivity.this, sbTintRes);
                appBar.setBackground(sbTint);
            }
        });

        deleteButton = findViewById(R.id.delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion is confirmed first; the yes button hands the work to
                // RemoveCommentListener with this activity.
                new AlertDialog.Builder(NumberFeedbackActivity.this)
                        .setMessage(R.string.confirm_remove_report)
                        .setPositiveButton(R.string.btn_yes, new RemoveCommentListener(NumberFeedbackActivity.this, NumberFeedbackActivity.this))
                        .setNegativeButton(R.string.btn_cancel, null)
                        .show();
            }
        });

        updateButton = findViewById(R.id.update);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Update and add both go through submitReport; only the logged code differs.
                Analytics.logCode(12, null, null);
                submitReport(NumberFeedbackActivity.this);
            }
        });

        addButton = findViewById(R.id.add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logCode(10, null, null);
                submitReport(NumberFeedbackActivity.this);
            }
        });

        blockCheckBox = findViewById(R.id.block);
        rollerView = findViewById(R.id.roller_view);

        // Without a number there is nothing to report on, so the activity closes before any state
        // or snapshot is set.
        final String phoneNumber = getIntent().getStringExtra("normalizedNumber");
        if (TextUtils.isEmpty(phoneNumber)) {
            finish();
            return;
        }
        // A missing extra shows the block checkbox and starts from zero stars.
        showBlock = getIntent().getBooleanExtra("showBlock", true);
        initialScore = getIntent().getIntExtra("score1to5", 0);

        BlockedNumberManager blockedNumberManager = App.getBlockedNumberManager(this);

        // The checkbox starts from the current blocked state, so saving without touching it keeps
        // that state.
        blockCheckBox.setChecked(blockedNumberManager.isBlocked(phoneNumber));

        numberInfo = App.getCallerInfoCache(this).getCallerInfo(phoneNumber, false);

        toolbar.setTitle(getString(R.string.title_dialog_feedback, numberInfo.formattedNumber));
        final CallerInfo.CallerSummary summary = numberInfo.summary;
        // A contact name prefills the name field; a summary's caller name below can still replace
        // it.
        if (numberInfo.hasContactName()) {
            nameInput.setText(numberInfo.profile.displayName);
            if (TextUtils.isEmpty(numberInfo.profile.lookupKey)) {
                //Keep the name shown as hint when the profile has no comments
                nameLayout.setExpandedHintEnabled(false);
                nameInput.setHint(numberInfo.profile.displayName);
            }
        }
        if (summary != null) {
            //This is an existing report
            deleteButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.GONE);
            updateButton.setVisibility(View.VISIBLE);

            //Show existing comment
            commentInput.setText(summary.text);
            //Show proposed name
            if (!TextUtils.isEmpty(summary.callerName))
                nameInput.setText(summary.callerName);

            // The value and name arrays are parallel by index. If the stored type has no match,
            // the first category set earlier stays selected.
            int[] typeIDMap = getResources()
                    .getIntArray(R.array.array_caller_category_values);
            for (int index = 0; index < typeIDMap.length; index++)
                if (typeIDMap[index] == summary.callerType) {
                    categoryInput.setText(categoryNames[index], false);
                    break;
                }

            //Show existing score of an existing report, if given
            final int score = summary.userScore;
            // A stored score of 0 means no score, so the bar is cleared; otherwise the score is
            // converted back to stars.
            if (score != 0)
                ratingBar.setProgress(CallerInfo.scoreToStars(score));
            else
                ratingBar.setProgress(0);
        } else {
            //This is a new report
            deleteButton.setVisibility(View.INVISIBLE);
            addButton.setVisibility(View.VISIBLE);
            updateButton.setVisibility(View.GONE);

            //Show the score passed with the intent
            ratingBar.setProgress(initialScore);
        }

        blockCheckBox.setVisibility(showBlock ? View.VISIBLE : View.GONE);

        Editable editable;
        initialName = (editable = nameInput.getText()) == null ? "" : editable.toString();
        initialComment = (editable = commentInput.getText()) == null ? "" : editable.toString();
        initialCategory = (editable = categoryInput.getText()) != null ? editable.toString() : "";
        initialRating = ratingBar.getRating();
        initialBlock = blockCheckBox.isChecked();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (firstResume) {
            firstResume = false;
        }
    }

    /**
     * Maps a whole star count to an app-bar background drawable. The default shares case 0, so any
     * value outside 1 to 5, negatives included, gets the unknown background.
     */
    public static int getRatingBackground(int rating) {
        @DrawableRes final int sbTintRes;
        switch (rating) {
            default:
            case 0:
                sbTintRes = R.drawable.bg_tb_info_unknown;
                break;
            case 1:
                sbTintRes = R.drawable.bg_tb_info_1;
                break;
            case 2:
                sbTintRes = R.drawable.bg_tb_info_2;
                break;
            case 3:
                sbTintRes = R.drawable.bg_tb_info_3;
                break;
            case 4:
                sbTintRes = R.drawable.bg_tb_info_4;
                break;
            case 5:
                sbTintRes = R.drawable.bg_tb_info_5;
                break;
        }
        return sbTintRes;
    }

    /**
     * Static and given the activity explicitly. It reads every bound form field, so it can only
     * run after onCreate has found them.
     */
    public static void submitReport(final NumberFeedbackActivity activity) {
        final String userName = activity.nameInput.getText().toString();
        final String userComment = activity.commentInput.getText().toString();
        final int[] typeIDMap = activity.getResources()
                .getIntArray(R.array.array_caller_category_values);
        final String[] categoryNames =  activity.getResources()
                .getStringArray(R.array.array_caller_category_names);
        final String category = activity.categoryInput.getText().toString();
        // Reverse lookup from the shown category name to its type ID; a typed or unmatched name
        // falls back to the first ID.
        int position = -1;
        for (int index = 0; index < categoryNames.length; index++) {
            if (categoryNames[index].equals(category)) {
                position = index;
                break;
            }
        }
        final int callerType = position >= 0
                ? typeIDMap[position]
                : typeIDMap[0];

        // Progress is read as whole stars. The formula below turns 1, 2, 3, 4 and 5 stars into 9,
        // 7, 5, 3 and 1. For 3 stars: (1 - 2/4) * 8 + 0.5 = 4.5, cast to 4, plus 1 gives 5. Zero
        // stars gives a score of 0, which is then left out of the body.
        final int starsCount = activity.ratingBar.getProgress();
        final int score;
        //Map 1-5 stars onto a 9-1 score: more stars give a lower score
        if (starsCount != 0)
            score = ((int) ((1 - ((float) (starsCount - 1)) / 4) * 8 + 0.5f) + 1);
        else
            score = 0;

        // The progress view is shown as soon as a submission begins.
        activity.rollerView.setVisibility(View.VISIBLE);

        final CallerInfo callerInfo = activity.numberInfo;

        // Used both as the error sink for an empty body and inside the response handler.
        FeedbackResultHandler errorHandler = new FeedbackResultHandler(activity, activity);

        try {
            // Only non-empty text, a type ID other than 1 and a non-zero score are added, so the
            // body stays empty when the user filled in nothing new.
            JSONObject body = new JSONObject();
            if (!TextUtils.isEmpty(userName))
                body.put("callerName", userName);
            if (!TextUtils.isEmpty(userComment))
                body.put("text", userComment);
            if (callerType != 1)
                body.put("callerTypeID", callerType);
            if (score != 0)
                body.put("userScore", score);

            // An empty body is reported through the handler, and no request is sent.
            if (body.length() == 0) {
                errorHandler.showError(activity.getString(R.string.error_empty_report));
            } else {
                // The post happens only when the number converts to a non-empty E.164 string,
                // which forms the last path segment. The response goes to
                // CallerInfo.ResponseHandler with the same caller info and error handler.
                final String e164Number = PhoneNumbers.toE164(activity, callerInfo.phoneNumber);
                if (!TextUtils.isEmpty(e164Number)) {
                    App.getApiClient(activity).post(
                            "https://service.example/api/v1/addComment/" + e164Number, body,
                            new CallerInfo.ResponseHandler(activity, callerInfo, errorHandler));
                }
            }
        } catch (JSONException ignored) {
        }

        // Blocking runs whatever the request outcome, and only when the checkbox is visible, that
        // is when showBlock was set. Checked adds the number to the blocked list; unchecked
        // removes it.
        if (activity.blockCheckBox.getVisibility() == View.VISIBLE) {
            BlockedNumberManager blockedNumberManager = App.getBlockedNumberManager(activity);
            if (activity.blockCheckBox.isChecked())
                blockedNumberManager.addBlockedNumber(activity.numberInfo.phoneNumber);
            else
                blockedNumberManager.removeBlockedNumber(activity.numberInfo.phoneNumber);
        }
    }
}
