/*
 * Handles the confirming click on a remove-comment dialog. It logs analytics code 11, shows the
 * progress view, and posts an empty JSON body to the removal endpoint with the activity's number,
 * after that number is converted by PhoneNumbers.toE164, appended to the path. If the response
 * handler calls the callback's onError, with any message, the progress view is hidden and the
 * activity finishes.
 */
package app.ui.feedback;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import app.analytics.Analytics;
import app.callerid.lookup.CallerInfo;
import app.util.PhoneNumbers;

import com.galsatro.callerid.App;
import com.galsatro.callerid.ui.activities.NumberFeedbackActivity;

import org.json.JSONObject;

public class RemoveCommentListener implements DialogInterface.OnClickListener {

    public final NumberFeedbackActivity activity;
    public final Context context;

    public RemoveCommentListener(final NumberFeedbackActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Analytics.logCode(11, null, null);

        activity.rollerView.setVisibility(View.VISIBLE);
        final CallerInfo info = activity.numberInfo;
        final CallerInfo.ErrorCallback callback = new CallerInfo.ErrorCallback() {
            @Override
            public void onError(String error) {
                activity.rollerView.setVisibility(View.GONE);
                activity.finish();
            }
        };
        // TextUtils.isEmpty treats a null result and an empty one alike, and in either case no
        // request is posted.
        final String phoneNumber = PhoneNumbers.toE164(context, info.phoneNumber);
        if (!TextUtils.isEmpty(phoneNumber))
            App.getApiClient(context).post("https://service.example/api/v1/removeComment/" + phoneNumber, new JSONObject(), new CallerInfo.ResponseHandler(context, info, callback));
    }
}
