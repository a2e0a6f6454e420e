/*
 * Checks under Robolectric that the app starts, that the launcher lists the screens from its
 * string array and opens the first one, that up navigation on that screen returns to the launcher,
 * and how the two custom views measure and record drawing limits. The view tests build their views
 * in code, with attributes from Robolectric's attribute set builder and a 200x100 bitmap drawable,
 * so each expected size can be worked out from a 2:1 ratio. The up test creates an AppHost first,
 * so the opened screen can bind to the real AudioService and have its started services run by
 * host.run().
 */
package com.mivorio.dev640283.app695426;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.ActionBar;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsAndLauncherListsTheScreens() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
        MainDashboardActivity launcher = Robolectric.setupActivity(MainDashboardActivity.class);
        ListView list = list(launcher);
        String[] screens = launcher.getResources().getStringArray(R.array.activity_000_screens);
        // The launcher shows one row per entry of the array, so adding a screen to the array adds
        // a row, and row 0 carries the first screen's title.
        assertEquals(screens.length, list.getAdapter().getCount());
        assertEquals(launcher.getString(R.string.Audio217298_activity_title), list.getAdapter().getItem(0));
    }

    @Test
    public void aTapOpensTheScreenAndUpComesBack() {
        // The host must exist before the screen is set up: its constructor registers the
        // AudioService binder for bindService, so the screen's bind succeeds.
        AppHost host = new AppHost();
        MainDashboardActivity launcher = Robolectric.setupActivity(MainDashboardActivity.class);
        ListView list = list(launcher);
        // The click only records the started intent on the shadow; getNextStartedActivity then
        // returns it instead of a running screen.
        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio217298.class.getName(), opened.getComponent().getClassName());

        // The screen is built from the intent the launcher sent, so whatever that intent carries
        // reaches the screen as it would on a device.
        Audio217298 screen = Robolectric.buildActivity(Audio217298.class, opened).setup().get();
        host.run();
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // android.R.id.home is the up button's item; the test expects both an explicit start of
        // the launcher and the screen finishing.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainDashboardActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aspectRatioImageViewMeasuresByItsFitMode() {
        // fitMode "width": the width is kept and the height follows the drawable (200x100).
        AspectRatioImageView byWidth = imageView("width");
        // Width is EXACTLY 300, so the height follows the 2:1 drawable: 300 * 100 / 200 = 150.
        byWidth.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, byWidth.getMeasuredWidth());
        assertEquals(150, byWidth.getMeasuredHeight());

        // fitMode "width|height": the drawable is fitted into both bounds, keeping its ratio.
        AspectRatioImageView both = imageView("width|height");
        // Both bounds are AT_MOST 300: width allows a scale of 300 / 200 = 1.5, height allows 300
        // / 100 = 3, the smaller wins, giving 300x150.
        both.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // fitMode "height" with a parent limit: half the parent's 400 px height bounds it.
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // The parent takes the id that fitParent names, so the view can find it as the bound for
        // its height.
        parent.setId(R.id.recycler);
        AspectRatioImageView byHeight = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, "height")
                        .addAttribute(R.attr.fitParent, "@id/recycler").addAttribute(R.attr.verticalRatio, "0.5").build());
        byHeight.setImageDrawable(new BitmapDrawable(null, Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // Tracing the expected width: the parent's 400 px times verticalRatio 0.5 gives a height
        // of 200, and the 2:1 drawable at that height is 200 * 200 / 100 = 400 wide.
        parent.addView(byHeight, new FrameLayout.LayoutParams(-2, 400));
        // The parent is never measured or laid out here, so its layout params are the only place
        // its 400 px height is given.
        parent.setLayoutParams(new FrameLayout.LayoutParams(-1, 400));
        byHeight.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        assertEquals(400, byHeight.getMeasuredWidth());
    }

    @Test
    public void maxTextureSizeLayoutRecordsTheLimitsOnce() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(RuntimeEnvironment.getApplication(), null);
        // Gives the layout a 10x10 size before it is drawn.
        layout.layout(0, 0, 10, 10);
        // Before its first draw the layout must not have set willNotDraw, or its draw code would
        // not be run.
        assertFalse(layout.willNotDraw());
        // The canvas reports a 2048x4096 limit, which the asserts expect to find in TextureLimits
        // after this single draw.
        layout.draw(new HardwareCanvas(2048, 4096));
        assertEquals(2048, TextureLimits.maxWidth);
        assertEquals(4096, TextureLimits.maxHeight);
        // After the first draw the layout asks not to be drawn again.
        assertTrue(layout.willNotDraw());
    }

    private static AspectRatioImageView imageView(String fitMode) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, fitMode).build());
        view.setImageDrawable(new BitmapDrawable(null, Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    static ListView list(MainDashboardActivity launcher) {
        return (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Backed by a 10x10 bitmap only so that the Canvas has a target; it reports hardware
     * acceleration and returns the limits it was given as its maximum bitmap size.
     */
    private static final class HardwareCanvas extends Canvas {
        private final int maxWidth;
        private final int maxHeight;

        HardwareCanvas(int maxWidth, int maxHeight) {
            super(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }

        @Override
        public boolean isHardwareAccelerated() {
            return true;
        }

        @Override
        public int getMaximumBitmapWidth() {
            return maxWidth;
        }

        @Override
        public int getMaximumBitmapHeight() {
            return maxHeight;
        }
    }
}
