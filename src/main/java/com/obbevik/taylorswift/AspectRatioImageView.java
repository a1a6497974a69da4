/*
 * Sizes an ImageView so its measured box follows the drawable's intrinsic width-to-height ratio,
 * optionally first shrinking the space it may use to a fraction of a chosen ancestor's size. The
 * constructor reads the layout attributes once into final fields, and onMeasure uses them on every
 * pass. onMeasure takes the spec sizes minus padding, clamps them to the ancestor share, then
 * gives super.onMeasure exact specs scaled from the drawable. With no drawable, no positive
 * intrinsic size, or no adjust bit set, measurement falls through to plain ImageView behaviour.
 */
package com.obbevik.taylorswift;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	// Adjust the width to the drawable's aspect ratio
	private final boolean adjustWidth;
	// Adjust the height to the drawable's aspect ratio
	private final boolean adjustHeight;
	// Id of the ancestor whose size limits this view, or -1
	private final int parentId;
	// Fractions of that ancestor's width and height available to this view
	private final double widthRatio;
	private final double heightRatio;

	/**
	 * Passing 0 as defStyle means no default style attribute is looked up, only the XML attributes
	 * and the theme.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The array has to be recycled once read, so every field is read from it before the
		// recycle call below.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust is a bit set: 0x1 turns on adjustHeight, 0x2 adjustWidth, and 3 both.
		this.adjustHeight = ((array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
		this.adjustWidth = ((array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 2);
		// With the default of -1, onMeasure skips the ancestor lookup entirely.
		this.parentId = array.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		// Both ratios default to 1.0, and onMeasure skips the ancestor search while both stay at
		// 1.0, even when parentId is set.
		this.widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
		this.heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
		array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		// Only the spec sizes are used and the spec mode is not consulted. Padding is taken off
		// here and added back when the exact specs are built, so the drawable is scaled to the
		// content area; a padding larger than the size makes these negative.
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

		if ((this.parentId != -1) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D))) {
			ViewParent parent = getParent();

			// Look for the referenced ancestor and clamp the available size to its share of it
			while ((parent instanceof View)) {
				View view = (View) parent;

				if (view.getId() == this.parentId) {
					ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

					if (layoutParams == null) {
						break;
					}
					double maxWidth;
					double maxHeight;

					// A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT are
					// negative, so the ancestor's last measured width is used instead, which is 0
					// before it has been measured.
					if (layoutParams.width > 0) {
						maxWidth = layoutParams.width;
					} else {
						maxWidth = view.getMeasuredWidth();
					}

					// Example: ancestor width 600, widthRatio 0.5 and horizontal padding 20 give
					// maxWidth 280, so an available width of 500 is cut to 280.
					maxWidth = maxWidth * this.widthRatio - horizontalPadding;

					if (layoutParams.height > 0) {
						maxHeight = layoutParams.height;
					} else {
						maxHeight = view.getMeasuredHeight();
					}

					maxHeight = maxHeight * this.heightRatio - verticalPadding;

					// A non-positive limit, such as one from an unmeasured ancestor, is ignored,
					// and a limit only ever shrinks the space, never grows it.
					if ((maxWidth > 0.0D) && (availableWidth > maxWidth)) {
						availableWidth = maxWidth;
					}

					if ((maxHeight > 0.0D) && (availableHeight > maxHeight)) {
						availableHeight = maxHeight;
					}

					break;
				}

				parent = view.getParent();
			}
		}

		Drawable drawable = getDrawable();

		if (drawable != null) {
			if ((this.adjustHeight) && (this.adjustWidth)) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();

				if ((drawableWidth > 0.0D) && (drawableHeight > 0.0D)) {
					// Taking the smaller factor fits the whole drawable inside both limits.
					// Example: space 300x400 and a 200x100 drawable give factors 1.5 and 4, so 1.5
					// is used and the result is 300x150. Math.abs keeps the factor non-negative
					// when padding exceeded the spec size.
					double scale = Math.abs(availableWidth / drawableWidth);
					double heightScale = Math.abs(availableHeight / drawableHeight);
					scale = Math.min(scale, heightScale);
					drawableWidth *= scale;
					drawableHeight *= scale;
					// Adding 0.5 rounds to the nearest pixel.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (drawableWidth + 0.5D) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (drawableHeight + 0.5D) + verticalPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.adjustHeight) {
				// Height only: the width spec passes through unchanged and the height becomes
				// availableWidth times the drawable's height-to-width ratio, e.g. 300 wide with a
				// 200x100 drawable gives 150.
				double drawableWidth = drawable.getIntrinsicWidth();

				if (drawableWidth > 0.0D) {
					double drawableHeight = drawable.getIntrinsicHeight();
					double targetHeight = availableWidth * drawableHeight / drawableWidth;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (targetHeight + 0.5D) + verticalPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.adjustWidth) {
				// Width only mirrors the height case: 400 high with a 200x100 drawable gives a
				// width of 800, and the height spec passes through unchanged.
				double drawableHeight = drawable.getIntrinsicHeight();

				if (drawableHeight > 0.0D) {
					double drawableWidth = drawable.getIntrinsicWidth();
					double targetWidth = availableHeight * drawableWidth / drawableHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (targetWidth + 0.5D) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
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
