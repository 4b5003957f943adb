/*
 * Stand-in for florent37's SingleDateAndTimePicker library, which no reachable registry
 * serves: picks a real date and time with the platform's pickers, a DatePickerDialog (titled
 * with the builder's title) and then a TimePickerDialog, and hands the result to the listener.
 */
package com.github.florent37.singledateandtimepicker.dialog;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/** A date-and-time picker shown as two platform dialogs, date first. */
public class SingleDateAndTimePickerDialog {

    /** Hears the date and time picked. */
    public interface Listener {
        /** Called with the picked date and time, seconds zeroed. */
        void onDateSelected(Date date);
    }

    private final Context mContext;
    private final String mTitle;
    private final Listener mListener;

    private SingleDateAndTimePickerDialog(Builder builder) {
        mContext = builder.mContext;
        mTitle = builder.mTitle;
        mListener = builder.mListener;
    }

    /** Shows the date dialog; its OK opens the time dialog, whose OK reports the result. */
    private void display() {
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog dateDialog = new DatePickerDialog(mContext,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        calendar.set(year, month, dayOfMonth);
                        showTimeDialog(calendar);
                    }
                },
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        if (mTitle != null) {
            dateDialog.setTitle(mTitle);
        }
        dateDialog.show();
    }

    private void showTimeDialog(final Calendar calendar) {
        new TimePickerDialog(mContext,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        if (mListener != null) {
                            mListener.onDateSelected(calendar.getTime());
                        }
                    }
                },
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(mContext)).show();
    }

    /** Builder that configures and displays the picker. */
    public static class Builder {
        private final Context mContext;
        private String mTitle;
        private Listener mListener;

        /** Starts a picker for the context, which must be able to show dialogs. */
        public Builder(Context context) {
            mContext = context;
        }

        /** Wheel styling of the original picker; the platform dialogs have none. */
        public Builder curved() {
            return this;
        }

        /** Bottom-sheet presentation of the original picker; the platform dialogs are centred. */
        public Builder bottomSheet() {
            return this;
        }

        /** Sets the title of the date dialog. */
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        /** Sets the listener that hears the picked date and time. */
        public Builder listener(Listener listener) {
            mListener = listener;
            return this;
        }

        /** Shows the picker. */
        public void display() {
            new SingleDateAndTimePickerDialog(this).display();
        }
    }
}
