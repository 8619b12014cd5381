/*
 * An ImageView that keeps one extra drawable and paints it over the image after the normal
 * drawing, stretched to the whole view. The overrides keep that drawable wired to the view: its
 * callback and scheduling for animation, its state for pressed feedback, its touch hotspot for
 * ripples, and its jump to the current state.
 */
package app.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws a foreground drawable over its image (by default the theme's
 * selectableItemBackground, so a pressed album cell shows it).
 */
public class ForegroundImageView extends ImageView {
	private Drawable foreground;

	public ForegroundImageView(Context context) {
		this(context, null);
	}

	public ForegroundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The attribute is resolved against the context's theme; a theme without it yields a null
		// drawable, which setForeground accepts.
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.selectableItemBackground });
		setForeground(a.getDrawable(0));
		a.recycle();
	}

	@Override
	public void setForeground(Drawable drawable) {
		if (foreground == drawable)
			return;
		// The old drawable is detached before the new one is attached, so it no longer invalidates
		// or animates this view.
		if (foreground != null) {
			foreground.setCallback(null);
			unscheduleDrawable(foreground);
		}
		foreground = drawable;
		if (drawable != null) {
			drawable.setCallback(this);
			if (drawable.isStateful())
				drawable.setState(getDrawableState());
		}
		invalidate();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (foreground != null) {
			// The bounds are reset on every draw, so a resize needs no separate handling.
			foreground.setBounds(0, 0, getWidth(), getHeight());
			foreground.draw(canvas);
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (foreground != null && foreground.isStateful())
			foreground.setState(getDrawableState());
	}

	@Override
	public void drawableHotspotChanged(float x, float y) {
		super.drawableHotspotChanged(x, y);
		if (foreground != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			foreground.setHotspot(x, y);
	}

	@Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		if (foreground != null)
			foreground.jumpToCurrentState();
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Without this check, the view would ignore invalidations and scheduled frames coming from
		// the foreground's animations.
		return super.verifyDrawable(who) || who == foreground;
	}
}
