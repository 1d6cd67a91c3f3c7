// Stand-in for the collapsible calendar library: the app only declares a field of this type,
// so this is an empty view.
package com.shrikanthravi.collapsiblecalendarview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CollapsibleCalendar extends View {

    public CollapsibleCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
