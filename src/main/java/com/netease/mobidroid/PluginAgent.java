/*
 * Static entry points that receive a listener or fragment object together with a callback's
 * arguments, and turn UI interactions and fragment visibility changes into tracker calls. Each
 * interaction hook checks that the object implements the matching listener interface and gathers a
 * small string map of positions, ids or states. It then passes the view and a numeric state code
 * to trackView, which builds a ViewEvent and forwards it to EventTracker.instance only when batch
 * mode is on. Fragment hooks accept platform or AndroidX fragments, filter them through a
 * recursive visibility check over the parent chain, and report page starts and ends to
 * PageTracker.instance. The interaction hooks and the hint hook catch any Throwable and log it at
 * debug level instead of letting it propagate.
 */
package com.netease.mobidroid;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.netease.mobidroid.common.ActivityUtils;
import com.netease.mobidroid.common.FragmentUtils;
import com.netease.mobidroid.common.Logger;
import com.netease.mobidroid.event.EventTracker;
import com.netease.mobidroid.event.ViewEvent;
import com.netease.mobidroid.pageview.PageTracker;

import java.util.HashMap;
import java.util.Map;

public class PluginAgent {

    private static final String EXCEPTION_TAG = "DA.Agent.Exception";

    /**
     * Does nothing for a null view, when batch mode is off, or before EventTracker.instance
     * exists. The event is labeled with the canonical class name of the view's Context; properties
     * may be null.
     */
    private static void trackView(View view, int eventState, Map<String, String> properties) {
        if (view == null || !DAConfig.getInstance().isBatchEnabled() || EventTracker.instance == null) {
            return;
        }

        ViewEvent viewEvent = new ViewEvent(view, view.getContext().getClass().getCanonicalName());
        viewEvent.setProperties(properties);

        EventTracker.instance.track(viewEvent, eventState);
    }

    /**
     * A plain view click reports state 11 with no extra properties.
     */
    public static void onClick(View view) {
        try {
            trackView(view, 11, null);
        } catch (Throwable throwable) {
            Logger.debug(EXCEPTION_TAG, throwable.getMessage());
        }
    }

    /**
     * Only AlertDialog clicks that come through a DialogInterface.OnClickListener are tracked.
     * When which names no button, for example a list item index, getButton returns null and
     * trackView drops the event.
     */
    public static void onClick(Object thiz, DialogInterface dialog, int which) {
        try {
            if (!((thiz instanceof DialogInterface.OnClickListener) && (dialog instanceof AlertDialog))) {
                return;
            }

            AlertDialog alertDialog = (AlertDialog) dialog;
            Button alertButton = alertDialog.getButton(which);

            Map<String, String> properties = new HashMap<>();
            properties.put(Constants.WHICH_KEY, String.valueOf(which));

            trackView(alertButton, 11, properties);

        } catch (Throwable throwable) {
            Logger.debug(EXCEPTION_TAG, throwable.getMessage());
        }
    }

    /**
     * Also accepts an OnItemSelectedListener, because onItemSelected forwards here. A Spinner
     * reports itself with state 11 and no properties. Any other adapter view reports the clicked
     * row with state 12, so position 3 and id 42 give {position=3, id=42}.
     */
    public static void onItemClick(Object thiz, AdapterView parent, View view, int position, long id) {
        try {
            if (!(thiz instanceof AdapterView.OnItemClickListener
                    || thiz instanceof AdapterView.OnItemSelectedListener)) {
                return;
            }

            if ((parent instanceof android.widget.Spinner)) {
                trackView(parent, 11, null);
            } else {

                Map<String, String> properties = new HashMap<>();
                properties.put(Constants.POSITION_KEY, String.valueOf(position));
                properties.put(Constants.ID_VALUE_KEY, String.valueOf(id));
                trackView(view, 12, properties);
            }
        } catch (Throwable throwable) {
            Logger.debug(EXCEPTION_TAG, throwable.getMessage());
        }
    }

    /**
     * A selection is tracked exactly like an item click, including the Spinner case.
     */
    public static void onItemSelected(Object thiz, AdapterView parent, View view, int position, long id) {
        PluginAgent.onItemClick(thiz, parent, view, position, id);
    }

    /**
     * A group click reports the group row with state 13 and the group position and id as strings.
     */
    public static void onGroupClick(Object thiz, ExpandableListView parent, View view, int groupPosition, long id) {
        try {
            if ((thiz instanceof ExpandableListView.OnGroupClickListener) && parent instanceof ExpandableListView) {
                Map<String, String> properties = new HashMap<>();
                properties.put(Constants.GROUP_POSITION_KEY, String.valueOf(groupPosition));
                properties.put(Constants.ID_VALUE_KEY, String.valueOf(id));
                trackView(view, 13, properties);
            }
        } catch (Throwable throwable) {
            Logger.debug(EXCEPTION_TAG, throwable.getMessage());
        }
    }

    /**
     * A child click reports state 14 with both positions. ID_KEY equals ID_VALUE_KEY, so the id
     * lands under "id" as in the other hooks.
     */
    public static void onChildClick(Object thiz, ExpandableListView parent, View view, int groupPosition,
                                    int childPosition, long id) {

        try {
            if ((thiz instanceof ExpandableListView.OnChildClickListener) && parent instanceof ExpandableListView) {
                Map<String, String> properties = new HashMap<>();
                properties.put(Constants.GROUP_POSITION_KEY, String.valueOf(groupPosition));
                properties.put(Constants.CHILD_POSITION_KEY, String.valueOf(childPosition));
                properties.put(Constants.ID_KEY, String.valueOf(id));
                trackView(view, 14, properties);
            }
        } catch (Throwable throwable) {
            Logger.debug(EXCEPTION_TAG, throwable.getMessage());
        }
    }

    /**
     * Only the end of a seek-bar drag is tracked, once per touch, and no progress value is sent.
     */
    public static void onStopTrackingTouch(Object thiz, SeekBar seekBar) {
        try {
            if (thiz instanceof SeekBar.OnSeekBarChangeListener) {
                trackView(seekBar, 11, null);
            }
        } catch (Throwable throwable) {
            Logger.debug(EXCEPTION_TAG, throwable.getMessage());
        }
    }

    /**
     * Ratings set from code (fromUser false) are skipped, so FROM_USER_KEY always carries "true";
     * a rating of 3.5 is stored as "3.5".
     */
    public static void onRatingChanged(Object thiz, RatingBar ratingBar, float rating, boolean fromUser) {
        try {
            if ((thiz instanceof RatingBar.OnRatingBarChangeListener) && fromUser) {
                Map<String, String> properties = new HashMap<>();
                properties.put(Constants.RATING_VALUE_KEY, String.valueOf(rating));
                properties.put(Constants.FROM_USER_KEY, String.valueOf(fromUser));
                trackView(ratingBar, 3, properties);
            }
        } catch (Throwable throwable) {
            Logger.debug(EXCEPTION_TAG, throwable.getMessage());
        }
    }

    /**
     * The checked id is turned into a resource id name by ActivityUtils.getIdName, using the
     * application context, and the group itself is reported with state 4.
     */
    public static void onCheckedChanged(Object thiz, RadioGroup group, int checkedId) {
        try {
            if (thiz instanceof RadioGroup.OnCheckedChangeListener) {
                Map<String, String> properties = new HashMap<>();
                properties.put(Constants.CHECKED_ID_KEY, ActivityUtils.getIdName(group.getContext().getApplicationContext(), checkedId));
                trackView(group, 4, properties);
            }
        } catch (Throwable throwable) {
            Logger.debug(EXCEPTION_TAG, throwable.getMessage());
        }
    }

    /**
     * A compound button also reports state 4, with "YES" or "NO" as its state.
     */
    public static void onCheckedChanged(Object thiz, CompoundButton buttonView, boolean isChecked) {
        try {
            if (thiz instanceof CompoundButton.OnCheckedChangeListener) {
                Map<String, String> properties = new HashMap<>();
                properties.put(Constants.SWITCH_STATE_KEY, isChecked ? "YES" : "NO");
                trackView(buttonView, 4, properties);
            }
        } catch (Throwable throwable) {
            Logger.debug(EXCEPTION_TAG, throwable.getMessage());
        }
    }

    private static final String FRAGMENT_LIFECYCLE_TAG = "DA.FragmentLifeCycle";

    /**
     * Reports a page start only for a fragment that passes the visibility filter; an object that
     * is neither a platform nor an AndroidX fragment is ignored.
     */
    public static void onFragmentResume(Object fragment) {
        if (fragment instanceof Fragment) {
            Fragment f = (Fragment) fragment;
            if (!PluginAgent.isFragmentVisible(f)) {
                return;
            }
            if (PageTracker.instance != null) {
                PageTracker.instance.onPageStart(f);
            }
            Logger.info(FRAGMENT_LIFECYCLE_TAG, "onFragmentResume: " + fragment);
        } else if (FragmentUtils.isAndroidXFragment(fragment)) {
            androidx.fragment.app.Fragment v4fragment = (androidx.fragment.app.Fragment) fragment;
            if (!isV4FragmentVisible(v4fragment)) {
                return;
            }
            if (PageTracker.instance != null) {
                PageTracker.instance.onPageStart(v4fragment);
            }
            Logger.info(FRAGMENT_LIFECYCLE_TAG, "onV4FragmentResume: " + fragment);
        }
    }

    /**
     * Uses the same visibility filter as onFragmentResume, so a fragment skipped on resume is also
     * skipped on pause, provided its id, hint and hidden state did not change in between.
     */
    public static void onFragmentPause(Object fragment) {
        if (fragment instanceof Fragment) {
            Fragment f = (Fragment) fragment;
            if (!PluginAgent.isFragmentVisible(f)) {
                return;
            }
            if (PageTracker.instance != null) {
                PageTracker.instance.onPageEnd(f);
            }
            Logger.info(FRAGMENT_LIFECYCLE_TAG, "onFragmentPause: " + fragment);
        } else if (FragmentUtils.isAndroidXFragment(fragment)) {
            androidx.fragment.app.Fragment v4fragment = (androidx.fragment.app.Fragment) fragment;
            if (!isV4FragmentVisible(v4fragment)) {
                return;
            }
            if (PageTracker.instance != null) {
                PageTracker.instance.onPageEnd(v4fragment);
            }
            Logger.info(FRAGMENT_LIFECYCLE_TAG, "onV4FragmentPause: " + fragment);
        }
    }

    private static final String FRAGMENT_AGENT_TAG = "DA.FragmentAgent";

    /**
     * A fragment counts as visible only if it has a nonzero id, is not hidden, has its
     * user-visible hint set, and every ancestor passes the same test; the recursion stops at a
     * fragment with no parent. An id of 0 means the fragment was added with no container or layout
     * id.
     */
    private static boolean isV4FragmentVisible(androidx.fragment.app.Fragment fragment) {
        if (fragment.getId() == 0) {
            Logger.debug(FRAGMENT_AGENT_TAG, "skip non-id v4fragment " + fragment);
            return false;
        }
        if (fragment.isHidden()) {
            Logger.debug(FRAGMENT_AGENT_TAG, "skip hidden v4fragment " + fragment);
            return false;
        }
        if (!fragment.getUserVisibleHint()) {
            Logger.debug(FRAGMENT_AGENT_TAG, "skip !userVisibleHint v4fragment " + fragment);
            return false;
        }
        androidx.fragment.app.Fragment parentFragment = fragment.getParentFragment();
        boolean parentVisible = parentFragment == null || isV4FragmentVisible(parentFragment);
        if (!parentVisible) {
            Logger.debug(FRAGMENT_AGENT_TAG, "skip !visible parent v4fragment " + fragment);
            return false;
        }
        return true;
    }

    private static boolean isFragmentVisible(Fragment fragment) {
        // setUserVisibleHint exists on platform fragments only from API 15, so on older devices no
        // fragment counts as visible.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            return false;
        }
        if (fragment.getId() == 0) {
            Logger.debug(FRAGMENT_AGENT_TAG, "skip non-id fragment " + fragment);
            return false;
        }
        if (fragment.isHidden()) {
            Logger.debug(FRAGMENT_AGENT_TAG, "skip hidden fragment " + fragment);
            return false;
        }
        if (!fragment.getUserVisibleHint()) {
            Logger.debug(FRAGMENT_AGENT_TAG, "skip !userVisibleHint fragment " + fragment);
            return false;
        }
        boolean parentVisible = true;
        // getParentFragment exists only from API 17; below that, the parent is treated as visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Fragment parentFragment = fragment.getParentFragment();
            if (parentFragment != null) {
                parentVisible = isFragmentVisible(parentFragment);
            }
        }
        if (!parentVisible) {
            Logger.debug(FRAGMENT_AGENT_TAG, "skip !visible parent fragment " + fragment);
            return false;
        }
        return true;
    }

    /**
     * Reports a start or end only for a fragment that is already resumed. A not-yet-resumed
     * fragment is only logged, because onFragmentResume reports it once it resumes. The hint or
     * hidden state has already changed when this runs, so an end is handed on without the
     * visibility check, and PageTracker ends only a page it started.
     */
    public static void setFragmentUserVisibleHint(Object fragment, boolean isVisibleToUser) {
        try {
            // On devices below API 15, a platform fragment fails this test and also the AndroidX
            // test below, so nothing is reported.
            if (fragment instanceof Fragment && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                if (((Fragment) fragment).isResumed()) {//fragment已经onResume
                    //当前页面及父容器均visible，此时是页面切换
                    if (!isVisibleToUser || PluginAgent.isFragmentVisible(((Fragment) fragment))) {
                        Logger.debug(FRAGMENT_AGENT_TAG, "@isVisibleToUser = " + isVisibleToUser + " , @isResumed = true " + "@fragment = " + fragment);
                        if (PageTracker.instance != null) {
                            if (isVisibleToUser) {
                                PageTracker.instance.onPageStart(((Fragment) fragment));
                            } else {
                                PageTracker.instance.onPageEnd(((Fragment) fragment));
                            }
                        }
                    }
                } else {
                    Logger.debug(FRAGMENT_AGENT_TAG, "@isVisibleToUser = " + isVisibleToUser + " , @isResumed = false " + "@fragment = " + fragment);
                }
            } else if (fragment != null && fragment instanceof androidx.fragment.app.Fragment) {
                if (((androidx.fragment.app.Fragment) fragment).isResumed()) {//fragment已经onResume
                    //当前页面及父容器均visible，此时是页面切换
                    if (!isVisibleToUser || PluginAgent.isV4FragmentVisible(((androidx.fragment.app.Fragment) fragment))) {
                        Logger.debug(FRAGMENT_AGENT_TAG, "@isVisibleToUser = " + isVisibleToUser + " , @isResumed = true " + "@v4fragment = " + fragment);
                        if (PageTracker.instance != null) {
                            if (isVisibleToUser) {
                                PageTracker.instance.onPageStart(((androidx.fragment.app.Fragment) fragment));
                            } else {
                                PageTracker.instance.onPageEnd(((androidx.fragment.app.Fragment) fragment));
                            }
                        }
                    }
                } else {
                    Logger.debug(FRAGMENT_AGENT_TAG, "@isVisibleToUser = " + isVisibleToUser + " , @isResumed = false " + "@v4fragment = " + fragment);
                }
            }
        } catch (Throwable throwable) {
            Logger.debug(FRAGMENT_AGENT_TAG, throwable.getLocalizedMessage());
        }
    }

    public static void onFragmentHiddenChanged(Object fragment, boolean hidden) {
        // hidden is inverted, so hiding a fragment reports a page end and showing it reports a
        // start, under the same resumed and visibility rules as the hint hook.
        PluginAgent.setFragmentUserVisibleHint(fragment, !hidden);
    }
}
