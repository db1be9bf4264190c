package app.ui.feedback;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galsatro.callerid.R;

import java.util.ArrayList;

/**
 * Base for screens whose toolbar navigation button either runs the subclass's root action or hands
 * the click to the fragment manager.
 */
public abstract class ToolbarActivity extends ThemedActivity {
    public Toolbar toolbar;

    /**
     * Call after the content view is set, because the toolbar is looked up by id. If no toolbar is
     * found, the listener below is still registered.
     */
    public void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            C().x(toolbar);

            toolbar.setNavigationOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FragmentManager m = y();
                            // m.X() runs only when m.J() is at least 1. Otherwise the subclass's
                            // onRootNavigationClick handles the click.
                            if (m.J() < 1)
                                onRootNavigationClick();
                            else
                                m.X();
                        }
                    }
            );
        }

        FragmentManager manager = y();
        FragmentManager.k_2 backStackListener =
                new FragmentManager.k_2() {
                    @Override
                    public void a() {
                        updateNavigationIcon();
                    }
                };
        // The list is created on first use, so the first registration must allocate it.
        if (manager.l == null)
            manager.l = new ArrayList<>();
        // Each call adds another listener, so calling setupToolbar twice makes
        // updateNavigationIcon run twice per change.
        manager.l.add(backStackListener);
    }

    public void replaceFragment(Fragment fragment, boolean hasLevels) {
        FragmentManager fragmentManager = y();
        for(Fragment existing : fragmentManager.M()) {
            if (existing == null)
                continue;
            if (!existing.L())
                continue;
            break;
        }

        // The class name is used as the tag, so two instances of one fragment class share a tag.
        String name = fragment.getClass().toString();
        FragmentManager fm = y();
        e.m.b.a fragTrans = new e.m.b.a(fm);
        fragTrans.g(R.id.container, fragment, name);

        // The count is read once, so fm.X() runs exactly that many times even if fm.J() changes
        // during the loop.
        int stackCount = fm.J();
        for (int i = 0; i < stackCount; i++)
            fm.X();

        // Only with hasLevels does the transaction get the name and a transition value. Without
        // it, neither is set.
        if (hasLevels) {
            fragTrans.c(name);
            // FragmentTransaction.TRANSIT_FRAGMENT_OPEN
            fragTrans.f = 4097;
        }

        fragTrans.d();
    }

    /**
     * Subclasses choose icons through the two getters, since this method cannot be overridden.
     */
    public final void updateNavigationIcon() {
        if (toolbar == null)
            return;

        @DrawableRes int iconRes;

        if (y().J() == 0)
            iconRes = getRootNavigationIcon();
        else
            iconRes = getBackNavigationIcon();

        // Zero and negative values both clear the icon, matching the getters' -1 or 0 contract.
        if (iconRes <= 0)
            toolbar.setNavigationIcon(null);
        else
            toolbar.setNavigationIcon(iconRes);
    }

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so a toolbar set up there gets its first icon before any change
        // notification.
        updateNavigationIcon();
    }

    /**
     * @return -1 or 0 - No image. Anything else - image resource
     */
    @DrawableRes
    public abstract int getRootNavigationIcon();

    public abstract void onRootNavigationClick();

    /**
     * @return -1 or 0 - No image. Anything else - image resource
     */
    @DrawableRes
    public abstract int getBackNavigationIcon();
}
