/*
 * Builds a Context that applies a view's style attribute and, on top of it, any theme overlay
 * named in the view's attributes. wrapWithStyle first resolves the style id with getStyleResId,
 * which takes the caller's default style attribute and resource into account. It wraps the context
 * only when that id is nonzero and differs from the theme of an existing ContextThemeWrapper. It
 * then reads the overlay with getThemeStyleId and applies it to the new wrapper's theme. In every
 * other case the original context is returned unchanged.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import res.AppAttrs;

/**
 * Static helper that wraps incoming {@link Context}s in the theme overlay
 * resolved from a view's attributes.
 */
public class ThemeOverlay {

    /**
     * Zero means "no resource" here; getResourceId returns it when an attribute is unset.
     */
    private static final int THEME_DEFAULT = 0;
    /**
     * Index order matters: getThemeStyleId reads index 0 (android:theme) before index 1, so
     * android:theme wins when both are set.
     */
    private static final int[] THEME_ATTRS = new int[] {
            android.R.attr.theme,
            AppAttrs.themeStyle
    };
    private static final int[] STYLE_ATTRS = new int[] {
            AppAttrs.styleAttr
    };

    /**
     * Reads both theme attributes from the original context and returns the first nonzero one. If
     * neither is set, it returns 0, for example when android:theme is unset and themeStyle is also
     * unset.
     */
    private static int getThemeStyleId(Context context, AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs, THEME_ATTRS);
        final int primaryThemeStyle = a.getResourceId(0, THEME_DEFAULT);
        final int secondaryThemeStyle = a.getResourceId(1, THEME_DEFAULT);
        a.recycle();
        return primaryThemeStyle == THEME_DEFAULT ? secondaryThemeStyle : primaryThemeStyle;
    }

    /**
     * Resolution falls back to defStyleAttr and then defStyleRes, so the style can come from the
     * current theme or from the caller's default even when attrs does not set it.
     */
    private static int getStyleResId(final Context context,
                                     final AttributeSet attrs,
                                     final int defStyleAttr,
                                     final int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, STYLE_ATTRS, defStyleAttr, defStyleRes);
        int styleResId = a.getResourceId(0, 0);
        a.recycle();
        return styleResId;
    }

    public static Context wrapWithStyle(final Context context,
                                        final AttributeSet attrs,
                                        final int defStyleAttr,
                                        final int defStyleRes) {

        final int styleResId = ThemeOverlay.getStyleResId(context, attrs, defStyleAttr, defStyleRes);
        final boolean hasContextTheme;
        // This check stops the same style from being wrapped twice when the incoming context is
        // already a wrapper built for that exact style id.
        if (context instanceof ContextThemeWrapper) {
            final ContextThemeWrapper currentWrapper = (ContextThemeWrapper) context;
            hasContextTheme = currentWrapper.getThemeResId() == styleResId;
        } else {
            hasContextTheme = false;
        }
        final Context styleContext;
        // The theme overlay is read only inside this branch, so a themeStyle set without any
        // resolved style id has no effect.
        if (styleResId != 0 && !hasContextTheme) {
            styleContext = new ContextThemeWrapper(context, styleResId);

            final int themeStyleId = ThemeOverlay.getThemeStyleId(context, attrs);
            if (themeStyleId != THEME_DEFAULT) {
                // Passing true forces the overlay's values to replace those from styleResId
                // wherever both define the same attribute.
                styleContext.getTheme().applyStyle(themeStyleId, true);
            }
        } else {
            styleContext = context;
        }
        return styleContext;
    }

}
