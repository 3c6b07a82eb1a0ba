/*
 * Stand-in for Google Mobile Ads' AdView (ads are not rebuilt): a View that never loads or shows an
 * ad. destroy() hides it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void destroy() {
        setVisibility(View.GONE);
    }
}
