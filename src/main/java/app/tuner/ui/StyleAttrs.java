package app.tuner.ui;

import de.prinelio.harmonictuner.free.R;

/**
 * The view attributes that the app's views read by index (res/values/attrs.xml, declare-styleable StyleReader):
 * 0 fgColor, 1 bgColor, 2 highlightColor, 3 inactiveColor, 4 binCount, 5 drawBorder, 6 highContrast,
 * 7 labelColor, 8 labelInactiveColor.
 */
public class StyleAttrs {
	public static final int[] StyleReader = R.styleable.StyleReader;
}
