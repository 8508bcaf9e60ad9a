/*
 * Checks the logging wrapper and the shared Context extensions against Robolectric's shadows. The
 * log test reads each entry's priority and message under the caller's class name. The extension
 * test reads resources, inflates a layout, checks the display sizes, copies text to the clipboard
 * and toggles night mode. Inflation and clipboard go through real Android classes, so the results
 * are what the platform returns.
 */
package com.galvirex.wodconnect;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Point;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.galvirex.wodconnect.util.Log;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static com.melvinia.common.extensions.ContextExtensionsKt.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class HelpersTest extends AppHarness {

    @Test
    public void logWritesEachLevelUnderTheCallersClassName() {
        // The wrapper takes its tag from the object passed in, so entries appear under this test's
        // class name.
        Log log = new Log(this);
        log.e("e");
        log.d("d");
        log.i("i");
        log.w("w");
        log.wtf("wtf");
        StringBuilder seen = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(HelpersTest.class.getName())) {
            seen.append(item.type).append(item.msg).append(' ');
        }
        // The type is Android's log priority: ERROR 6, DEBUG 3, INFO 4, WARN 5 and ASSERT 7, in
        // the order the calls were made.
        assertEquals("6e 3d 4i 5w 7wtf ", seen.toString());
    }

    @Test
    public void contextExtensionsReadResourcesAndTheScreen() {
        Context context = context();
        assertEquals(0xFF5F6B76, color(context, R.color.gray));
        assertEquals("WODconnect", string(context, R.string.app_name));
        assertNotNull(drawable(context, R.drawable.ic_tab_active));
        assertNotNull(tintedDrawable(context, R.drawable.ic_tab_active, 0xFF00FF00));
        // The context is wrapped in AppTheme so colorPrimary resolves from that style.
        assertEquals(0xFF1E5A8C, getThemeAttr(new ContextThemeWrapper(context, R.style.AppTheme), R.attr.colorPrimary).data);

        FrameLayout parent = new FrameLayout(context);
        View payment = inflate(context, R.layout.activity_payment, parent, false);
        assertTrue(payment instanceof LinearLayout);
        // With attachToRoot true, inflation returns the parent rather than the new view.
        assertEquals(parent, inflate(context, R.layout.activity_payment, parent, true));
        assertNotNull(inflater(context));

        Point size = getDisplaySize(context);
        Point real = getRealDisplaySize(context);
        assertEquals(size.x, screenWidth(context));
        assertEquals(size.y, screenHeight(context));
        // The display size leaves out system decorations, so its height is positive and at most
        // the real size.
        assertTrue(size.y > 0 && size.y <= real.y);
        assertTrue(statusBarHeight(context) >= 0);
        assertNotNull(windowManager(context));

        addToClipboard(context, "WOD 12.1");
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("WOD 12.1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertFalse(isDarkModeOn(context));
        // Switching to night qualifiers changes the configuration, so the context is fetched again
        // before it is read.
        RuntimeEnvironment.setQualifiers("+night");
        assertTrue(isDarkModeOn(context()));
    }
}
