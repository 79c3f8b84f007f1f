/*
 * Screen base class. onCreate calls the abstract setContentView hook and then, when a subclass
 * enables the toolbar, finds R.id.toolbar and makes it the support action bar, showing Up only
 * when isParentReachable is true. Pressing Up finishes a detail screen or otherwise returns to
 * Activity000. The remaining protected methods are defaults that subclasses override.
 */
package com.mivorio.dev540217.app739743;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: sets the layout through the setContentView() hook, installs the toolbar
 * as the support action bar and handles Up to the launcher.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether the launcher lists an activity, so that Up can lead back to it.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /**
         * True only for a MivorioActivity with flavour "material" whose getParentClassNamesArray
         * lists its own class name; the base array is empty, so the base answer is false.
         */
        public boolean isReachable(Activity activity, String flavour) {
            if (!(activity instanceof MivorioActivity) || !"material".equals(flavour)) {
                return false;
            }
            String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
            return Arrays.asList(names).contains(activity.getClass().getName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById can find the toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without the toolbar id keeps the default action bar, and
            // getSupportActionBar is only dereferenced after setSupportActionBar.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The base computes no swatch: -1 means none, and the screens take their colours from the
        // toolbar theme.
        onToolbarSwatchReady(-1, -1);
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // Ignores the inflater and flag and defers to the framework's menu creation.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only when reachable; otherwise the framework handles it.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            if (isDetailActivity()) {
                finish();
            } else {
                Intent intent = new Intent(this, Activity000.class);
                // CLEAR_TOP makes an existing Activity000 in the task come to the front and
                // finishes the screens above it, instead of stacking another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return new ParentChecker().isReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Off by default, so the toolbar is set up only in screens that override this.
     */
    protected boolean isToolbarEnabled() {
        return false;
    }

    protected void onToolbarSwatchReady(int toolbarColor, int secondaryColor) {
    }

    protected boolean isDetailActivity() {
        return false;
    }
}
