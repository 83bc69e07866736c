/*
 * Draws a six-week month grid, marks absent days and holidays in it, and reports long presses on
 * days. The constructor inflates the layout, adds the weekday names and wires the previous and
 * next buttons, which move currentDate by one month and redraw. updateCalendar replaces both
 * marked-day sets with day keys and redraws. showMonth builds the 42 dates and sets a new
 * DayAdapter. That adapter reads currentDate, absentDays and holidays while it colours each cell,
 * so these fields must be set before showMonth runs.
 */
package in.co.evmetra.classteacher;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

/**
 * Month calendar: a header with the month and year between buttons for the previous and next
 * month, and a grid of six weeks in which absent days and holidays are marked, each in a colour
 * of its own.
 */
public class CalendarView extends LinearLayout {

    /**
     * Told of a long press on a day.
     */
    public interface EventHandler {
        void onDayLongPress(Date date);
    }

    /**
     * Keys hold only year, month and day, so a Date compares equal to any other Date on the same
     * calendar day, whatever its time of day.
     */
    private static final SimpleDateFormat DAY_KEY = new SimpleDateFormat("yyyyMMdd");

    /**
     * Only its MONTH is moved. showMonth works on a clone, so the day of month kept here never
     * decides the grid.
     */
    private final Calendar currentDate = Calendar.getInstance();
    /**
     * Both sets start empty, so nothing is marked until updateCalendar runs. They are replaced
     * whole, never added to.
     */
    private HashSet<String> absentDays = new HashSet<String>();
    private HashSet<String> holidays = new HashSet<String>();
    private EventHandler eventHandler;
    private TextView txtDate;
    private GridView grid;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.control_calendar, this);
        txtDate = (TextView) findViewById(R.id.calendar_date_display);
        grid = (GridView) findViewById(R.id.calendar_grid);
        LinearLayout header = (LinearLayout) findViewById(R.id.calendar_header);
        // The short weekday array is indexed by the Calendar constants from SUNDAY (1) to SATURDAY
        // (7). Looping over that range gives seven names in grid order.
        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
            TextView name = new TextView(context);
            name.setText(weekdays[i]);
            name.setGravity(Gravity.CENTER);
            // A zero width with weight 1 gives the seven names equal shares of the header width.
            header.addView(name, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }

        findViewById(R.id.calendar_prev_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar.add carries over into the year, so stepping back from January shows
                // December of the year before.
                currentDate.add(Calendar.MONTH, -1);
                showMonth();
            }
        });
        findViewById(R.id.calendar_next_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDate.add(Calendar.MONTH, 1);
                showMonth();
            }
        });
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (eventHandler != null) {
                    // The item is the Date the adapter holds for that cell, which may lie in the
                    // month before or after.
                    eventHandler.onDayLongPress((Date) parent.getItemAtPosition(position));
                }
                // Returning true consumes the press even when no handler is set.
                return true;
            }
        });
        // The first draw shows the current month with nothing marked.
        showMonth();
    }

    public void setEventHandler(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * Marks the given absent days and holidays, and shows the month on view again.
     */
    public void updateCalendar(HashSet<Date> events, HashSet<Date> holidayDates) {
        // Each Date becomes its day key, so its time of day plays no part in the match.
        absentDays = keys(events);
        holidays = keys(holidayDates);
        showMonth();
    }

    private static HashSet<String> keys(HashSet<Date> dates) {
        HashSet<String> keys = new HashSet<String>();
        for (Date date : dates) {
            keys.add(DAY_KEY.format(date));
        }
        return keys;
    }

    private void showMonth() {
        // Six weeks from the Sunday on or before the first of the month.
        Calendar calendar = (Calendar) currentDate.clone();
        // Start from the first of the month, then step back to its Sunday.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // Example: a first that falls on a Wednesday (DAY_OF_WEEK 4) moves by SUNDAY − 4 = 1 − 4 =
        // −3 days, to the Sunday before. A first on a Sunday moves by 0.
        calendar.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - calendar.get(Calendar.DAY_OF_WEEK));
        ArrayList<Date> cells = new ArrayList<Date>();
        // 42 cells is six weeks, which fits every month. The longest need is a 31-day month
        // starting on a Saturday: 6 leading days + 31 = 37 cells.
        while (cells.size() < 42) {
            cells.add(calendar.getTime());
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // The title comes from currentDate, because the clone has by now moved into the following
        // month.
        txtDate.setText(new SimpleDateFormat("MMMM yyyy").format(currentDate.getTime()));
        // A fresh adapter is built on every redraw, so it captures the month and today's key as
        // they are now.
        grid.setAdapter(new DayAdapter(getContext(), cells));
    }

    private class DayAdapter extends ArrayAdapter<Date> {
        private final String today = DAY_KEY.format(new Date());
        /**
         * Cells whose month differs from this one are the leading and trailing days of the
         * neighbouring months.
         */
        private final int month = currentDate.get(Calendar.MONTH);

        DayAdapter(Context context, ArrayList<Date> days) {
            super(context, 0, days);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled cells keep their old settings, so every property below is set again on each
            // call.
            TextView cell = view == null ? new TextView(getContext()) : (TextView) view;
            Calendar day = Calendar.getInstance();
            day.setTime(getItem(position));
            String key = DAY_KEY.format(day.getTime());
            cell.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(0, 16, 0, 16);
            cell.setTypeface(null, key.equals(today) ? Typeface.BOLD : Typeface.NORMAL);
            // Other-month days take their colour first, then today, and all other days are black.
            int textColor = day.get(Calendar.MONTH) != month ? R.color.other_month
                    : key.equals(today) ? R.color.today : android.R.color.black;
            cell.setTextColor(getResources().getColor(textColor));
            // Clearing the background first stops a reused cell from keeping an earlier absent or
            // holiday colour.
            cell.setBackgroundColor(Color.TRANSPARENT);
            // A day in both sets shows as absent, because the holiday branch is only an else.
            if (absentDays.contains(key)) {
                cell.setBackgroundResource(R.color.absent);
                cell.setTextColor(getResources().getColor(android.R.color.white));
            } else if (holidays.contains(key)) {
                cell.setBackgroundResource(R.color.holiday);
                cell.setTextColor(getResources().getColor(android.R.color.white));
            }
            return cell;
        }
    }
}
