package com.mivorio.dev640283.app695426;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Layout that reads the hardware canvas's maximum bitmap size on its first draw and stores it in
 * TextureLimits.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {
    /**
     * @param   context The Context the view is running in, through which it can
     *          access the current theme, resources, etc.
     * @param   attrs The attributes of the XML tag that is inflating the view.
     * @see View#View(Context, AttributeSet)
     */
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default. Without this, the limits would never be recorded.
        setWillNotDraw(false);
    }

    /**
     * @param   context The Context the view is running in, through which it can
     *          access the current theme, resources, etc.
     * @param   attrs The attributes of the XML tag that is inflating the view.
     * @param   defStyle An attribute in the current theme that contains a reference to a style resource
     *          that supplies default values for the view. Can be 0 to not look for defaults.
     * @see View#View(Context, AttributeSet, int)
     */
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Record the hardware canvas's maximum bitmap size, then stop drawing
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                && canvas.isHardwareAccelerated()) {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // Even on a software canvas, drawing stops here, so the limits are read at most once.
        setWillNotDraw(true);
    }
}
