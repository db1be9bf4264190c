/*
 * Shows one phone number's caller details in a collapsing header above a pager of recent calls and
 * reports. onCreate reads the "number" and "page" extras, registers with the shared caller-info
 * cache and blocked-number manager, finds the header views, and posts the pager setup. onStart
 * clears the cache, looks the number up and binds the result through showCallerInfo, which every
 * later callback reuses. Cache and block-list callbacks rebind only when their number matches the
 * shown caller. An app bar offset listener cross-fades the expanded and collapsed header views,
 * and onDestroy removes both registrations made in onCreate.
 */
package com.galsatro.callerid.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.data.blocked.BlockedNumberManager;
import app.callerid.lookup.CallerInfo;
import app.callerid.lookup.CallerInfoCache;
import app.calllog.list.NumberCallLogAdapter;
import app.ui.feedback.ThemedActivity;
import app.ui.fragments.CallerContextMenuFragment;
import app.callerid.core.ui.views.CallsListener;
import app.comments.ReportFeedbackClickListener;
import app.util.PhoneNumbers;

import com.galsatro.callerid.App;
import com.galsatro.callerid.R;
import com.galsatro.callerid.ui.components.AvatarView;
import com.galsatro.callerid.ui.components.CallerCell;
import com.galsatro.callerid.ui.components.CallsView;
import com.galsatro.callerid.ui.components.ReportsView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.Locale;

public class CallerInfoActivity extends ThemedActivity implements BlockedNumberManager.Listener, CallerInfoCache.CallerInfoReady {

    public Toolbar toolbar;

    public AvatarView avatar;
    public View callerIdExpanded;
    public View callerIdCollapsed;
    public View blockedExpanded;
    public View blockedCollapsed;
    public TextView ratingView;
    public TextView categoryView;
    public TextView numberView;
    public TextView addReportLabel;
    public View googleAttribution;
    public TextView presentNameView;
    public TextView namePlaceholder;
    public AppBarLayout appBar;
    public ViewPager2 pager;

    /**
     * Raw "number" extra, possibly null; it is the lookup key in onStart and decides in
     * onCreateOptionsMenu whether the menu is inflated.
     */
    public String number;

    /**
     * Last bound info, first assigned in onStart; both callbacks compare their number against its
     * phoneNumber, and the pager pages and the "more" menu read it.
     */
    public CallerInfo callerInfo;
    public CallerInfoCache callerInfoManager;
    public BlockedNumberManager blockedNumberManager;

    /**
     * Rebinds every header view from info and refreshes the pager. It needs the views found in
     * onCreate and blockedNumberManager set, and info must be non-null.
     */
    public final void showCallerInfo(CallerInfo info) {
        callerInfo = info;
        avatar.bind(info);
        // A voicemail entry always shows its display name, whatever its number or contact state.
        if (info.isVoicemail) {
            toolbar.setTitle(info.displayName);
            presentNameView.setText(info.displayName);
            presentNameView.setVisibility(View.VISIBLE);
            namePlaceholder.setVisibility(View.GONE);
        } else {
            toolbar.setTitle(info.displayName);
            // Otherwise the real name shows only when there is no phone number or the info has a
            // contact name; any other number gets the clickable placeholder, which opens the
            // feedback screen.
            if (TextUtils.isEmpty(info.phoneNumber) || info.hasContactName()) {
                presentNameView.setText(info.displayName);
                presentNameView.setVisibility(View.VISIBLE);
                namePlaceholder.setVisibility(View.GONE);
            } else {
                presentNameView.setVisibility(View.GONE);
                namePlaceholder.setVisibility(View.VISIBLE);
            }
        }
        final CallerInfo.CallerProfile profile = info.profile;
        // The caller-id badges show only for a profile whose sourceType is not 1; the same flag
        // sets the blocked badge's margin below.
        final boolean hasInfo = (profile != null && profile.sourceType != 1);
        if (hasInfo) {
            callerIdExpanded.setVisibility(View.VISIBLE);
            callerIdCollapsed.setVisibility(View.VISIBLE);
        } else {
            callerIdExpanded.setVisibility(View.GONE);
            callerIdCollapsed.setVisibility(View.GONE);
        }
        // Fresh layout params are built on every bind, so the collapsed blocked badge takes the
        // blocked_collapsed_overlap start margin only while the collapsed caller-id badge is also
        // visible, and 0 otherwise.
        final LinearLayout.LayoutParams collapsedBlockedParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        collapsedBlockedParams.setMarginStart(hasInfo ? (int) getResources().getDimension(R.dimen.blocked_collapsed_overlap) : 0);
        blockedCollapsed.setLayoutParams(collapsedBlockedParams);
        // Set when the profile has a nonzero score or a callerType other than 1; it then hides the
        // add-report label.
        boolean allowFeedback = false;
        if (profile != null && profile.score != 0) {
            allowFeedback = true;
            // The score becomes a star count, which is shown as a locale-formatted integer and
            // also picks the app bar background through
            // NumberFeedbackActivity.getRatingBackground.
            final int stars = CallerInfo.scoreToStars(profile.score);
            ratingView.setText(String.format(Locale.getDefault(), "%d", stars));
            ratingView.setVisibility(View.VISIBLE);

            appBar.setBackground(ContextCompat.getDrawable(this, NumberFeedbackActivity.getRatingBackground(stars)));
        } else {
            ratingView.setVisibility(View.GONE);
        }
        if (profile != null && profile.callerType != 1) {
            allowFeedback = true;
            categoryView.setVisibility(View.VISIBLE);
            categoryView.setText(CallerInfo.getCategoryName(this, info.profile.callerType));
        } else {
            categoryView.setVisibility(View.GONE);
        }

        // The add-report label shows only when no rating or category is shown, the number is valid
        // and the entry is not voicemail. For example, score 0 and callerType 1 on a valid
        // non-voicemail number make it VISIBLE.
        addReportLabel.setVisibility(allowFeedback || !PhoneNumbers.isValidNumber(this, info.phoneNumber) || info.isVoicemail ? View.GONE : View.VISIBLE);
        // The attribution view shows only for a profile whose sourceType is 4.
        googleAttribution.setVisibility(profile != null && profile.sourceType == 4 ? View.VISIBLE : View.GONE);

        if (TextUtils.isEmpty(info.formattedNumber)) {
            numberView.setVisibility(View.GONE);
        } else {
            numberView.setVisibility(View.VISIBLE);
            numberView.setText(info.formattedNumber);
        }

        // The blocked state is read fresh on each bind, so a rebind from onNumberChanged reflects
        // a block or unblock.
        final boolean blocked = blockedNumberManager.isBlocked(info.phoneNumber);
        if (blocked) {
            blockedExpanded.setVisibility(View.VISIBLE);
            blockedCollapsed.setVisibility(View.VISIBLE);
        } else {
            blockedExpanded.setVisibility(View.GONE);
            blockedCollapsed.setVisibility(View.GONE);
        }

        // The adapter stays null until the posted runnable in onCreate runs; once set, notifying
        // it makes onBindViewHolder rebuild both pages from the new callerInfo.
        if (pager.getAdapter() != null)
            pager.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onNumberChanged(String number, boolean blocked) {
        // Block changes for other numbers are ignored; for this number it rebinds the stored info,
        // and showCallerInfo re-reads isBlocked.
        if (number.equals(callerInfo.phoneNumber))
            showCallerInfo(callerInfo);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        callerInfoManager = App.getCallerInfoCache(this);
        blockedNumberManager = App.getBlockedNumberManager(this);

        // Registration happens before any view is found, and no rebind reaches the views until
        // onStart has bound callerInfo; onDestroy removes both registrations.
        callerInfoManager.observers.add(this);
        blockedNumberManager.listeners.add(this);

        // A "page" extra equal to "comments" opens the reports page, but only if that page exists.
        final String page = getIntent().getStringExtra("page");
        number = getIntent().getStringExtra("number");
        // The validity of the number fixes the page count: two pages for a valid number, otherwise
        // only the calls page.
        final boolean isValid = PhoneNumbers.isValidNumber(this, number);

        setContentView(R.layout.activity_caller_info);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        pager = findViewById(R.id.pager);

        appBar = findViewById(R.id.app_bar);
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset runs from 0 when the bar is expanded to -totalScrollRange when it
                // is collapsed, so the pager's bottom padding equals the scroll still left and
                // shrinks to 0 when collapsed.
                pager.setPadding(0, 0, 0, appBarLayout.getTotalScrollRange() + verticalOffset);
                // The factor is doubled and clamped at -1, then shifted by +1, so expanded views
                // fade over the first half of the collapse. With a range of 200 and an offset of
                // -50 it is -0.5, giving alpha 0.5; from -100 onward it is 0.
                float inAnimationFactor = Math.max(((float) verticalOffset) * 2 / ((float) appBarLayout.getTotalScrollRange()), -1);
                inAnimationFactor = inAnimationFactor + 1;
                final View[] inAnimatorViews = new View[] {
                        avatar, callerIdExpanded, blockedExpanded,
                        ratingView, categoryView, addReportLabel, googleAttribution,
                        numberView, presentNameView, namePlaceholder
                };
                for (View view : inAnimatorViews) {
                    // GONE views are skipped, so the fade never brings back a view that
                    // showCallerInfo hid; below 0.01 a view turns INVISIBLE so it stops taking
                    // clicks.
                    if (view.getVisibility() == View.GONE)
                        continue;

                    view.setAlpha(inAnimationFactor);
                    view.setVisibility(inAnimationFactor > 0.01f ? View.VISIBLE : View.INVISIBLE);
                }
                // Collapsed views stay at 0 until halfway, then reach 1 when fully collapsed. With
                // a range of 200 and an offset of -150, (0.75 - 0.5) * 2 gives 0.5.
                float outAnimationFactor = Math.max(((float) -verticalOffset) / ((float) appBarLayout.getTotalScrollRange()) - 0.5f, 0);
                outAnimationFactor *= 2;
                final View[] outAnimatorViews = new View[] {
                        callerIdCollapsed, blockedCollapsed
                };
                for (View view : outAnimatorViews) {
                    if (view.getVisibility() == View.GONE)
                        continue;

                    view.setAlpha(outAnimationFactor);
                    view.setVisibility(outAnimationFactor > 0.01f ? View.VISIBLE : View.INVISIBLE);
                }
                // The toolbar title is white whose alpha follows the collapsed fade; a factor of
                // 0.5 gives alpha 127, color 0x7FFFFFFF, and 0 hides the title while the bar is
                // expanded.
                int alpha = (int) (outAnimationFactor * 255);
                toolbar.setTitleTextColor(alpha << 24 | 0x00FFFFFF);
            }
        });

        avatar = findViewById(R.id.contact_badge);
        callerIdExpanded = findViewById(R.id.callerid_expanded);
        callerIdCollapsed = findViewById(R.id.callerid_collapsed);
        blockedExpanded = findViewById(R.id.blocked_expanded);
        blockedCollapsed = findViewById(R.id.blocked_collapsed);
        ratingView = findViewById(R.id.rating);
        categoryView = findViewById(R.id.category);
        addReportLabel = findViewById(R.id.label_add_report);
        // This listener and the placeholder's listener below both open the feedback screen with
        // whatever callerInfo is bound at click time.
        addReportLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NumberFeedbackActivity.start(CallerInfoActivity.this, callerInfo, true, 0);
            }
        });
        googleAttribution = findViewById(R.id.google_attribution);
        numberView = findViewById(R.id.number);
        presentNameView = findViewById(R.id.present_name);
        namePlaceholder = findViewById(R.id.name_placeholder);
        namePlaceholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NumberFeedbackActivity.start(CallerInfoActivity.this, callerInfo, true, 0);
            }
        });

        // Captured so the inflaters inside the anonymous adapter, where this is the adapter, still
        // get the activity as context.
        final CallerInfoActivity activity = this;

        // Posting runs the setup after the current main-thread message, past the launch's onStart;
        // onCreateViewHolder and onBindViewHolder read callerInfo, which onStart assigns.
        pager.post(new Runnable() {
            @Override
            public void run() {
                pager.setAdapter(new RecyclerView.Adapter() {
                    @Override
                    public int getItemCount() {
                        return isValid ? 2 : 1;
                    }

                    @Override
                    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                        switch (position) {
                            case 0: {
                                // Every bind of the calls page, including the one from
                                // showCallerInfo's notify, starts a fresh call-log load on the
                                // adapter's task runner.
                                final NumberCallLogAdapter callsAdapter = ((CallsView) holder.itemView).adapter;
                                callsAdapter.taskRunner.execute(callsAdapter.new LoadNumberCallLogTask(), true, new Void[0]);
                                break;
                            }
                            default: {
                                final ReportsView reportsView = (ReportsView) holder.itemView;
                                final CallerInfo info = callerInfo;
                                reportsView.callerInfo = info;
                                final ReportsView.CommentAdapter reportsAdapter = reportsView.adapter;
                                reportsAdapter.info = info;
                                // The first bind copies report comments, skipping those whose
                                // formatted text is empty; later binds refresh the list already
                                // shown.
                                if (reportsAdapter.comments.isEmpty()) {
                                    for (CallerInfo.CommentInfo report : info.comments) {
                                        if (!TextUtils.isEmpty(CallerCell.formatComment(report.text, false, false)))
                                            reportsAdapter.comments.add(report);
                                    }
                                } else {
                                    // Swap each shown report for its fresh copy, dropping the ones no longer present
                                    int index = 0;
                                    while (index < reportsAdapter.comments.size()) {
                                        final CallerInfo.CommentInfo report = reportsAdapter.comments.get(index);
                                        // The list is matched by id. A match replaces the shown
                                        // report in place and advances the index; a miss only
                                        // removes it, so the next item slides into the same index.
                                        // For example, shown [a,b,c] against fresh [a,c] becomes
                                        // [a',c'].
                                        int freshIndex = -1;
                                        for (int j = 0; j < info.comments.length; j++) {
                                            if (report.id.equals(info.comments[j].id)) {
                                                freshIndex = j;
                                                break;
                                            }
                                        }
                                        reportsAdapter.comments.remove(index);
                                        if (freshIndex >= 0) {
                                            reportsAdapter.comments.add(index, info.comments[freshIndex]);
                                            index++;
                                        }
                                    }
                                }
                                // Rebuilt on every bind. A summary adds items typed 0 and 1, both
                                // carrying it; a type-2 item with null follows only when there are
                                // both a summary and comments; then one type-3 item per comment. A
                                // summary with 3 comments gives 6 items, and no summary with 3
                                // comments gives 3.
                                reportsAdapter.ownItems.clear();
                                final CallerInfo.CallerSummary summary = info.summary;
                                if (summary != null) {
                                    reportsAdapter.ownItems.add(new ReportsView.CommentAdapter.AdapterItem(0, summary));
                                    reportsAdapter.ownItems.add(new ReportsView.CommentAdapter.AdapterItem(1, info.summary));
                                }
                                if (reportsAdapter.comments.size() > 0) {
                                    if (info.summary != null)
                                        reportsAdapter.ownItems.add(new ReportsView.CommentAdapter.AdapterItem(2, null));
                                    for (CallerInfo.CommentInfo report : reportsAdapter.comments)
                                        reportsAdapter.ownItems.add(new ReportsView.CommentAdapter.AdapterItem(3, report));
                                }
                                reportsAdapter.notifyDataSetChanged();
                                reportsView.adapter.notifyDataSetChanged();
                                // The empty label follows the adapter's item count; the add-report
                                // container becomes INVISIBLE, keeping its space, whenever a
                                // summary exists.
                                reportsView.noEntriesLabel.setVisibility(reportsView.adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                                reportsView.addReportContainer.setVisibility(info.summary != null ? View.INVISIBLE : View.VISIBLE);
                                break;
                            }
                        }
                    }

                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        View view = null;
                        // View types equal positions (see getItemViewType), so type 0 builds the
                        // calls page and any other type builds the reports page.
                        switch (viewType) {
                            case 0: {
                                final CallsView callsView = (CallsView) LayoutInflater.from(activity).inflate(R.layout.view_calls, parent, false);
                                view = callsView;
                                // The calls adapter is tied to the number of the callerInfo
                                // present when the page is first created.
                                final String phoneNumber = callerInfo.phoneNumber;
                                final ProgressBar progressBar = callsView.findViewById(R.id.roller);
                                final View noEntriesLabel = callsView.findViewById(R.id.no_entries_label);
                                final Context context = callsView.getContext();
                                callsView.adapter = new NumberCallLogAdapter(context, phoneNumber);
                                callsView.adapter.listener = new CallsListener(callsView, progressBar, noEntriesLabel);
                                final RecyclerView list = callsView.findViewById(R.id.list);
                                list.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
                                list.setAdapter(callsView.adapter);
                                break;
                            }
                            default: {
                                final ReportsView reportsView = (ReportsView) LayoutInflater.from(activity).inflate(R.layout.view_reports, parent, false);
                                view = reportsView;
                                final RecyclerView list = reportsView.findViewById(R.id.list);
                                list.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
                                list.setAdapter(reportsView.adapter);
                                reportsView.addReportContainer = reportsView.findViewById(R.id.add_report_container);
                                reportsView.findViewById(R.id.add_report).setOnClickListener(new ReportFeedbackClickListener(reportsView));
                                reportsView.noEntriesLabel = reportsView.findViewById(R.id.no_entries_label);
                                break;
                            }
                        }
                        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass
                        // wraps the page view.
                        return new RecyclerView.ViewHolder(view) {
                        };
                    }

                    @Override
                    public int getItemViewType(int position) {
                        // Each page gets its own view type, so a calls view is never recycled as a
                        // reports view or the reverse.
                        return position;
                    }
                });

                final TabLayout tabs = findViewById(R.id.tabs);
                final TabLayoutMediator.TabConfigurationStrategy tabConfigurationStrategy = new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {
                        switch (position) {
                            case 0:
                                tab.setText(R.string.caller_info_recents);
                                break;
                            default:
                                tab.setText(R.string.caller_info_reports);
                                break;
                        }
                    }
                };
                // The mediator is attached after setAdapter, since TabLayoutMediator needs the
                // pager's adapter to build the tabs.
                new TabLayoutMediator(tabs, pager, tabConfigurationStrategy).attach();

                if ("comments".equals(page) && isValid)
                    pager.setCurrentItem(1, false);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With an empty or null number no menu is inflated; returning true still lets the options
        // menu be shown.
        if (!TextUtils.isEmpty(number))
            getMenuInflater().inflate(R.menu.caller_info, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // The cache and manager are shared objects, so without these removals they would keep
        // calling back into a destroyed activity.
        callerInfoManager.observers.remove(this);
        blockedNumberManager.listeners.remove(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.more) {
            // The "more" action opens the caller context menu with the bound info; its actions
            // report calling as available and search as unavailable, and leave the info action
            // empty.
            CallerContextMenuFragment fragment = new CallerContextMenuFragment();
            fragment.callerInfo = callerInfo;
            fragment.actions = new CallerContextMenuFragment.CallerContextActions() {
                @Override
                public boolean isCallAvailable() {
                    return true;
                }

                @Override
                public int getInfoTextId() {
                    return 0;
                }

                @Override
                public void onInfoClick() {
                }

                @Override
                public boolean isSearchAvailable() {
                    return false;
                }

                @Override
                public void onSearch() {
                }
            };
            fragment.show(getSupportFragmentManager(), "CCM");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each start clears the cache, looks the number up and binds the result at once; a result
        // that arrives later comes through onCallerInfo.
        callerInfoManager.clearCache();
        callerInfo = callerInfoManager.getCallerInfo(this.number, false);
        showCallerInfo(callerInfo);
    }

    @Override
    public void onTitleChanged(CharSequence title, int color) {
        //Do nothing
    }

    @Override
    public void onCallerInfo(String number, CallerInfo info) {
        // Cache results for other numbers are ignored; the matching info replaces callerInfo
        // inside showCallerInfo.
        if (number.equals(callerInfo.phoneNumber))
            showCallerInfo(info);
    }
}
