/*
 * Collects a birth date through a date picker and decides whether it lies at least 18 years before
 * today, then calls one of two callbacks. createDatePicker wires a listener that writes the picked
 * day into the shared selectedDate field and reports it as dd/MM/yyyy text. verifyAge later reads
 * that same field, so the picker must be used first, or the check runs against the construction
 * time. showParentalControl opens a separate dialog fragment that is given the adult callback.
 */
package br.com.belvizo.babidiboo.model;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.Context;

import br.com.belvizo.babidiboo.fragments.ParentalDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AgeVerifier {

    /**
     * Starts at the moment of construction. The date listener overwrites year, month and day in
     * place and keeps the time of day.
     */
    private Calendar selectedDate;

    public interface DateSelectedListener {
        void onDateSelected(String date);
    }

    public interface MinorCallback {
        void onMinor();
    }

    public interface AdultCallback {
        void onAdult();
    }

    public AgeVerifier() {
        selectedDate = Calendar.getInstance();
    }

    public void verifyAge(AdultCallback adultCallback, MinorCallback minorCallback) {

        SimpleDateFormat dayFormat   = new SimpleDateFormat("dd", new Locale("pt", "BR"));
        SimpleDateFormat monthFormat = new SimpleDateFormat("MM", new Locale("pt", "BR"));
        SimpleDateFormat yearFormat  = new SimpleDateFormat("yyyy", new Locale("pt", "BR"));

        // These are differences of calendar fields, not elapsed time. A birth date 18 years ago
        // tomorrow gives year 18, month 0, day -1, which the test below sends to onMinor; one day
        // later day becomes 0 and it goes to onAdult.
        int year  = Integer.parseInt(yearFormat.format(Calendar.getInstance().getTime())) - Integer.parseInt(yearFormat.format(selectedDate.getTime()));
        int month = Integer.parseInt(monthFormat.format(Calendar.getInstance().getTime())) - Integer.parseInt(monthFormat.format(selectedDate.getTime()));
        int day   = Integer.parseInt(dayFormat.format(Calendar.getInstance().getTime())) - Integer.parseInt(dayFormat.format(selectedDate.getTime()));

        if (year < 18 || (year == 18 && month < 0) || (year == 18 && month == 0 && day < 0)) {
            minorCallback.onMinor();
        } else {
            adultCallback.onAdult();
        }
    }

    private DatePickerDialog.OnDateSetListener createDateListener(DateSelectedListener listener) {
        // DatePicker months are zero-based like Calendar.MONTH, so they are stored unchanged.
        return (view, year, month, dayOfMonth) -> {
            selectedDate.set(Calendar.YEAR, year);
            selectedDate.set(Calendar.MONTH, month);
            selectedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            SimpleDateFormat df  = new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR"));
            listener.onDateSelected(df.format(selectedDate.getTime()));
        };
    }

    public DatePickerDialog createDatePicker(Context context, DateSelectedListener listener) {
        DatePickerDialog.OnDateSetListener dateListener = createDateListener(listener);
        // Opens on the last selected date, or on today if nothing has been picked yet.
        return new DatePickerDialog(context, dateListener,
                selectedDate.get(Calendar.YEAR),
                selectedDate.get(Calendar.MONTH),
                selectedDate.get(Calendar.DAY_OF_MONTH));
    }

    public void showParentalControl(Activity activity, AdultCallback callback) {
        // Passes the adult callback's onAdult as the fragment's constructor argument; the minor
        // path plays no part here.
        DialogFragment parentalDialogFragment = new ParentalDialogFragment(callback::onAdult);
        parentalDialogFragment.setCancelable(true);
        parentalDialogFragment.show(activity.getFragmentManager(), "parentalControl");
    }
}
