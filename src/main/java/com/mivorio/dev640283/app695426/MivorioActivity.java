package com.mivorio.dev640283.app695426;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base activity of the screens: it sets the content view through the screen's setContentView()
 * hook, titles the action bar and offers Up to the parent named by getParentClassNamesArray().
 */
public abstract class MivorioActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called with the colours of a header image's swatch; -1 means no colour.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * The screen has inflated its own menu; showBaseItems is false when it wants no other items.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = ActivityHelper.getParentClass(this);
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Answers whether a screen's parent can be reached in the given UI style.
     */
    public static class ActivityHelper {
        /**
         * True when the screen names a parent activity of this app and the style is available:
         * "material" needs Android 5.0 or later.
         */
        public boolean isReachable(Activity activity, String style) {
            boolean styleAvailable = !"material".equals(style)
                    || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
            return styleAvailable && getParentClass(activity) != null;
        }

        static Class<?> getParentClass(Activity activity) {
            if (activity instanceof MivorioActivity) {
                String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
                if (names != null && names.length > 0) {
                    try {
                        return Class.forName(names[0]);
                    } catch (ClassNotFoundException e) {
                        return null;
                    }
                }
            }
            return null;
        }
    }
}
