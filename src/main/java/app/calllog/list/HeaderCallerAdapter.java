/*
 * Wraps another RecyclerView adapter and adds at most one header row in front of it, holding a
 * promo banner. The constructor creates the banners. refreshBanners decides which banner is
 * visible, and the banner listener (BannerCallback) swaps the view inside headerContainer and
 * redraws. Every position is shifted by headerCount(), which is 1 only while the container has a
 * child. Change notifications from the wrapped adapter are forwarded with the same shift.
 */
package app.calllog.list;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.comments.AppRaterBanner;
import app.comments.BatteryBanner;
import app.comments.BannerCloseAction;
import app.comments.NizeConnectBanner;
import app.comments.PromoBanner;
import app.util.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

public class HeaderCallerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The one view reused as the header row; its child count decides whether a header row exists
     * at all.
     */
    public FrameLayout headerContainer;
    public final RecyclerView.Adapter wrappedAdapter;
    public final List<PromoBanner> banners = new ArrayList<>();

    public HeaderCallerAdapter(Context context, RecyclerView.Adapter wrappedAdapter) {
        this.wrappedAdapter = wrappedAdapter;

        headerContainer = new FrameLayout(context);
        headerContainer.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        PromoBanner.BannerListener bannerListener = new BannerCallback();
        // The order of this list sets priority: refreshBanners walks it front to back, so an
        // earlier banner that can show wins over later ones in the same pass.
        banners.add(new AppRaterBanner(context, bannerListener));
        banners.add(new NizeConnectBanner(context, bannerListener));
        // The battery banner is added only where the optimization exemption can be requested. The
        // cast also requires the context to be an Activity.
        if (PermissionUtils.canIgnoreBatteryOptimizations(context))
            banners.add(new BatteryBanner((Activity)context, bannerListener));

        // Forwards whole-set and range-change notifications, shifting each range start past the
        // header. For example, a change at wrapped position 3 becomes position 4 while a header is
        // present.
        RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart + headerCount(), itemCount, null);
            }
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, @Nullable Object payload) {
                notifyItemRangeChanged(positionStart + headerCount(), itemCount, payload);
            }
        };
        wrappedAdapter.registerAdapterDataObserver(dataObserver);
    }

    @Override
    public int getItemCount() {
        return wrappedAdapter.getItemCount() + headerCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header only while the container has a child; otherwise every position
        // maps straight to the wrapped adapter. The view type -11 is reserved for the header and
        // must differ from every type the wrapped adapter returns.
        if (headerContainer.getChildCount() != 0 && position == 0)
            return -11;
        return wrappedAdapter.getItemViewType(position - headerCount());
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // BannerCallback fills the header view directly, so binding the header row does nothing.
        if (headerContainer.getChildCount() != 0 && position == 0)
            return;
        wrappedAdapter.onBindViewHolder(holder, position - headerCount());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == -11) {
            // Every holder created for the header type wraps the same container.
            return new RecyclerView.ViewHolder(headerContainer) {};
        }

        return wrappedAdapter.onCreateViewHolder(parent, viewType);
    }

    public final int headerCount() {
        return headerContainer.getChildCount() == 0 ? 0 : 1;
    }

    /**
     * Shows at most one banner at a time and hides a visible banner once it reports resolved. A
     * banner is shown only if it is hidden, shouldShow() is true and no other banner is visible.
     * Its view is then built with a BannerCloseAction and passed to its listener. For example,
     * while the rater banner is visible, a battery banner that could show stays hidden.
     */
    public void refreshBanners() {
        for (PromoBanner banner : banners) {
            // If this banner could show and no other banner is visible, show it
            if (!banner.visible && banner.shouldShow()) {
                boolean anyBannerVisible = false;
                for (PromoBanner checkBanner : banners) {
                    if (checkBanner == banner)
                        continue;
                    if (checkBanner.visible) {
                        anyBannerVisible = true;
                        break;
                    }
                }
                if (!anyBannerVisible && !banner.visible) {
                    banner.visible = true;
                    View view = banner.createView(new BannerCloseAction(banner));
                    PromoBanner.BannerListener listener = banner.listener;
                    if (listener != null)
                        listener.onBannerChanged(view);
                }
            }

            // If banner is visible and body resolved, hide the banner
            if (banner.visible && banner.isResolved()) {
                if (banner.visible) {
                    // Hiding sends a null view to the listener, which empties the header and
                    // removes the header row.
                    banner.visible = false;
                    PromoBanner.BannerListener listener = banner.listener;
                    if (listener != null)
                        listener.onBannerChanged(null);
                }
            }
        }
    }

    /**
     * Replaces the header content with the given view, or clears it on null. It then redraws
     * everything, because the header row may have appeared or disappeared and shifted every
     * position by one.
     */
    public class BannerCallback implements PromoBanner.BannerListener {
        @Override
        public final void onBannerChanged(View view) {
            headerContainer.removeAllViews();
            if (view != null) {
                view.setLayoutParams(new FrameLayout.LayoutParams
                                (ViewGroup.LayoutParams.MATCH_PARENT,
                                 ViewGroup.LayoutParams.WRAP_CONTENT));

                headerContainer.addView(view);
            }
            notifyDataSetChanged();
        }
    }
}
