/*
 * A ViewFlipper with only the two-argument constructor, the one that layout inflation calls.
 */
package jp.co.soltavex.legend.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The splash screen's page flipper, inflated from its layout.
 */
public class CustViewFlipper extends ViewFlipper {

    public CustViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
