/*
 * A list header row holding a single text label. Cells are made through the static inflate, which
 * casts the inflated root, so the root of cell_date_header must be this class.
 */
package com.galsatro.callerid.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galsatro.callerid.R;

public class DateHeaderCell extends FrameLayout {

    public TextView title;

    public DateHeaderCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * attachToRoot is false so the parent adds the cell itself. title is wired only here.
     */
    public static DateHeaderCell inflate(ViewGroup parent){
        DateHeaderCell cell = (DateHeaderCell)LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_date_header, parent, false);
        cell.title = cell.findViewById(R.id.label);

        return cell;
    }
}
