package com.albetro.QosidahLengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

// AspectRatioImageView subclasses the ImageView, to maintain the aspect
// ratio (proportions) of drawables stretched to the available space within
// rectangles that may be varied.
// It can be configured whether to vary horizontal width, vertical height or both.
// The available space is given by the layout dimensions of the view, minus its padding.
// In addition, an optional reference view can be specified by its resource id,
// together with a maximum fraction of that view's width and a maximum fraction of
// its height (both default to 1). The reference view has to be an ancestor of
// AspectRatioImageView. When at least one of the fractions differs from 1, the
// available space is further limited to those fractions of the reference view's
// dimensions (its layout dimensions if positive, else its measured ones).

public class AspectRatioImageView extends ImageView {

	/**
	 * Bit 1 of the adjust attribute; bit 2 of the same value sets adjustHeight, so 3 varies both
	 * sides and 0 neither.
	 */
	private final boolean adjustWidth;	// Whether to vary horizontal width
	private final boolean adjustHeight;	// Whether to vary vertical height
	private final int referenceViewId;	// ID value of reference view (if any)
	private final double widthRatio;	// Max. fraction of ref. view's width to use
	private final double heightRatio;	//  Max. fraction of ref. view's height to use
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Obtain the configuration parameter values indicated in AspectRatioImageView's xml layout
		final TypedArray ta =
			context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		adjustWidth = ((ta.getInt(R.styleable.AspectRatioImageView_adjust, 0)
			& 1) == 1);
		adjustHeight = ((ta.getInt(R.styleable.AspectRatioImageView_adjust, 0)
			& 2) == 2);
		// View.NO_ID means there is no reference view, and onMeasure then skips the ancestor search.
		referenceViewId = ta.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		// Called only after every value has been read, because the array must not be used once
		// recycled.
		ta.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Obtain max. width and height as specified in the layout, discarding modes (exact, at most, ...)
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int globalWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int globalHeight = MeasureSpec.getSize(heightMeasureSpec);
		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();
		// The dimensions calculated below are those of the content rectangle,
		// i.e. excluding padding spaces around the drawable
		double contentWidth = (double)MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double contentHeight = (double)MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
		// If a reference view is set and widthRatio or heightRatio differs from 1, look for the
		// ancestor whose id matches referenceViewId, and limit the dimensions to no more than
		// those fractions of the width/height of that view.
		if ((referenceViewId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			// Iterate through ancestors of this view to find the one with id matching referenceViewId
			ViewParent parent = getParent();
			// If no ancestor has the id, the loop ends at the root, whose parent is not a View,
			// and the size stays unlimited.
			while (parent instanceof View) {
				View ancestorView = (View)parent;
				if (ancestorView.getId() == referenceViewId) {
					// Found the reference view in above hierarchy. Limit the dim. to compatible value(s) if applicable
					ViewGroup.LayoutParams layoutParams = ancestorView.getLayoutParams();
					if (layoutParams != null) {
						// Only a positive layout size is an explicit one. MATCH_PARENT and
						// WRAP_CONTENT are negative, so the measured size is used instead.
						double ancestorWidth = (layoutParams.width > 0)? layoutParams.width: ancestorView.getMeasuredWidth();
						double ancestorHeight = (layoutParams.height > 0)? layoutParams.height: ancestorView.getMeasuredHeight();
						ancestorWidth *= widthRatio;
						ancestorHeight *=  heightRatio;
						// Just adjust the padding out of adjusted width/height to obtain equivalent values for the content rectangle
						ancestorWidth -= horizontalPadding;
						ancestorHeight -= verticalPadding;
						// Limits can only shrink the content and are ignored when not positive.
						// For example, ancestor width 1000, widthRatio 0.5 and padding 20 cap the
						// content width at 480.
						if ((ancestorWidth > 0) && (contentWidth > ancestorWidth)) {
							contentWidth = ancestorWidth;
						}
						if ((ancestorHeight > 0) && (contentHeight > ancestorHeight)) {
							contentHeight = ancestorHeight;
						}
					}
					// The search ends at the first matching ancestor, even when that ancestor has
					// no layout params.
					break;
				}
				parent = ancestorView.getParent();
			}
		}
		
		// Obtain the drawable whose intrinsic dimensions determine the proportions
		final Drawable drawable = getDrawable();
		
		// If there is no drawable associated with this view, just leave dimension calculations to the super
		if (drawable == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		// If we are adjusting both width and height, try to make as wide/tall as possible fit, without clipping
		if (adjustWidth && adjustHeight) {
			// First handle zero-width or zero-height dimensions, where the picture is vacuous
			double width = drawable.getIntrinsicWidth();
			double height = drawable.getIntrinsicHeight();
			// Drawables without an intrinsic size report -1, so they fall back to normal
			// measuring.
			if ((width <= 0) || (height <= 0)) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			// The max. width/height are already limited by either the layout attributes, or by the
			// reference view (if specified and appropriate). All that remains is to figure out the
			// optimal zoom factor. The dimensions to adjust are the padding-adjusted "content"
			// dimensions just calculated above, not the full global ones that include the padding.
			double ratio = Math.abs(contentWidth/width);
			double ratioHeight = Math.abs(contentHeight/height);
			if (ratioHeight < ratio) {
				ratio = ratioHeight;
			}
			// Padding is added back below, because the measure specs cover the whole view.
			width *= ratio;
			height *= ratio;
			// Add a half pixel to the width/height to round to the nearest pixel
			// instead of truncating.
			super.onMeasure(MeasureSpec.makeMeasureSpec(((int)(width+0.5)+horizontalPadding), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(((int)(height+0.5)+verticalPadding), MeasureSpec.EXACTLY));
			return;
		}

		// If we are adjusting the width exclusively, derive the height from the content width
		if (adjustWidth) {
			double width = drawable.getIntrinsicWidth();
			if (width <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			// Scale the drawable's height by the factor that fits its width into the content width
			double height = contentWidth * drawable.getIntrinsicHeight() / width;
			super.onMeasure(widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(((int)(0.5+height)+verticalPadding), MeasureSpec.EXACTLY));
			return;
		}
		
		// If we are adjusting the height exclusively, derive the width from the content height
		if (adjustHeight) {
			double height = drawable.getIntrinsicHeight();
			if (height <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			// Scale the drawable's width by the factor that fits its height into the content height
			double width = contentHeight * drawable.getIntrinsicWidth() / height;
			super.onMeasure(MeasureSpec.makeMeasureSpec(((int)(0.5+width)+horizontalPadding), MeasureSpec.EXACTLY),
				heightMeasureSpec);
			return;
		}

		// Default behavior (none of the above predefined ones) is to just leave dimension
		// calculations to the base class itself
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
