/*
 * Styles each calendar day found in the given set with white text over the drawable_absent
 * background. MaterialCalendarView asks shouldDecorate about each day and applies what decorate
 * adds to the days that returned true.
 */
package com.obnomex.schoolediary.CalendarDecorators;

import android.content.Context;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.res.ResourcesCompat;

import com.obnomex.schoolediary.R;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.HashSet;

public class AbsentDecorators implements DayViewDecorator {
    private Context context;
    /**
     * Kept by reference, not copied, so later changes to the caller's set affect which days match
     * when the calendar re-runs its decorators.
     */
    private HashSet<CalendarDay> set;

    public AbsentDecorators(Context context, HashSet<CalendarDay> calendarDays) {
        this.context=context;
        set=calendarDays;
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return set.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new ForegroundColorSpan(ResourcesCompat.getColor(context.getResources(), R.color.white, null)));
        view.setBackgroundDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.drawable_absent, null));
    }
}
