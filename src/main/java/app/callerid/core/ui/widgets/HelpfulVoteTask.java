package app.callerid.core.ui.widgets;

import android.content.Context;
import android.text.TextUtils;

import app.callerid.lookup.CallerInfo;
import app.util.PhoneNumbers;

import com.galsatro.callerid.App;
import com.galsatro.callerid.ui.components.CommentCell;

import org.json.JSONObject;

import java.util.Collections;

/**
 * Marks one comment of a caller as helpful on the server. On success the row shows the thumb as
 * selected with the count raised by one, and the caller's info is refreshed from the reply.
 */
public class HelpfulVoteTask implements Runnable {
    public final CommentCell cell;
    public final CallerInfo.CommentInfo comment;
    public final CallerInfo info;

    public HelpfulVoteTask(CommentCell cell, CallerInfo.CommentInfo comment, CallerInfo info) {
        this.cell = cell;
        this.comment = comment;
        this.info = info;
    }

    @Override
    public void run() {
        // A comment already marked by this user keeps its count.
        if (comment.markedHelpful == 1)
            return;
        final Context context = cell.getContext();
        final String phoneNumber = PhoneNumbers.toE164(context, info.phoneNumber);
        // No request is sent when the number has no E.164 form.
        if (TextUtils.isEmpty(phoneNumber))
            return;
        JSONObject body = new JSONObject(Collections.singletonMap("commentId", comment.id));
        App.getApiClient(context).post("https://service.example/api/v1/markHelpful/" + phoneNumber, body,
                new CallerInfo.ResponseHandler(context, info, new CallerInfo.ErrorCallback() {
                    // A null message means the vote was taken.
                    @Override
                    public void onError(String error) {
                        if (error == null)
                            cell.setHelpful(true, comment.helpfulCount + 1);
                    }
                }));
    }
}
