/*
 * Reads colours and styles out of themes for the screens. resolveToolbarTheme finds the toolbar
 * style that an attribute of the activity theme names, obtainTheme lays that style over a copy of
 * the activity theme, and the primary and inactive colour getters read text colours from the
 * result. Every colour read goes through getColor, which recycles its TypedArray.
 */
package com.albetro.QosidahLengkap;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Colours of the activity theme and of the toolbar theme it names (attr toolbar_theme).
 */
public final class ThemeUtils
{
	/**
	 * Near-white, the colour the screens start with before any theme is read.
	 */
	private static final int DEFAULT_COLOR = 0xDFFFFFFF;

	private ThemeUtils()
	{
	}

	/**
	 * A colour attribute of the context's theme, 0 when it is not set.
	 */
	public static int getThemeColor(Context context, int attr)
	{
		// 0 doubles as "not set", so a theme colour that really is 0 cannot be told apart.
		return getColor(context.getTheme(), attr, 0);
	}

	/**
	 * The style resource a reference attribute of the context's theme points to, 0 when it is not
	 * set.
	 */
	public static int resolveToolbarTheme(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// Passing true follows chained references, so resourceId is the final style and not an
		// attribute in between.
		if (context.getTheme().resolveAttribute(attr, value, true))
			return value.resourceId;
		return 0;
	}

	/**
	 * The context's theme with the given style laid over it.
	 */
	public static Resources.Theme obtainTheme(Context context, int style)
	{
		Resources.Theme theme = context.getResources().newTheme();
		// Copies the context's theme, so applying the style leaves the context's own theme
		// unchanged; true lets the style override values already set.
		theme.setTo(context.getTheme());
		theme.applyStyle(style, true);
		return theme;
	}

	/**
	 * The foreground colour of a toolbar theme: its primary text colour.
	 */
	public static int getPrimaryColor(Resources.Theme theme)
	{
		return getColor(theme, android.R.attr.textColorPrimary, DEFAULT_COLOR);
	}

	/**
	 * The inactive colour of a toolbar theme: its secondary text colour, or the fallback.
	 */
	public static int getInactiveColor(Resources.Theme theme, int fallback)
	{
		return getColor(theme, android.R.attr.textColorSecondary, fallback);
	}

	private static int getColor(Resources.Theme theme, int attr, int defaultColor)
	{
		TypedArray array = theme.obtainStyledAttributes(new int[] { attr });
		// Read before recycling, since the array must not be used after recycle.
		int color = array.getColor(0, defaultColor);
		array.recycle();
		return color;
	}
}
