// Stand-in for the ad service's banner view: ads are not rebuilt here. It is a plain view that
// the layout can hold, with only the calls that MainActivity makes, and it loads no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest peticion) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
