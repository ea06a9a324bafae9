package de.prinelio.harmonictuner;

import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.tuner.ui.AppSettings;

import de.prinelio.harmonictuner.free.R;

/**
 * A veil in the background colour over a bar: the weaker the bar's level, the more it hides the bar
 * (0 dB: clear, AppSettings.fadeDbRange dB below: full veil).
 */
public class FadeFilterView extends View {
	public int backgroundColor = 0xff000000;
	public int maxAlpha = 0xcc;
	/**
	 * Starts at a full veil until setLevel, setInvisible or setFade says otherwise.
	 */
	public double fade = 1.0;	// 0 = not drawn, 1 = full veil

	public Paint paint;

	public FadeFilterView(Context context, AttributeSet attrs) {
		super(context, attrs);

		int bgColor = ContextCompat.getColor(context, AppSettings.darkMode ? R.color.bgB1 : R.color.bgA1);

		TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.StyleReader);
		backgroundColor = styledAttributes.getColor(1, bgColor);
		styledAttributes.recycle();

		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
	}

	public void setInvisible(boolean invisible) {
		setFade(invisible ? 0.0 : 1.0);
	}

	/** @param levelDb the bar's level in dB below the loudest */
	public void setLevel(double levelDb) {
		double range = AppSettings.fadeDbRange;
		// The fraction of the dB range the bar lies below the loudest, clamped to 0..1: with a 30
		// dB range, -15 dB gives 0.5. A range of 0 or less turns the veil off.
		setFade(range > 0.0 ? Math.max(0.0, Math.min(1.0, -levelDb / range)) : 0.0);
	}

	public void setFade(double newFade) {
		// Redraws only on a change, as setLevel is called for every update.
		if (newFade != fade) {
			fade = newFade;
			invalidate();
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (fade <= 0.0) {
			return;
		}
		// The fade scales maxAlpha into the alpha byte, so even a full veil stays partly
		// transparent. Fade 0.5 gives alpha 102.
		paint.setColor((backgroundColor & 0x00ffffff) | ((int) Math.round(fade * maxAlpha) << 24));
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
	}
}
