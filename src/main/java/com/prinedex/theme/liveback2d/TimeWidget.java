/*
 * Base class for time-display components. It holds one Calendar that updateTime sets to the
 * current system time, and getters that read hour, minute, second and AM/PM from it. The getters
 * reflect only the last updateTime call or construction, so updateTime comes before reading.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * 
 * Abstract Time(<Time>) Parser Class
 */
public abstract class TimeWidget extends Component {

    private Calendar calendar = Calendar.getInstance();
    
    public TimeWidget(Context context, ComponentManager manager, Component parent) {
        super(context, manager, parent);
    }

    protected void updateTime() {
        this.calendar.setTimeInMillis(System.currentTimeMillis());
    }


    protected Calendar getCalendar() {
        return calendar;
    }


    /**
     * Follows the device's 12/24-hour setting. In 12-hour mode, Calendar.HOUR's 0 is shown as 12,
     * so 00:30 gives 12 and 13:05 gives 1.
     */
    protected int getHour() {
        int ret;
        if (!DateFormat.is24HourFormat(getContext())) {
            ret = calendar.get(Calendar.HOUR);
            if (ret == 0) {
                ret = 12;
            }
        } else {
            ret = calendar.get(Calendar.HOUR_OF_DAY);
        }
        return ret;
    }

    protected int getHourOfDay() {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    protected int getMinute() {
        return calendar.get(Calendar.MINUTE);
    }

    protected int getSecond() {
        return calendar.get(Calendar.SECOND);
    }

    protected int getAmPm() {
        return calendar.get(Calendar.AM_PM);
    }
}
