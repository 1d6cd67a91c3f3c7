// Stand-in for material-calendarview 2.x: a month grid (header with arrows, weekday labels,
// one TextView per day) that applies decorators, keeps min/max dates, pages months and
// reports month changes and taps on days.
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import org.threeten.bp.LocalDate;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class MaterialCalendarView extends LinearLayout {

    private final TextView title;
    private final TextView previous;
    private final TextView next;
    private final List<TextView> weekDayViews = new ArrayList<>();
    private final List<TextView> dayViews = new ArrayList<>();
    private final List<DayViewDecorator> decorators = new ArrayList<>();

    private LocalDate month;
    private CalendarDay selected;
    private CalendarDay minDate;
    private CalendarDay maxDate;
    private OnMonthChangedListener monthListener;
    private OnDateSelectedListener dateListener;

    /**
     * The attrs reach only LinearLayout, so no mcv_ attribute from XML takes effect, unlike the
     * library, which reads them; months also change only through the arrows and setCurrentDate,
     * while the library's pager pages by swiping too.
     */
    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int cellHeight = (int) (40 * getResources().getDisplayMetrics().density);

        LinearLayout header = new LinearLayout(context);
        previous = cell(context, "\u2039", cellHeight, 1);
        previous.setContentDescription("Previous month");
        title = cell(context, "", cellHeight, 5);
        next = cell(context, "\u203A", cellHeight, 1);
        next.setContentDescription("Next month");
        header.addView(previous);
        header.addView(title);
        header.addView(next);
        addView(header);
        previous.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isEnabled()) {
                    showMonth(month.minusMonths(1));
                }
            }
        });
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isEnabled()) {
                    showMonth(month.plusMonths(1));
                }
            }
        });

        // Weeks start on Sunday.
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        LinearLayout weekDays = new LinearLayout(context);
        // The library's default first day of the week follows the device locale instead of this
        // fixed Sunday-to-Saturday order.
        for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
            TextView label = cell(context, names[i], cellHeight, 1);
            weekDayViews.add(label);
            weekDays.addView(label);
        }
        addView(weekDays);

        for (int row = 0; row < 6; row++) {
            LinearLayout week = new LinearLayout(context);
            for (int col = 0; col < 7; col++) {
                TextView day = cell(context, "", cellHeight, 1);
                day.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag() != null && v.isEnabled()) {
                            onDayTapped((CalendarDay) v.getTag());
                        }
                    }
                });
                dayViews.add(day);
                week.addView(day);
            }
            addView(week);
        }

        Calendar today = Calendar.getInstance();
        month = LocalDate.of(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, 1);
        render();
    }

    private static TextView cell(Context context, String text, int height, float weight) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setLayoutParams(new LayoutParams(0, height, weight));
        return view;
    }

    public void setHeaderTextAppearance(int resId) {
        // The arrows are text views here, so this styles them too; the library's arrows are images
        // that this setting leaves alone.
        TextViewCompat.setTextAppearance(title, resId);
        TextViewCompat.setTextAppearance(previous, resId);
        TextViewCompat.setTextAppearance(next, resId);
    }

    public void setWeekDayTextAppearance(int resId) {
        for (TextView label : weekDayViews) {
            TextViewCompat.setTextAppearance(label, resId);
        }
    }

    public void setOnMonthChangedListener(OnMonthChangedListener listener) {
        monthListener = listener;
    }

    public void setOnDateChangedListener(OnDateSelectedListener listener) {
        dateListener = listener;
    }

    public void addDecorators(DayViewDecorator... newDecorators) {
        Collections.addAll(decorators, newDecorators);
        render();
    }

    public void setCurrentDate(CalendarDay day) {
        showMonth(day.getDate().withDayOfMonth(1));
    }

    public State state() {
        return new State();
    }

    private void showMonth(LocalDate first) {
        boolean changed = !first.equals(month);
        month = first;
        render();
        if (changed && monthListener != null) {
            monthListener.onMonthChanged(this, CalendarDay.from(first));
        }
    }

    private void onDayTapped(CalendarDay day) {
        selected = day;
        render();
        if (dateListener != null) {
            dateListener.onDateSelected(this, day, true);
        }
    }

    private boolean inRange(LocalDate date) {
        return (minDate == null || !date.isBefore(minDate.getDate()))
                && (maxDate == null || !date.isAfter(maxDate.getDate()));
    }

    private void render() {
        title.setText(DateFormatSymbols.getInstance().getMonths()[month.getMonthValue() - 1] + " " + month.getYear());
        LocalDate last = month.plusMonths(1).minusDays(1);
        setUsable(previous, minDate == null || minDate.getDate().isBefore(month));
        setUsable(next, maxDate == null || maxDate.getDate().isAfter(last));

        int offset = month.getDayOfWeek().getValue() % 7;
        for (int i = 0; i < dayViews.size(); i++) {
            TextView view = dayViews.get(i);
            int dayOfMonth = i - offset + 1;
            if (dayOfMonth < 1 || dayOfMonth > last.getDayOfMonth()) {
                view.setTag(null);
                view.setText("");
                view.setBackground(null);
                view.setSelected(false);
                view.setEnabled(false);
                continue;
            }
            CalendarDay day = CalendarDay.from(month.withDayOfMonth(dayOfMonth));
            DayViewFacade facade = new DayViewFacade();
            for (DayViewDecorator decorator : decorators) {
                if (decorator.shouldDecorate(day)) {
                    decorator.decorate(facade);
                }
            }
            String text = String.valueOf(dayOfMonth);
            SpannableString label = new SpannableString(text);
            for (Object span : facade.spans) {
                label.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            Drawable background = facade.background;
            if (background != null && background.getConstantState() != null) {
                background = background.getConstantState().newDrawable(getResources());
            }
            view.setSelected(day.equals(selected));
            // The library draws its selection as a circle in the selection color; here a selected
            // day gets a flat light gray fill only when no decorator set a background.
            if (view.isSelected() && background == null) {
                background = new ColorDrawable(Color.LTGRAY);
            }
            view.setTag(day);
            view.setText(label);
            view.setBackground(background);
            setUsable(view, inRange(day.getDate()));
        }
    }

    private static void setUsable(View view, boolean usable) {
        view.setEnabled(usable);
        view.setAlpha(usable ? 1f : 0.4f);
    }

    public class State {

        public StateBuilder edit() {
            return new StateBuilder();
        }
    }

    public class StateBuilder {

        private CalendarDay min = minDate;
        private CalendarDay max = maxDate;

        public StateBuilder setMinimumDate(CalendarDay day) {
            min = day;
            return this;
        }

        public StateBuilder setMaximumDate(CalendarDay day) {
            max = day;
            return this;
        }

        public void commit() {
            minDate = min;
            maxDate = max;
            render();
        }
    }
}
