/*
 * Context extension helpers for resources, inflation, the clipboard, theme and night-mode checks,
 * and screen measurements. The display-size helpers branch on API level: from Android R they read
 * the current window metrics, and before that the default display's metrics.
 */
package com.melvinia.common.extensions

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration.UI_MODE_NIGHT_MASK
import android.content.res.Configuration.UI_MODE_NIGHT_YES
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

fun Context.color(@ColorRes res: Int): Int = ContextCompat.getColor(this, res)

fun Context.string(@StringRes res: Int): String = getString(res)

fun Context.drawable(@DrawableRes res: Int): Drawable? = ContextCompat.getDrawable(this, res)

fun Context.tintedDrawable(
    @DrawableRes drawableId: Int,
    @ColorInt tint: Int
): Drawable? {
    val drawable = drawable(drawableId)
    // mutate() gives this drawable its own state, so the tint doesn't spread to other drawables
    // loaded from the same resource.
    drawable?.mutate()?.apply {
        DrawableCompat.setTint(this, tint)
    }
    return drawable
}

fun Context.getThemeAttr(@AttrRes attrId: Int): TypedValue {
    val typedValue = TypedValue()
    // Passing true follows references, so the value holds final data rather than another attribute
    // reference.
    this.theme.resolveAttribute(attrId, typedValue, true)
    return typedValue
}

fun Context.inflater(): LayoutInflater = LayoutInflater.from(this)

/**
 * The cast to T is unchecked, so a wrong view type fails only where the caller uses the result.
 */
fun <T : View> Context.inflate(
    @LayoutRes res: Int,
    parent: ViewGroup,
    attachView: Boolean = true
): T = inflater().inflate(res, parent, attachView) as T

fun Context.screenWidth(): Int {
    return getDisplaySize().x
}

fun Context.screenHeight(): Int {
    return getDisplaySize().y
}

fun Context.statusBarHeight(): Int {
    // Looks up the platform's status bar dimen by name; the height stays 0 when that resource
    // isn't found.
    val resourceId: Int = resources.getIdentifier("status_bar_height", "dimen", "android")
    var height = 0
    if (resourceId > 0) {
        height = resources.getDimensionPixelSize(resourceId)
    }

    return height
}

fun Context.addToClipboard(text: String) {
    val clipboard = ContextCompat.getSystemService(this, ClipboardManager::class.java)
    val clip = ClipData.newPlainText("Copied text", text)
    clipboard?.setPrimaryClip(clip)
}

fun Context.isDarkModeOn(): Boolean {
    // Masks uiMode down to its night bits, so other flags in the field don't affect the
    // comparison.
    return resources.configuration.uiMode and UI_MODE_NIGHT_MASK == UI_MODE_NIGHT_YES
}

fun Context.windowManager(): WindowManager {
    return this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
}

fun Context.getDisplaySize(): Point {
    val windowManager = this.windowManager()
    val (width, height) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = windowManager.currentWindowMetrics
            // Insets are taken even while the bars are hidden, so the size always excludes the
            // system bar areas.
            val insets = metrics.windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())

            val w = metrics.bounds.width() - insets.left - insets.right
            val h = metrics.bounds.height() - insets.top - insets.bottom
            Pair(w, h)
        } else {
            val metrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(metrics)
            Pair(metrics.widthPixels, metrics.heightPixels)
        }
    return Point(width, height)
}

/**
 * Unlike getDisplaySize, keeps the system bar areas: window bounds from R onward, and the
 * display's real metrics before that.
 */
fun Context.getRealDisplaySize(): Point {
    val windowManager = this.windowManager()
    val (width, height) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = windowManager.currentWindowMetrics.bounds
            Pair(bounds.width(), bounds.height())
        } else {
            val metrics = DisplayMetrics()
            windowManager.defaultDisplay.getRealMetrics(metrics)
            Pair(metrics.widthPixels, metrics.heightPixels)
        }
    return Point(width, height)
}
