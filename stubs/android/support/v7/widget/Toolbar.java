// Stands in for android.support.v7.widget.Toolbar (support library v7, not served from Maven
// Central): the platform's own android.widget.Toolbar under the support name, as layouts inflate it.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    /**
     * Only the inflation constructor is here; the support Toolbar also has Toolbar(Context).
     */
    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
