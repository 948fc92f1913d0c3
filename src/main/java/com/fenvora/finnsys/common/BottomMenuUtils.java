/*
 * Drives a five-item bottom navigation bar. setUpMenu finds the item views and resolves two
 * colours, then simulates a click on the requested tab. Each click resets every item's styling,
 * asks HomeActivity to show the matching fragment, and highlights the tapped item. tabType and
 * initialTabSet together let a repeat tap on the current tab skip the fragment switch. setUpMenu
 * must run first, because the views and colours used by clicks are assigned there.
 */
package com.fenvora.finnsys.common;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.HomeActivity;

public class BottomMenuUtils implements View.OnClickListener {

    /**
     * Used to resolve colours and drawables, and cast to HomeActivity to switch fragments.
     */
    Activity activity;

    private View llAccount;
    private View llDashboard;
    private View llInvest;
    private View llGoals;
    private View llLearn;
    /**
     * The tab currently shown. setUpMenu sets it before setTab, which reads it to pick the item to
     * click.
     */
    private BottomTabType tabType;
    /**
     * Stays false during setTab's simulated click. Without it, the first click would be skipped,
     * because tabType already equals the tab being opened.
     */
    private boolean initialTabSet = false;

    /**
     * Zero until setUpMenu resolves it. Any label painted earlier would get colour 0, which is
     * fully transparent.
     */
    private int selectedColor;
    private int unSelectedColor;

    public BottomMenuUtils(Activity activity) {
        this.activity = activity;
    }

    /**
     * The order matters. The views must exist and the colours must be resolved before setTab,
     * because its simulated click both calls the views and paints the labels.
     */
    public void setUpMenu(View root, BottomTabType type) {
        tabType = type;
        initViews(root);
        selectedColor = ContextCompat.getColor(activity, R.color.black);
        unSelectedColor = ContextCompat.getColor(activity, R.color.color_999);
        setTab();
    }

    private void initViews(View root) {
        llAccount = root.findViewById(R.id.llAccount);
        llDashboard = root.findViewById(R.id.llDashboard);
        llInvest = root.findViewById(R.id.llInvest);
        llGoals = root.findViewById(R.id.llGoals);
        llLearn = root.findViewById(R.id.llLearn);
        // Hidden items keep their listeners. callOnClick ignores visibility, so an initial INVEST,
        // GOALS or LEARN type still opens that fragment.
        if (!Config.isGatewayEnabled()) {
            llInvest.setVisibility(View.GONE);
            llGoals.setVisibility(View.GONE);
            llLearn.setVisibility(View.GONE);
        }
        llAccount.setOnClickListener(this);
        llDashboard.setOnClickListener(this);
        llInvest.setOnClickListener(this);
        llGoals.setOnClickListener(this);
        llLearn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Every case follows the same steps: skip the switch if the tab is already active,
        // otherwise clear the highlights, open the fragment and record the tab. It then always
        // highlights the tapped item.
        switch (view.getId()) {
            case R.id.llAccount:
                // Example: after setup with DASHBOARD, a tap on Account clears all items, opens
                // FRAGMENT_ACCOUNT and sets tabType to ACCOUNT. A second Account tap only
                // reapplies the highlight.
                if (!(tabType == BottomTabType.ACCOUNT && initialTabSet)) {
                    unSelectAll();
                    // Any other host activity gets the visual change only, with no fragment
                    // switch.
                    if (activity instanceof HomeActivity) {
                        ((HomeActivity) activity).setFragment(AppConstants.Fragment.FRAGMENT_ACCOUNT);
                    }
                    tabType = BottomTabType.ACCOUNT;
                }
                // This runs outside the guard so a repeat tap still reapplies the selected
                // styling.
                setSelection(llAccount, true);
                break;
            case R.id.llDashboard:
                if (!(tabType == BottomTabType.DASHBOARD && initialTabSet)) {
                    unSelectAll();
                    if (activity instanceof HomeActivity) {
                        // The dashboard fragment depends on the UI version. Every other tab maps
                        // to a single fragment.
                        if (UIVersion.v2 == Config.getUIVersion()) {
                            ((HomeActivity) activity).setFragment(AppConstants.Fragment.FRAGMENT_DASHBOARD_V2);
                        } else {
                            ((HomeActivity) activity).setFragment(AppConstants.Fragment.FRAGMENT_DASHBOARD);
                        }
                    }
                    tabType = BottomTabType.DASHBOARD;
                }
                setSelection(llDashboard, true);
                break;
            case R.id.llInvest:
                if (!(tabType == BottomTabType.INVEST && initialTabSet)) {
                    unSelectAll();
                    if (activity instanceof HomeActivity) {
                        ((HomeActivity) activity).setFragment(AppConstants.Fragment.FRAGMENT_INVEST);
                    }
                    tabType = BottomTabType.INVEST;
                }
                setSelection(llInvest, true);
                break;
            case R.id.llGoals:
                if (!(tabType == BottomTabType.GOALS && initialTabSet)) {
                    unSelectAll();
                    if (activity instanceof HomeActivity) {
                        ((HomeActivity) activity).setFragment(AppConstants.Fragment.FRAGMENT_GOALS);
                    }
                    tabType = BottomTabType.GOALS;
                }
                setSelection(llGoals, true);
                break;
            case R.id.llLearn:
                if (!(tabType == BottomTabType.LEARN && initialTabSet)) {
                    unSelectAll();
                    if (activity instanceof HomeActivity) {
                        ((HomeActivity) activity).setFragment(AppConstants.Fragment.FRAGMENT_LEARN);
                    }
                    tabType = BottomTabType.LEARN;
                }
                setSelection(llLearn, true);
                break;
        }
    }

    private void unSelectAll() {
        setSelection(llAccount, false);
        setSelection(llDashboard, false);
        setSelection(llInvest, false);
        setSelection(llGoals, false);
        setSelection(llLearn, false);
    }

    /**
     * Each item is expected to be a LinearLayout with its icon as child 0 and its label as child
     * 1. Any other view type, or a missing or wrongly typed child, is skipped without error.
     */
    private void setSelection(View v, boolean select) {
        View iconView = null;
        View labelView = null;
        if (v instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout) v;
            if (layout.getChildCount() > 0) {
                iconView = layout.getChildAt(0);
                if (layout.getChildCount() > 1) {
                    labelView = layout.getChildAt(1);
                }
            }
        }

        if (labelView instanceof TextView) {
            if (select) {
                ((TextView) labelView).setTextColor(selectedColor);
            } else {
                ((TextView) labelView).setTextColor(unSelectedColor);
            }
        }
        // The icon is chosen by the container's id, not by the icon view itself. A new tab needs
        // its own selected and unselected pair here.
        if (iconView instanceof ImageView) {
            switch (v.getId()) {
                case R.id.llAccount:
                    if (select) {
                        ((ImageView) iconView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_menu_selected));
                    } else {
                        ((ImageView) iconView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_menu));
                    }
                    break;
                case R.id.llDashboard:
                    if (select) {
                        ((ImageView) iconView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_dashboard_selected));
                    } else {
                        ((ImageView) iconView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_dashboard));
                    }
                    break;
                case R.id.llInvest:
                    if (select) {
                        ((ImageView) iconView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_invest_selected));
                    } else {
                        ((ImageView) iconView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_invest_new));
                    }
                    break;
                case R.id.llGoals:
                    if (select) {
                        ((ImageView) iconView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_goal_selected));
                    } else {
                        ((ImageView) iconView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_goal_grey));
                    }
                    break;
                case R.id.llLearn:
                    if (select) {
                        ((ImageView) iconView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_learn_selected));
                    } else {
                        ((ImageView) iconView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_learn_new));
                    }
                    break;
            }
        }
    }

    /**
     * tabType must be non-null, since a switch on a null enum throws NullPointerException. The
     * initial tab goes through the click listener, so it follows the same path as a real tap.
     */
    private void setTab() {
        switch (tabType) {
            case INVEST:
                llInvest.callOnClick();
                break;
            case GOALS:
                llGoals.callOnClick();
                break;
            case LEARN:
                llLearn.callOnClick();
                break;
            case ACCOUNT:
                llAccount.callOnClick();
                break;
            case DASHBOARD:
                llDashboard.callOnClick();
                break;
        }
        // This is set only after the simulated click, so that first click is not treated as a
        // repeat.
        initialTabSet = true;
    }

    public enum BottomTabType {
        ACCOUNT,
        DASHBOARD,
        INVEST,
        GOALS,
        LEARN;
    }
}
