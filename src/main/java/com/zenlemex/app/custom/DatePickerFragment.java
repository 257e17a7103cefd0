/*
 * Opens a date picker on today's date and hands the chosen date to the hosting activity as a
 * zero-padded "yyyy-MM-dd" string through DatePickerListener.
 */
package com.zenlemex.app.custom;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * Date picker dialog; its activity must implement DatePickerListener and gets the picked date as
 * "yyyy-MM-dd".
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface DatePickerListener {
        void onDatePicked(String date);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar today = Calendar.getInstance();
        // Calendar months start at 0, the same base DatePickerDialog takes, so no shift is needed
        // here.
        return new DatePickerDialog(getActivity(), this, today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                today.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The picker reports a 0-based month, hence month + 1: year 7, month 0, day 5 becomes
     * "0007-01-05". Locale.US keeps the digits ASCII. A host activity that does not implement
     * DatePickerListener causes a ClassCastException.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        ((DatePickerListener) getActivity()).onDatePicked(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
    }
}
