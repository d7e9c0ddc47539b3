/*
 * Sizes an ImageView from its drawable's intrinsic proportions and can cap the available space by
 * a scaled size of a chosen ancestor. The constructor reads the scaling flags, the reference
 * ancestor id and two ratios from XML attributes once. onMeasure takes the parent's size less
 * padding, applies the ancestor cap, and picks a sizing mode before passing fixed measure specs to
 * ImageView. With no drawable or no flag set, ImageView measures unchanged.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final int ratioViewId;
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    private final double widthRatio, heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0 /* defStyle */);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        final int scaleFlags = typedArray.getInt(R.styleable.AspectRatioImageView_aspectScale, 0);
        // Bit value 1 makes height follow width and bit value 2 makes width follow height; a value
        // of 3 sets both and fits the whole image inside the box.
        useWidthRatio = (scaleFlags & 0x00000001) == 1;
        useHeightRatio = (scaleFlags & 0x00000002) == 2;
        // NO_ID means no reference view, so the ancestor cap is skipped.
        ratioViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        // Multipliers on the reference ancestor's size; when both are 1.0 the ancestor cap is
        // skipped even if a reference view is set.
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f /* default */);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f /* default */);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Space left for image content: the spec size less padding, kept as a double so the ratio
        // maths avoids integer rounding until the final sizes.
        double desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        if (ratioViewId != View.NO_ID && (widthRatio != 1.0f || heightRatio != 1.0f)) {
            ViewParent parent = getParent();
            // Walks up to the nearest ancestor with the matching id; only the first match counts,
            // and a non-View parent such as the view root ends the search with no cap.
            while (parent != null && parent instanceof View) {
                final View v = (View) parent;
                if (v.getId() == ratioViewId) {
                    ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive fixed layout width is used first; for match_parent or
                        // wrap_content, which are not positive, the ancestor's last measured width
                        // is used. Example: a 1000 px ancestor, widthRatio 0.5 and 20 px padding
                        // give a cap of 480.
                        final double ratioWidth = ((layoutParams.width > 0) ? layoutParams.width : v.getMeasuredWidth()) * widthRatio - paddingWidth;
                        final double ratioHeight = ((layoutParams.height > 0) ? layoutParams.height * heightRatio : v.getMeasuredHeight() * heightRatio) - paddingHeight;
                        // The cap can only shrink the space; a result of zero or less, as when
                        // padding exceeds the scaled size, is ignored.
                        if (ratioWidth > 0 && desiredWidth > ratioWidth) {
                            desiredWidth = ratioWidth;
                        }
                        if (ratioHeight > 0 && desiredHeight > ratioHeight) {
                            desiredHeight = ratioHeight;
                        }
                    }
                    break;
                }
                parent = parent.getParent();
            }
        }

        final Drawable d = getDrawable();
        if (d != null) {
            if (useWidthRatio && useHeightRatio) {
            	final double imageWidth = d.getIntrinsicWidth();
            	final double imageHeight = d.getIntrinsicHeight();
            	if (imageWidth > 0 && imageHeight > 0) {
                    // Scale to fit image inside the boundaries of the view.
                    final double scaleFactorX = Math.abs(desiredWidth / imageWidth);
                    final double scaleFactorY = Math.abs(desiredHeight / imageHeight);
                    final double scaleFactor = Math.min(scaleFactorX, scaleFactorY);
                    // Example: 300x400 of content space and a 100x50 image give factors 3 and 8;
                    // the smaller, 3, yields 300x150, then padding is added back. Adding 0.5
                    // before the int cast rounds to the nearest pixel.
                    final int width = (int)(imageWidth * scaleFactor + 0.5) + paddingWidth;
                    final int height = (int)(imageHeight * scaleFactor + 0.5) + paddingHeight;
                    super.onMeasure(
                    		MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    		MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            	} else {
            		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            	}
	        } else if (useWidthRatio) {
            	final double imageWidth = d.getIntrinsicWidth();
				final double imageHeight = d.getIntrinsicHeight();
	            if (imageWidth > 0) {
	                // The incoming width spec is kept and only height is fixed; 300 px of content
	                // width and a 100x50 image give round(300*50/100) = 150 plus vertical padding.
	                final int target = (int)(0.5 + (desiredWidth * imageHeight) / imageWidth) + paddingHeight;
	                super.onMeasure(
	                		widthMeasureSpec,
	            			MeasureSpec.makeMeasureSpec(target, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
            } else if (useHeightRatio) {
            	final double imageWidth = d.getIntrinsicWidth();
				final double imageHeight = d.getIntrinsicHeight();
	            if (imageHeight > 0) {
	                // Mirror of the width case: width comes from the available height and the
	                // height spec passes through unchanged.
	                final int target = (int)(0.5 + (desiredHeight * imageWidth) / imageHeight) + paddingWidth;
	                super.onMeasure(
	                		MeasureSpec.makeMeasureSpec(target, MeasureSpec.EXACTLY),
	            			heightMeasureSpec);
	            } else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            }
	        } else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	}
    }
}
