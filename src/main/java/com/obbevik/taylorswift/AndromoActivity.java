/*
 * Base activity for the app's screens; each screen supplies its layout through the abstract
 * setContentView(), and the base then configures the support action bar from its overridable
 * flags. After creation the base posts one call to onDelayedAdLoad on the main looper and cancels
 * that call in onDestroy. In onPostCreate it reads the theme's primary colour and passes it to
 * onToolbarSwatchReady. ParentChecker is a separate helper that answers whether up navigation has
 * a target, using the activity's getParentClassNamesArray and the package manager.
 */
package com.obbevik.taylorswift;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the screens: sets the content view, the toolbar (title, up when a parent is reachable),
 * hands the theme's toolbar colours to onToolbarSwatchReady and calls onDelayedAdLoad once after
 * creation.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Bound to the main looper, so the posted runnable runs on the UI thread after the current
     * main-thread work has finished.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Kept as a field so that onDestroy can remove exactly this callback if it has not yet run.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether up navigation has somewhere to go: the activity is not the root of its task
     * (something opened it) and one of its parent class names is another activity declared in the
     * manifest. The screens pass their navigation style ("material"), which does not change the
     * answer here.
     */
    public static class ParentChecker {
        /**
         * Returns false for anything that is not an AndromoActivity, because only that class
         * provides the parent list.
         */
        public boolean isReachable(Activity activity, String style) {
            if (activity.isTaskRoot() || !(activity instanceof AndromoActivity)) {
                return false;
            }
            // The base class returns an empty array, so the loop does nothing and the answer is
            // false unless a screen overrides getParentClassNamesArray.
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents == null) {
                return false;
            }
            for (String name : parents) {
                // Null entries and the activity's own class are skipped, so a screen cannot count
                // itself as its own parent.
                if (name == null || name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // getActivityInfo throws NameNotFoundException when no such component exists,
                    // so the first name that resolves to a declared activity ends the search with
                    // true.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app.
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkChecks.init(this);
        setContentView();
        // The action bar is read only after the screen's layout is set, because that layout is in
        // place before the bar is configured.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The up arrow appears only when isParentReachable() returns true; the base
                // returns false, so screens must override it to get the arrow.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // Posting the callback instead of calling it directly defers onDelayedAdLoad until
        // onCreate and the rest of the current main-thread work have returned.
        handler.post(delayedAdLoad);
    }

    /**
     * Runs after the screen's onCreate, once its controls exist: the toolbar colour and the icon
     * colour that contrasts with it.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = ThemeAttrs.getColor(this, R.attr.colorPrimary);
        onToolbarSwatchReady(toolbarColor, ThemeAttrs.getIconColor(toolbarColor));
    }

    @Override
    protected void onDestroy() {
        // Removing the pending callback prevents onDelayedAdLoad from running on an activity that
        // is destroyed before the post is handled.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Up returns to the parent that opened this screen. */
    @Override
    public boolean onSupportNavigateUp() {
        // Returning true tells AppCompat that up navigation was handled here.
        finish();
        return true;
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /** The toolbar colour and the colour for text and icons on it; -1 means none. */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /** Called once, after creation, when the main looper has run the start-up work. */
    public void onDelayedAdLoad() {
    }

    /**
     * Called by the screens after they inflated their own items. The base adds no items of its
     * own, so the flag (false from every screen) changes nothing here.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // Delegates to the framework's default, which returns true so that the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null" rather than throwing.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        // The base returns false, so up is hidden unless a screen overrides this.
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }
}
