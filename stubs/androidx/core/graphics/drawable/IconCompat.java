/*
 * Stand-in for androidx.core's IconCompat (an AAR, not on a Maven class path): the fields that the
 * service reads, and a resource icon.
 */
package androidx.core.graphics.drawable;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

public class IconCompat {
    public static final PorterDuff.Mode DEFAULT_TINT_MODE = PorterDuff.Mode.SRC_IN;
    public int mType;
    public Object mObj1;
    public String mString1;
    public int mInt1;
    public int mInt2;
    public ColorStateList mTintList;
    public PorterDuff.Mode mTintMode = DEFAULT_TINT_MODE;

    /** A resource icon; an empty package is the caller's own. */
    public static IconCompat createWithResource(int resId) {
        // androidx's createWithResource also takes a Context and stores its package name; this one
        // takes no Context.
        IconCompat icon = new IconCompat();
        icon.mType = 2;
        icon.mObj1 = "";
        icon.mInt1 = resId;
        return icon;
    }

    public int getResId() {
        return mInt1;
    }
}
