/*
 * Validation, formatting and parsing helpers for text, numbers and dates, each returning a
 * fallback instead of throwing on bad input.
 */
package com.lanvezo.app.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class StringUtil {

    /** The downloader's create-time format. */
    public static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /** An 11-digit mainland mobile number starting with 1. */
    public static boolean isValidPhone(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }

    /** 6 to 16 letters or digits. */
    public static boolean isValidPassword(String password) {
        return password != null && password.matches("[A-Za-z0-9]{6,16}");
    }

    /** "mm:ss", or "h:mm:ss" from one hour. */
    public static String formatTime(int ms) {
        // Negative input counts as zero. For example, 65000 ms gives 01:05, and 3725000 ms gives h
        // 1, m 2, s 5, so 1:02:05.
        int total = Math.max(ms, 0) / 1000;
        int h = total / 3600;
        int m = total % 3600 / 60;
        int s = total % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /** An amount in fen as yuan with two decimals; other text unchanged. */
    public static String formatFee(String fen) {
        try {
            // For example, "1234" gives 12.34 and "5" gives 0.05. Fractions of a fen round half
            // up, so "12.345" gives 0.12. Null or non-numeric text comes back unchanged.
            return new BigDecimal(fen.trim()).movePointLeft(2).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
        } catch (Exception e) {
            return fen;
        }
    }

    /** "13800000000" → "138****0000". */
    public static String formatCellphone(String cellphone) {
        if (cellphone == null || cellphone.length() < 11) {
            return cellphone;
        }
        // Longer input keeps its first three and last four characters, with four stars between
        // them.
        return cellphone.substring(0, 3) + "****" + cellphone.substring(cellphone.length() - 4);
    }

    /** A "y-M-d" date that is today or earlier; false for later dates and unparsable text. */
    public static boolean isNotAfterToday(String date) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("y-M-d", Locale.US);
            // Strict parsing rejects impossible days such as February 30 instead of rolling them
            // over.
            format.setLenient(false);
            Date day = format.parse(date);
            // The parsed day starts at midnight and is compared with the end of today, so any time
            // today still counts.
            Calendar end = Calendar.getInstance();
            end.set(Calendar.HOUR_OF_DAY, 23);
            end.set(Calendar.MINUTE, 59);
            end.set(Calendar.SECOND, 59);
            return !day.after(end.getTime());
        } catch (Exception e) {
            return false;
        }
    }

    public static String removeExtension(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps names that only start with a dot whole; "a.tar.gz" becomes "a.tar".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Epoch milliseconds, 0 on failure. */
    public static long parseDateTime(String text, String pattern) {
        try {
            // Parsing here is lenient. A null text or an invalid pattern throws a runtime
            // exception, which also gives 0.
            return new SimpleDateFormat(pattern, Locale.US).parse(text).getTime();
        } catch (ParseException e) {
            return 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
