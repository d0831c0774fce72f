/*
 * Stand-in for the simonvt date picker dialog (small working replacement): hands on
 * to android.app.DatePickerDialog with the given title and button texts, starting at the given date
 * ("y-M-d", padded or not, anything after a space ignored; today when empty or unreadable). OK reports
 * the picked date (month zero-based); cancel reports nothing.
 */
package net.simonvt.datepicker;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickDialog {

    public interface IgetDate {
        void getDate(int year, int month, int day);
    }

    private final DatePickerDialog dialog;

    public DatePickDialog(Context context, final IgetDate callback, String title, String okText, String cancelText,
                          String currentDate) {
        int[] start = parse(currentDate);
        dialog = new DatePickerDialog(context, null, start[0], start[1], start[2]);
        dialog.setTitle(title);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, okText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                DatePicker picker = dialog.getDatePicker();
                picker.clearFocus();
                if (callback != null) {
                    callback.getDate(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                }
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
            }
        });
    }

    public void show() {
        dialog.show();
    }

    /** {year, zero-based month, day} of "y-M-d", or of today. */
    private static int[] parse(String date) {
        Calendar today = Calendar.getInstance();
        int[] ymd = {today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)};
        if (date == null) {
            return ymd;
        }
        String[] parts = date.trim().split("\\s+")[0].split("-");
        try {
            if (parts.length == 3) {
                int year = Integer.parseInt(parts[0].trim());
                int month = Integer.parseInt(parts[1].trim());
                int day = Integer.parseInt(parts[2].trim());
                if (month >= 1 && month <= 12 && day >= 1 && day <= 31) {
                    return new int[]{year, month - 1, day};
                }
            }
        } catch (NumberFormatException e) {
            // unreadable: today
        }
        return ymd;
    }
}
