/*
 * Navigation item view showing a label plus an active and an inactive icon, all configured from
 * XML attributes. Its endpoint builds the item's URL from a base URL. Its regex patterns let match
 * decide whether a URL's path belongs to this item. activate and deactivate switch the colour and
 * which icon is visible, and the constructor leaves every new instance deactivated.
 */
package com.galvirex.wodconnect;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

public class CompTextWithIcon extends RelativeLayout {
    private static final String TAG = CompTextWithIcon.class.getCanonicalName();

    private final ImageView icon;
    private final ImageView iconInactive;
    private final TextView text;
    private final int activeColor;
    private final int inActiveColor;
    private final String endpoint;
    private final String[] patterns;
    private final boolean showInContextMenu;

    /**
     * Only the URL's path is tested, never host or query, and String.matches needs the whole path
     * to match. A pattern "/gyms/.*" accepts a URL whose path is /gyms/5?a=1 minus its query, i.e.
     * /gyms/5, but not /my/gyms/5.
     */
    public boolean match(String url) {
        String path = Uri.parse(url).getPath();

        if (path == null) {
            return false;
        }

        for (String pattern : patterns) {
            if (path.matches(pattern)) {
                return true;
            }
        }

        return false;
    }

    public String getUrl(String baseUrl){
        // Joins with a single slash: base "B" and endpoint "schedule" give "B/schedule".
        return baseUrl + "/" + endpoint;
    }

    /**
     * Both icons are tinted as well as the text, so whichever icon is currently visible matches
     * the label colour.
     */
    private void setColor(int color){
        text.setTextColor(color);
        icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        iconInactive.setColorFilter(color);
    }

    public CharSequence getText () {
        return text.getText();
    }

    public void activate() {
        setColor(activeColor);
        iconInactive.setVisibility(GONE);
        icon.setVisibility(VISIBLE);
    }

    public void deactivate() {
        setColor(inActiveColor);
        iconInactive.setVisibility(VISIBLE);
        icon.setVisibility(GONE);
    }

    public boolean getShowInContextMenu(){
        return showInContextMenu;
    }

    public CompTextWithIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout comes from getLayoutId, which subclasses override; it runs before any
        // subclass fields are initialised.
        inflate( context, getLayoutId(), this);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompTextWithIcon);

        // Active and inactive colours come from shared colour resources, not from the view's
        // attributes.
        activeColor = getResources().getColor(R.color.active_color);
        inActiveColor = getResources().getColor(R.color.inactive_color);

        this.text = findViewById(R.id.text);
        this.icon = findViewById(R.id.icon);
        this.iconInactive = findViewById(R.id.icon_inactive);

        this.endpoint = a.getString(R.styleable.CompTextWithIcon_endpoint);
        // The patterns attribute must be set. Its patterns are separated by "::".
        this.patterns = a.getString(R.styleable.CompTextWithIcon_patterns).split("::");
        this.showInContextMenu = a.getBoolean(R.styleable.CompTextWithIcon_showInContextMenu, false);

        this.text.setText(a.getString(R.styleable.CompTextWithIcon_text));

        this.icon.setImageDrawable(a.getDrawable(R.styleable.CompTextWithIcon_icon));
        this.iconInactive.setImageDrawable(a.getDrawable(R.styleable.CompTextWithIcon_iconInactive));

        // Every instance starts in the inactive state: inactive icon visible, active icon gone.
        this.deactivate();

        // Recycled only after the last attribute read, since the TypedArray must not be used
        // afterwards.
        a.recycle();
    }

    @LayoutRes
    int getLayoutId() {
        return R.layout.comp_text_with_icon;
    }
}
