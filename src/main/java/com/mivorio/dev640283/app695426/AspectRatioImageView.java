/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, optionally capped by a chosen
 * ancestor view. The constructor reads a flags attribute, an ancestor id and two ratios once, into
 * final fields. onMeasure turns the incoming specs, minus padding, into a maximum content box. If
 * an ancestor is configured, it shrinks that box to a fraction of the ancestor's size. It then
 * hands EXACTLY specs for the derived sides to ImageView's onMeasure. With no drawable or no flags
 * set, ImageView measures unchanged.
 */
package com.mivorio.dev640283.app695426;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Id of the ancestor that caps this view's size. The default of -1 turns the ancestor search
     * off.
     */
    private final int ratioParentId;
    private final boolean widthFromRatio;
    private final boolean heightFromRatio;
    /**
     * Fractions of the ancestor's width and height, each defaulting to 1.0. When both stay 1.0,
     * the ancestor is ignored even if its id is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, AppResources.styleable.AspectRatioImageView, defStyle, 0);
        // Attribute 0 is a bit set. Bit 0x1 alone derives height from the available width, 0x2
        // alone derives width from the available height, and both together (value 3) fit the
        // drawable inside the box.
        widthFromRatio = (a.getInt(0, 0) & 0x1) == 0x1;
        heightFromRatio = (a.getInt(0, 0) & 0x2) == 0x2;
        ratioParentId = a.getResourceId(1, -1);
        widthRatio = a.getFloat(2, 1.0f);
        heightRatio = a.getFloat(3, 1.0f);

        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Padding is removed here so the ratio math works on the content area, and it is added
        // back when the exact specs are built.
        final int calcW = getPaddingLeft() + getPaddingRight();
        final int calcH = getPaddingTop() + getPaddingBottom();
        double maxW = MeasureSpec.getSize(widthMeasureSpec) - calcW;
        double maxH = MeasureSpec.getSize(heightMeasureSpec) - calcH;

        if ((ratioParentId != -1) && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parentView = getParent() instanceof View ? (View)getParent() : null;
            // Walks up the parents until the view with ratioParentId is found or a non-View parent
            // ends the walk. Only the first match is used.
            while (parentView != null) {
                if (parentView.getId() == ratioParentId) {
                    final ViewGroup.LayoutParams params = parentView.getLayoutParams();
                    if (params != null) {
                        final double lW;
                        // A positive width is a fixed pixel size. MATCH_PARENT and WRAP_CONTENT
                        // are negative, so they fall through to the measured width.
                        if (params.width > 0) {
                            // Width set from layout parameters
                            lW = params.width * widthRatio - calcW;
                        } else {
                            // Width is match-parent or wrap-content so use view measured dimension
                            lW = parentView.getMeasuredWidth() * widthRatio - calcW;
                        }
                        final double lH;
                        if (params.height > 0) {
                            // Height set from layout parameters
                            lH = params.height * heightRatio - calcH;
                        } else {
                            // Height is match-parent or wrap-content so use view measured dimension
                            lH = parentView.getMeasuredHeight() * heightRatio - calcH;
                        }

                        // The ancestor can only shrink the box. For example, ancestor height 400,
                        // heightRatio 0.5 and padding 20 give lH = 180, which replaces a maxH of
                        // 300. A non-positive limit, such as one from an unmeasured ancestor, is
                        // ignored.
                        if (lH > 0 && maxH > lH) {
                            maxH = lH;
                        }
                        if (lW > 0 && maxW > lW) {
                            maxW = lW;
                        }
                    }
                    break;
                }
                parentView = parentView.getParent() instanceof View ? (View)parentView.getParent() : null;
            }
        }

        final Drawable d = getDrawable();
        if (d != null) {
            if (widthFromRatio && heightFromRatio) {
                // Fit both sides while keeping the image's aspect ratio.
                final double pW = d.getIntrinsicWidth();
                final double pH = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so non-positive sizes fall back
                // to normal measuring.
                if (pW > 0 && pH > 0) {
                    // Uses the smaller fit factor so the image fills one side and stays within the
                    // other. A 200x100 drawable in a 300x300 box gives iW 1.5, iH 3 and mI 1.5, so
                    // 300x150 plus padding. The +0.5 before the int cast rounds to the nearest
                    // pixel.
                    final double iW = Math.abs(maxW / pW);
                    final double iH = Math.abs(maxH / pH);
                    final double mI = Math.min(iW, iH);
                    final int w = (int)(pW * mI + 0.5);
                    final int h = (int)(mI * pH + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w + calcW, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(h + calcH, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthFromRatio) {
                // Scale image to fit specified width by adjusting height
                final double pW = d.getIntrinsicWidth();
                if (pW > 0) {
                    // Height follows width at the drawable's ratio: maxW 300 and a 200x100
                    // drawable give nH 150. The width spec passes through untouched.
                    final int nH = (int)(maxW * d.getIntrinsicHeight() / pW + 0.5);
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(nH + calcH, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightFromRatio) {
                // Scale image to fit specified height by adjusting width
                final double pH = d.getIntrinsicHeight();
                if (pH > 0) {
                    // Mirror case: maxH 150 and a 200x100 drawable give nW 300, while the height
                    // spec passes through.
                    final int nW = (int)(d.getIntrinsicWidth() * maxH / pH + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(nW + calcW, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
