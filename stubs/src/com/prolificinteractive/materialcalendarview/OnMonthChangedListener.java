// Stand-in for material-calendarview 2.x: told the first day of the newly shown month.
package com.prolificinteractive.materialcalendarview;

public interface OnMonthChangedListener {

    void onMonthChanged(MaterialCalendarView widget, CalendarDay date);
}
