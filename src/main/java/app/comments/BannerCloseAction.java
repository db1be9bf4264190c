package app.comments;

/**
 * The refresh a banner in the list header runs after its buttons: hides that banner.
 */
public class BannerCloseAction implements Runnable {
    public final PromoBanner banner;

    public BannerCloseAction(PromoBanner banner) {
        this.banner = banner;
    }

    @Override
    public void run() {
        banner.visible = false;
        PromoBanner.BannerListener listener = banner.listener;
        if (listener != null)
            listener.onBannerChanged(null);
    }
}
