/*
 * Builds the view animations used for screen transitions and basket effects, returning a new
 * Animation on every call. The four slide methods move a view horizontally by one full parent
 * width over 250 ms with an accelerating interpolator. The basket methods translate vertically by
 * an absolute pixel offset and draw the view on top. The remaining methods inflate animation
 * resources by id, so their motion is defined in those resources.
 */
package net.dortalia.android.funciones;

import android.content.Context;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import net.dortalia.android.R;

public class Animaciones {
	/**
	 * Duration in milliseconds shared by the four slide animations; the basket animations use 600
	 * ms or a caller-given value.
	 */
	private static final int duracion = 250;

	public static Animation inFromRightAnimation() {
		// Offsets are fractions of the parent's size: X goes from 1.0 (fully off the right edge)
		// to 0.0 (in place), and Y does not change.
		Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(duracion);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	public static Animation outToLeftAnimation() {
		// X goes from 0.0 to -1.0 parent widths, so the view ends fully past the left edge.
		Animation outToLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		outToLeft.setDuration(duracion);
		outToLeft.setInterpolator(new AccelerateInterpolator());
		return outToLeft;
	}

	public static Animation inFromLeftAnimation() {
		// X goes from -1.0 to 0.0, so the view enters from fully off the left edge.
		Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(duracion);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	public static Animation outToRightAnimation() {
		// X goes from 0.0 to +1.0, so the view leaves fully past the right edge.
		Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoRight.setDuration(duracion);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}

	/**
	 * The duracion parameter shadows the static field. This constructor takes absolute pixels
	 * rather than parent fractions, so the view moves straight down by limiteY, or up if limiteY
	 * is negative.
	 */
	static Animation AddToBasket(float limiteY, int duracion) {
		float from_x = 0;  // Start X
		float from_y = 0;  // Start Y
		float to_x = 0;  // End X
		float to_y = limiteY; // End Y

		Animation animation = new TranslateAnimation(
				from_x, to_x,
				from_y, to_y);
		animation.setDuration(duracion);
		animation.setInterpolator(new AccelerateInterpolator());
		// ZORDER_TOP keeps the moving view drawn above other content while it runs.
		animation.setZAdjustment(Animation.ZORDER_TOP);
		return animation;
	}

	public static Animation RoateOpen(Context context) {
		return AnimationUtils.loadAnimation(context, R.anim.rotate_open_anim);
	}

	public static Animation RoateClose(Context context) {
		return AnimationUtils.loadAnimation(context, R.anim.rotate_close_anim);
	}

	public static Animation FromBottom(Context context) {
		return AnimationUtils.loadAnimation(context, R.anim.from_bottom_anim);
	}

	public static Animation ToBottom(Context context) {
		return AnimationUtils.loadAnimation(context, R.anim.to_bottom_anim);
	}

	public static Animation FromBottomLabel(Context context) {
		return AnimationUtils.loadAnimation(context, R.anim.from_bottom_label);
	}

	public static Animation ToBottomLabel(Context context) {
		return AnimationUtils.loadAnimation(context, R.anim.to_bottom_label);
	}

	/**
	 * Uses 600 ms, more than twice the slide duration.
	 */
	public static Animation AddToBasket(float limiteY) {
		return AddToBasket(limiteY, 600);
	}

	/**
	 * Reverse of AddToBasket: starts limiteY pixels down and returns to the view's own position
	 * over a fixed 600 ms.
	 */
	public static Animation DeleteToBasket(float limiteY) {
		float from_x = 0;  // Start X
		float from_y = limiteY;  // Start Y
		float to_x = 0;  // End X
		float to_y = 0;

		Animation animation = new TranslateAnimation(
				from_x, to_x,
				from_y, to_y);
		animation.setDuration(600);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setZAdjustment(Animation.ZORDER_TOP);
		return animation;
	}
}
