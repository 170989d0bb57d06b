/*
 * Draws a fixed day grid of hour rows and day columns with events as blocks, and reports taps on
 * events and on empty slots. goToDate sets the first day and pulls events month by month through a
 * MonthLoader, keeping those that start on a visible day. Sizes are recomputed from the view size
 * each time they are needed. The header height comes from the date labels and the time column from
 * the widest hour label, and the hour height and day width share what remains. computeEventRects
 * fills a list in step with mEvents before every draw and tap, so one index names the same event
 * in both.
 */
package com.valtedor.valtedor.components.weekview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Day grid: an hour axis on the left, one column per visible day and the events of those days
 * as coloured blocks. The hours from startHour to startHour + hoursCount share the view's
 * height, so there is no scrolling.
 */
public class WeekView extends View {

    /**
     * Called with the tapped event and its drawn rect.
     */
    public interface EventClickListener {
        void onEventClick(WeekViewEvent event, RectF eventRect);
    }

    public interface EmptyViewClickListener {
        /**
         * Called with the day and time under a tap on no event.
         */
        void onEmptyViewClicked(Calendar time);
    }

    /** First hour drawn. */
    public int startHour = 0;
    /** Number of hours drawn from startHour. */
    public int hoursCount = 24;

    /**
     * dayWidth divides by this count.
     */
    private int mNumberOfVisibleDays = 1;
    /**
     * Kept at midnight of the first visible day; day(i) offsets a clone of it.
     */
    private Calendar mFirstDay;
    private WeekViewLoader mLoader;
    private DateTimeInterpreter mInterpreter;
    private EventClickListener mEventClickListener;
    private EmptyViewClickListener mEmptyViewClickListener;
    /**
     * Events whose start falls on a visible day, in load order, which is also drawing order.
     */
    private final List<WeekViewEvent> mEvents = new ArrayList<>();
    // drawn rect of each entry of mEvents, null when it is outside the drawn hours
    private final List<RectF> mEventRects = new ArrayList<>();
    private final Paint mLinePaint = new Paint();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mEventPaint = new Paint();
    private final Paint mEventTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 4 dp in pixels.
     */
    private final float mPadding;
    /**
     * 60 dp in pixels, used only when the parent leaves the height open.
     */
    private final float mDefaultHourHeight;
    private final GestureDetector mGestureDetector;

    public WeekView(Context context) {
        this(context, null);
    }

    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mPadding = 4 * dm.density;
        mDefaultHourHeight = 60 * dm.density;
        mLinePaint.setColor(Color.parseColor("#DDDDDD"));
        mTextPaint.setColor(Color.GRAY);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, dm);
        mTextPaint.setTextSize(textSize);
        mEventTextPaint.setColor(Color.parseColor("#333333"));
        mEventTextPaint.setTextSize(textSize);
        // Until goToDate runs, the first day is today and there are no events.
        mFirstDay = dayStart(Calendar.getInstance());
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // The detector reports the tap that follows only if the down event is accepted.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }
        });
    }

    /**
     * Events are not reloaded here; goToDate loads those of the new days.
     */
    public void setNumberOfVisibleDays(int numberOfVisibleDays) {
        mNumberOfVisibleDays = numberOfVisibleDays;
        invalidate();
    }

    public void setMonthChangeListener(MonthLoader.MonthChangeListener listener) {
        // Setting the listener does not load anything until goToDate is called.
        mLoader = new MonthLoader(listener);
    }

    public void setDateTimeInterpreter(DateTimeInterpreter interpreter) {
        mInterpreter = interpreter;
        invalidate();
    }

    public void setOnEventClickListener(EventClickListener listener) {
        mEventClickListener = listener;
    }

    public void setEmptyViewClickListener(EmptyViewClickListener listener) {
        mEmptyViewClickListener = listener;
    }

    /**
     * Shows the day of date as the first visible day and loads the events of the visible days
     * again from the month listener.
     */
    public void goToDate(Calendar date) {
        mFirstDay = dayStart(date);
        // Without a loader the grid stays empty.
        mEvents.clear();
        if (mLoader != null) {
            List<Integer> periods = new ArrayList<>();
            // Visible days in the same month share one period, so each month loads once; 3 days
            // from 30 January load January and then February.
            for (int i = 0; i < mNumberOfVisibleDays; i++) {
                int period = (int) mLoader.toWeekViewPeriodIndex(day(i));
                if (periods.contains(period))
                    continue;
                periods.add(period);
                for (WeekViewEvent event : mLoader.onLoad(period)) {
                    // An event starting the day before a visible day is dropped even if it runs
                    // into it.
                    if (dayIndex(event.getStartTime()) >= 0)
                        mEvents.add(event);
                }
            }
        }
        invalidate();
    }

    /**
     * Returns the day and time at a point of the grid (seconds and millis 0), or null outside
     * the grid: hour = startHour + (y - header height) / hour height, minutes from the fraction.
     */
    public Calendar getTimeFromPoint(float x, float y) {
        // For example, with startHour 8, a 40 px header and 100 px hours, y = 190 gives 90
        // minutes, which is 09:30.
        float left = timeColumnWidth();
        float header = headerHeight();
        float hourHeight = hourHeight();
        if (x < left || y < header || hourHeight <= 0)
            return null;
        // Truncation maps x to its column.
        int d = (int) ((x - left) / dayWidth());
        int minutes = (int) ((y - header) * 60 / hourHeight);
        // Points below the last drawn hour or right of the last column return null.
        if (d >= mNumberOfVisibleDays || minutes >= hoursCount * 60)
            return null;
        // day() is a clone at midnight, so seconds and millis stay 0.
        Calendar time = day(d);
        time.set(Calendar.HOUR_OF_DAY, startHour + minutes / 60);
        time.set(Calendar.MINUTE, minutes % 60);
        return time;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // a parent that leaves the height open gets a fixed height per hour
        int height = (int) (headerHeight() + hoursCount * mDefaultHourHeight);
        // resolveSize keeps an exact or at-most height from the parent; the width is whatever the
        // parent allows.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float header = headerHeight();
        float left = timeColumnWidth();
        float hourHeight = hourHeight();
        float dayWidth = dayWidth();
        // Each hour gets a top line from the time column to the right edge and its label in the
        // time column.
        for (int i = 0; i < hoursCount; i++) {
            float y = header + i * hourHeight;
            canvas.drawLine(left, y, getWidth(), y, mLinePaint);
            canvas.drawText(timeLabel(startHour + i), mPadding, y + mPadding - mTextPaint.ascent(), mTextPaint);
        }
        // Each day column gets a left divider below the header and its date label at the top.
        for (int d = 0; d < mNumberOfVisibleDays; d++) {
            float x = left + d * dayWidth;
            canvas.drawLine(x, header, x, getHeight(), mLinePaint);
            String label = dateLabel(day(d));
            if (label.length() > 0)
                canvas.drawText(label, x + mPadding, mPadding - mTextPaint.ascent(), mTextPaint);
        }
        // Rects are rebuilt on each draw because they depend on the current size.
        computeEventRects();
        for (int i = 0; i < mEvents.size(); i++) {
            RectF rect = mEventRects.get(i);
            if (rect == null)
                continue;
            mEventPaint.setColor(mEvents.get(i).getColor());
            canvas.drawRect(rect, mEventPaint);
            drawEventText(canvas, mEvents.get(i), rect);
        }
    }

    private void drawEventText(Canvas canvas, WeekViewEvent event, RectF rect) {
        canvas.save();
        canvas.clipRect(rect);
        // Name first and location on a second line; anything past the rect is clipped.
        String text = event.getName() + (event.getLocation() != null ? "\n" + event.getLocation() : "");
        // Lines are a full text height apart, descent to ascent.
        float lineHeight = mEventTextPaint.descent() - mEventTextPaint.ascent();
        float y = rect.top + mPadding - mEventTextPaint.ascent();
        for (String line : text.split("\n", -1)) {
            canvas.drawText(line, rect.left + mPadding, y, mEventTextPaint);
            y += lineHeight;
        }
        canvas.restore();
    }

    private void computeEventRects() {
        mEventRects.clear();
        float header = headerHeight();
        float left = timeColumnWidth();
        float hourHeight = hourHeight();
        float dayWidth = dayWidth();
        float gridBottom = header + hoursCount * hourHeight;
        for (WeekViewEvent event : mEvents) {
            int d = dayIndex(event.getStartTime());
            // minutes from the start of the event's first day, so an end on a later day runs on
            long dayMillis = dayStart(event.getStartTime()).getTimeInMillis();
            // Hours as fractions of the first day: 10:30 gives 10.5, and 01:00 on the next day
            // gives 25, cut off at gridBottom.
            float startHours = (event.getStartTime().getTimeInMillis() - dayMillis) / 3600000f;
            float endHours = (event.getEndTime().getTimeInMillis() - dayMillis) / 3600000f;
            // With startHour 8, a 30 px header and 50 px hours, an event from 10:30 to 12:00 gives
            // top 155 and bottom 230.
            float top = Math.max(header, header + (startHours - startHour) * hourHeight);
            float bottom = Math.min(gridBottom, header + (endHours - startHour) * hourHeight);
            // Events wholly before startHour or after the last hour get bottom <= top. They keep a
            // null slot so that indexes stay in step with mEvents.
            if (d < 0 || bottom <= top) {
                mEventRects.add(null);
                continue;
            }
            // The 1 px inset on each side keeps the column lines visible.
            mEventRects.add(new RectF(left + d * dayWidth + 1, top, left + (d + 1) * dayWidth - 1, bottom));
        }
    }

    private void onTap(float x, float y) {
        // Rebuilt because the size may have changed since the last draw.
        computeEventRects();
        // Scans from the end, so of overlapping events the one drawn last, on top, gets the tap.
        for (int i = mEventRects.size() - 1; i >= 0; i--) {
            RectF rect = mEventRects.get(i);
            if (rect != null && rect.contains(x, y)) {
                if (mEventClickListener != null)
                    mEventClickListener.onEventClick(mEvents.get(i), rect);
                // A tap on an event never becomes an empty-slot tap, even when no event listener
                // is set.
                return;
            }
        }
        Calendar time = getTimeFromPoint(x, y);
        if (time != null && mEmptyViewClickListener != null)
            mEmptyViewClickListener.onEmptyViewClicked(time);
    }

    private String timeLabel(int hour) {
        // Without an interpreter labels are 24-hour, so 9 becomes 09:00.
        return mInterpreter != null ? mInterpreter.interpretTime(hour) : String.format("%02d:00", hour);
    }

    private String dateLabel(Calendar date) {
        return mInterpreter != null ? mInterpreter.interpretDate(date)
                : DateFormat.getDateInstance(DateFormat.SHORT).format(date.getTime());
    }

    // no header height when every visible day's label is empty
    private float headerHeight() {
        for (int d = 0; d < mNumberOfVisibleDays; d++) {
            if (dateLabel(day(d)).length() > 0)
                return mTextPaint.descent() - mTextPaint.ascent() + 2 * mPadding;
        }
        return 0;
    }

    private float timeColumnWidth() {
        float width = 0;
        // The widest label among the drawn hours sets the column width.
        for (int i = 0; i < hoursCount; i++)
            width = Math.max(width, mTextPaint.measureText(timeLabel(startHour + i)));
        return width + 2 * mPadding;
    }

    private float hourHeight() {
        // The rest of the height is split evenly: 1000 px with a 40 px header and 24 hours gives
        // 40 px per hour.
        return (getHeight() - headerHeight()) / hoursCount;
    }

    private float dayWidth() {
        return (getWidth() - timeColumnWidth()) / mNumberOfVisibleDays;
    }

    private Calendar day(int index) {
        // The clone lets callers change the result without moving the first day.
        Calendar day = (Calendar) mFirstDay.clone();
        day.add(Calendar.DAY_OF_MONTH, index);
        return day;
    }

    // index of the visible day that holds time, or -1
    private int dayIndex(Calendar time) {
        for (int d = 0; d < mNumberOfVisibleDays; d++) {
            Calendar day = day(d);
            // Compares dates by year and day of year and ignores the time.
            if (day.get(Calendar.YEAR) == time.get(Calendar.YEAR)
                    && day.get(Calendar.DAY_OF_YEAR) == time.get(Calendar.DAY_OF_YEAR))
                return d;
        }
        return -1;
    }

    private static Calendar dayStart(Calendar date) {
        // Returns a midnight copy and leaves date unchanged.
        Calendar day = (Calendar) date.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }
}
