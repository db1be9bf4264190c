/*
 * A vertical panel for a caller's reports, holding a RecyclerView adapter whose rows are described
 * by a flat list of (viewType, data) items. View type 0 is a header with an edit button, 1 and 3
 * are comment cells, 2 is a second header, and any other type becomes an empty View. A comment
 * cell is filled either from a CallerSummary, read-only, or from a CommentInfo, with an active
 * helpful button whose vote task also receives the adapter's info.
 */
package com.galsatro.callerid.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.callerid.lookup.CallerInfo;
import app.comments.HelpfulClickListener;
import app.callerid.core.ui.widgets.HelpfulVoteTask;
import app.comments.ReportRowFeedbackClickListener;

import com.galsatro.callerid.R;

import java.util.ArrayList;

public class ReportsView extends LinearLayout {

    public static class ReportsViewHolder extends RecyclerView.ViewHolder {
        public ReportsViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class CommentAdapter  extends RecyclerView.Adapter {

        /**
         * data is an Object whose runtime type decides how a comment row is filled;
         * onBindViewHolder ignores it for header rows.
         */
        public static class AdapterItem{
            public final int viewType;
            public final Object data;

            public AdapterItem(int viewType, Object data) {
                this.viewType = viewType;
                this.data = data;
            }
        }
        /**
         * This is the only list the adapter reads for item count and view types; whoever changes
         * it must notify the adapter, since nothing here does.
         */
        public final ArrayList<AdapterItem> ownItems = new ArrayList<>();

        public final ArrayList<CallerInfo.CommentInfo> comments = new ArrayList<>();

        /**
         * info is passed into each HelpfulVoteTask when a row is bound, so it should be set before
         * rows are bound; a null is handed on as it is.
         */
        public CallerInfo info = null;


        public CommentAdapter(){
        }

        @Override
        public int getItemCount() {
            return ownItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            return ownItems.get(position).viewType;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            View view = holder.itemView;

            // Only CommentCell rows are bound; header and fallback rows keep what
            // onCreateViewHolder gave them.
            if(view instanceof CommentCell){
                CommentCell cell = (CommentCell)view;
                AdapterItem item = ownItems.get(position);

                // A summary row goes through bind, which clears clickListener and disables the
                // helpful button.
                if(item.data instanceof CallerInfo.CallerSummary)
                    cell.bind((CallerInfo.CallerSummary)item.data);

                // Comment rows are interactive. markedHelpful 1 shows the thumb as already selected.
                if(item.data instanceof CallerInfo.CommentInfo) {
                    CallerInfo.CommentInfo comment = (CallerInfo.CommentInfo)item.data;
                    cell.setRating(comment.userScore);
                    cell.setCommentText(comment.text);
                    cell.setHelpful(comment.markedHelpful == 1, comment.helpfulCount);
                    cell.setCategory(comment.callerType);
                    cell.helpfulButton.setClickable(true);
                    cell.helpfulButton.setFocusable(true);
                    // This replaces any action left from an earlier bind of the recycled cell.
                    cell.clickListener = new HelpfulVoteTask(cell, comment, info);
                }

            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every branch inflates with attachToRoot false, as RecyclerView requires, because it
            // attaches the item view itself.
            View root;
            switch (viewType){
                case 0:
                    root = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_comment_header_tuc, parent, false);
                    View view = root.findViewById(R.id.edit);
                    view.setOnClickListener(new ReportRowFeedbackClickListener(this, parent));
                    break;

                // Types 1 and 3 share the same cell layout; only the bound data differs.
                case 1:
                case 3:
                    CommentCell cell = (CommentCell)LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_comment, parent, false);
                    root = cell;
                    cell.ratingText = cell.findViewById(R.id.rating);
                    cell.categoryText = cell.findViewById(R.id.category);
                    cell.commentText = cell.findViewById(R.id.text);
                    cell.helpfulButton = cell.findViewById(R.id.helpful);
                    // The button's listener is attached once, when the cell is created; per-row
                    // state is set later in onBindViewHolder.
                    cell.helpfulButton.setOnClickListener(new HelpfulClickListener(cell));
                    break;

                case 2:
                    root = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_comment_header_other, parent, false);
                    break;

                // Unknown view types get an empty View rather than failing.
                default:
                    root = new View(parent.getContext());
                    break;
            }

            return new ReportsViewHolder(root);
        }
    }

    public View noEntriesLabel;
    public View addReportContainer;

    public final CommentAdapter adapter = new CommentAdapter();

    public CallerInfo callerInfo = null;

    public ReportsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
