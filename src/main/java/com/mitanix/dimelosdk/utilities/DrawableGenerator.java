package com.mitanix.dimelosdk.utilities;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.mitanix.dimelosdk.R;

/**
 * Static helpers that build tinted drawables. Each method tints the wrapper returned by
 * DrawableCompat.wrap, so callers must use the returned drawable rather than the one loaded from
 * resources.
 */
public class DrawableGenerator {
    /**
     * Create a tinted Drawable from the given drawable ID Resource with the mitanix color
     *
     * @param context    The context used to access resources like drawables
     * @param drawableId The ID of the resource
     * @return A Drawable tinted with the mitanix color
     */
    static public Drawable getTintedDrawable(Context context, @DrawableRes int drawableId) {
        // Check for a resource named "mitanix_toolbar_background_color"
        final int resourceId = context.getResources().getIdentifier("mitanix_toolbar_background_color", "color", context.getPackageName());

        // Use resource if it exists
        if (resourceId != 0) {
            // getIdentifier returns 0 when the host app defines no color named
            // "mitanix_toolbar_background_color". A host color with that name therefore takes
            // priority over the theme.
            return DrawableGenerator.getTintedDrawableWithColorId(context, drawableId, resourceId);
        }

        // Otherwise we fallback to the color set in the current theme
        TypedValue typedValue = new TypedValue();
        // Passing true resolves attribute references, so typedValue.data holds the final color
        // value rather than another reference.
        if (context.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true)) {
            // typedValue.data is already an ARGB color int, not a resource id, so it skips the
            // resource lookup.
            return DrawableGenerator.getTintedDrawableWithColor(context, drawableId, typedValue.data);
        }

        // We fallback to blue_500
        return DrawableGenerator.getTintedDrawableWithColorId(context, drawableId, R.color.blue_500);
    }

    /**
     * Create a tinted Drawable from the given drawable ID Resource with the color-id
     *
     * @param context    The context used to access resources like drawables
     * @param drawableId The ID of the resource
     * @param colorId    The ID of the color resource
     * @return A Drawable tinted with the color
     */
    static public Drawable getTintedDrawableWithColorId(Context context, @DrawableRes int drawableId, @ColorRes int colorId) {
        // Turns the color resource id into an ARGB int. A missing id throws
        // Resources.NotFoundException.
        final int color = ContextCompat.getColor(context, colorId);

        return DrawableGenerator.getTintedDrawableWithColor(context, drawableId, color);
    }

    /**
     * Create a tinted Drawable from the given drawable ID Resource with the color
     *
     * @param context    The context used to access resources like drawables
     * @param drawableId The ID of the resource
     * @param color      The color as an int
     * @return A Drawable tinted with the color
     */
    static public Drawable getTintedDrawableWithColor(Context context, @DrawableRes int drawableId, int color) {
        final Drawable wrapDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableId));
        DrawableCompat.setTint(wrapDrawable, color);

        return wrapDrawable;
    }

    /**
     * Create a tinted Drawable from the given drawable ID Resource with the given color-state-list-id
     *
     * @param context         The context used to access resources like drawables
     * @param drawableId      The ID of the resource
     * @param colorListStates The ID of the color-state-list resource
     * @return A Drawable tinted with the color-state-list
     */
    static public Drawable getTintedDrawable(Context context, @DrawableRes int drawableId, int colorListStates) {
        // A color state list lets the tint follow view states such as pressed or selected, unlike
        // the single color used by setTint.
        final ColorStateList iconTint = ContextCompat.getColorStateList(context, colorListStates);
        final Drawable wrapDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableId));
        DrawableCompat.setTintList(wrapDrawable, iconTint);

        return wrapDrawable;
    }
}
