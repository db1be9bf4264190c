/*
 * Base activity that ties a toolbar to the fragment back stack. setupToolbar must run after a
 * layout containing R.id.toolbar is set. It makes the toolbar the action bar and sends navigation
 * clicks either to popping the back stack or to the subclass's onRootNavigationClick. A back-stack
 * listener and onPostCreate both call updateNavigationIcon, which picks the root or back icon from
 * the subclass by whether the stack is empty. replaceFragment swaps the fragment in R.id.container
 * after clearing the stack.
 */
package app.ui.feedback;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galsatro.callerid.R;

public abstract class ToolbarActivity extends ThemedActivity {
    public Toolbar toolbar;

    public void setupToolbar() {
        // When the layout has no such view, findViewById gives null. No click handling is set up
        // then, but the back-stack listener is still added, and updateNavigationIcon returns
        // early.
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            toolbar.setNavigationOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FragmentManager m = getSupportFragmentManager();
                            // m.popBackStack() runs only when the back stack holds at least 1
                            // entry. Otherwise the subclass's onRootNavigationClick handles the click.
                            if (m.getBackStackEntryCount() < 1)
                                onRootNavigationClick();
                            else
                                m.popBackStack();
                        }
                    }
            );
        }

        FragmentManager manager = getSupportFragmentManager();
        FragmentManager.OnBackStackChangedListener backStackListener =
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        updateNavigationIcon();
                    }
                };
        manager.addOnBackStackChangedListener(backStackListener);
    }

    public void replaceFragment(Fragment fragment, boolean hasLevels) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        for(Fragment existing : fragmentManager.getFragments()) {
            if (existing == null)
                continue;
            if (!existing.isVisible())
                continue;
            break;
        }

        // The class string serves both as the fragment tag and as the back-stack entry name.
        String name = fragment.getClass().toString();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragTrans = fm.beginTransaction();
        fragTrans.replace(R.id.container, fragment, name);

        // The count is read once, so fm.popBackStack() runs exactly that many times even if the
        // count changes during the loop.
        int stackCount = fm.getBackStackEntryCount();
        for (int i = 0; i < stackCount; i++)
            fm.popBackStack();

        // With hasLevels false, the stack ends up empty after the pops and the root icon shows.
        // With true, the new fragment is the single entry and the back icon shows.
        if (hasLevels) {
            fragTrans.addToBackStack(name);
            fragTrans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }

        fragTrans.commit();
    }

    public final void updateNavigationIcon() {
        if (toolbar == null)
            return;

        @DrawableRes int iconRes;

        if (getSupportFragmentManager().getBackStackEntryCount() == 0)
            iconRes = getRootNavigationIcon();
        else
            iconRes = getBackNavigationIcon();

        // By the abstract methods' contract, 0 or below means no icon, so the icon is cleared
        // instead of being passed as a resource id.
        if (iconRes <= 0)
            toolbar.setNavigationIcon(null);
        else
            toolbar.setNavigationIcon(iconRes);
    }

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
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
