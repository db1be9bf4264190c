package app.comments;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.galsatro.callerid.ui.components.CallerOverlayCommentsView;

/**
 * One centred text page per comment of the overlay pager.
 */
public class CommentsAdapter extends PagerAdapter {
    public final CallerOverlayCommentsView comments;
    public final String[] texts;

    public CommentsAdapter(CallerOverlayCommentsView comments, String[] texts) {
        this.comments = comments;
        this.texts = texts;
    }

    @Override
    public int getCount() {
        return texts.length;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        TextView page = new TextView(container.getContext());
        page.setGravity(Gravity.CENTER);
        page.setText(texts[position]);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
