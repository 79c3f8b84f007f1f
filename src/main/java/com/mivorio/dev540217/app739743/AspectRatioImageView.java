/*
 * Measures an ImageView so its size follows the drawable's aspect ratio. The constructor reads
 * from XML attributes which dimension to derive, an optional ancestor id and width and height
 * ratios. onMeasure first caps the available space by a fraction of that ancestor's size, then
 * scales the drawable's intrinsic size into EXACTLY specs that it hands to ImageView's own
 * measuring. When there is no drawable, no flag or no usable intrinsic size, the incoming specs
 * pass through unchanged.
 */
package com.mivorio.dev540217.app739743;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustHeight;
    private final boolean adjustWidth;
    private final double heightRatio;
    private final int targetViewId;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bit mask: bit 1 sets adjustWidth and bit 2 sets adjustHeight,
        // so 3 sets both and the default 0 sets neither.
        this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_arivA_adjust, 0) & 1) == 1;
        this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_arivA_adjust, 0) & 2) == 2;
        // View.NO_ID means no target ancestor, which skips the ancestor bound.
        this.targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_arivB_targetView, View.NO_ID);
        // Both ratios default to 1.0, and while both stay 1.0 onMeasure skips the ancestor walk
        // even when a target id is set.
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_arivC_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_arivD_heightRatio, 1.0f);
        // Recycling hands the TypedArray back to the framework, so every attribute is read before
        // this call.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        double maxWidth;
        double maxHeight;
        ViewGroup.LayoutParams layoutParams;
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingx = getPaddingLeft() + getPaddingRight();
        int paddingy = getPaddingTop() + getPaddingBottom();
        // Available sizes are the spec sizes minus padding, and they go negative when the padding
        // is larger than the spec size.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingx;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingy;
        if (!(this.targetViewId == View.NO_ID || (this.widthRatio == 1.0d && this.heightRatio == 1.0d))) {
            // Climbs the parents until one has targetViewId; the first match ends the walk whether
            // or not it has layout params.
            View view = (View) getParent();
            while (view != null) {
                if (view.getId() == this.targetViewId) {
                    layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive layout width is a fixed size; 0 or a negative constant such
                        // as MATCH_PARENT falls back to the measured width. For example, fixed
                        // width 400 with widthRatio 0.5 and padding 20 gives maxWidth 180.
                        if (layoutParams.width > 0) {
                            maxWidth = (layoutParams.width * this.widthRatio) - paddingx;
                        } else {
                            maxWidth = (view.getMeasuredWidth() * this.widthRatio) - paddingx;
                        }
                        if (layoutParams.height > 0) {
                            maxHeight = (layoutParams.height * this.heightRatio) - paddingy;
                        } else {
                            maxHeight = (view.getMeasuredHeight() * this.heightRatio) - paddingy;
                        }
                        // The ancestor bound only shrinks the available size and is ignored unless
                        // positive: available width 280 with maxWidth 180 becomes 180, while a
                        // maxWidth of 300 leaves 280.
                        if (maxHeight > 0.0d && availableHeight > maxHeight) {
                            availableHeight = maxHeight;
                        }
                        if (maxWidth > 0.0d && availableWidth > maxWidth) {
                            availableWidth = maxWidth;
                        }
                    }
                    break;
                } else {
                    view = (View) view.getParent();
                }
            }

        }
        Drawable d = getDrawable();
        if (d != null) {
            double dWidth;
            double dHeight;
            double aspectRatio;
            // Scales to fit both bounds: bounds 300x200 with a 100x100 drawable give scale 2 and
            // 200x200 plus padding. + 0.5 rounds to nearest.
            if (this.adjustWidth && this.adjustHeight) {
                dWidth = d.getIntrinsicWidth();
                dHeight = d.getIntrinsicHeight();
                // A drawable without an intrinsic size reports -1 here, so scaling is skipped and
                // ImageView measures normally.
                if (dWidth <= 0.0d || dHeight <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // Math.abs keeps the scale non-negative when padding pushes an available size
                    // below zero, and taking the smaller scale makes the drawable fit both bounds.
                    aspectRatio = Math.min(Math.abs(availableWidth / dWidth), Math.abs(availableHeight / dHeight));
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((aspectRatio * dWidth) + 0.5d)) + paddingx, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) ((dHeight * aspectRatio) + 0.5d)) + paddingy, MeasureSpec.EXACTLY));
                }
            } else if (this.adjustWidth) {
                // The width flag alone keeps the incoming width spec and derives the height from
                // the available width: a 200x100 drawable with 300 available gives height 150 plus
                // vertical padding.
                dWidth = d.getIntrinsicWidth();
                dHeight = d.getIntrinsicHeight();
                if (dWidth > 0.0d) {
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (((dHeight * availableWidth) / dWidth) + 0.5d)) + paddingy, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.adjustHeight) {
                // The height flag alone mirrors this by deriving the width from the available
                // height: a 100x200 drawable with 300 available gives width 150 plus horizontal
                // padding.
                dWidth = d.getIntrinsicWidth();
                dHeight = d.getIntrinsicHeight();
                if (dHeight > 0.0d) {
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (((dWidth * availableHeight) / dHeight) + 0.5d)) + paddingx, MeasureSpec.EXACTLY), heightMeasureSpec);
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
