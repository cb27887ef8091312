package asset;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

/**
 * Date/time formatting and parsing utilities.
 */
public class DateUtil {

    /**
     * These shared formatters use the default locale, and the methods here use them only under
     * the class lock. The new* factories use the server connection's locale.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");

    private static DateFormat dateTimeFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");

    private static DateFormat shortDateTimeFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm");

    /**
     * Fallback slash formats, tried only after the main format fails.
     */
    private static Collection<DateFormat> lenientDateFormats = Arrays.asList(new DateFormat[] {
            new SimpleDateFormat("dd/MM/yyyy"),
    });

    private static Collection<DateFormat> lenientDateTimeFormats = Arrays.asList(new DateFormat[] {
            new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"),
    });

    private static Collection<DateFormat> lenientShortDateTimeFormats = Arrays.asList(new DateFormat[] {
            new SimpleDateFormat("dd/MM/yyyy HH:mm"),
    });

    public static DateFormat newDateFormat() {
        return new SimpleDateFormat("dd-MMM-yyyy", ServerConnection.locale());
    }

    public static DateFormat newDateTimeFormat() {
        return new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", ServerConnection.locale());
    }

    public static DateFormat newShortDateTimeFormat() {
        return new SimpleDateFormat("dd-MMM-yyyy HH:mm", ServerConnection.locale());
    }

    public static Date parseDateTime(String s) {
        String value = s;
        int i = value.indexOf(' ');
        // Pads to the full seconds format: "01-Jan-2020" becomes "01-Jan-2020 00:00:00".
        // substring(i) includes the space, so " 10:30" (6 characters) gets ":00".
        if (i == -1) {
            value = value + " 00:00:00";
        } else if (value.substring(i).length() < 7) {
            value = value + ":00";
        }
        Date date = null;
        try {
            date = DateUtil.newDateTimeFormat().parse(value);
            if (date != null) {
                return date;
            }
        } catch (Throwable t) {
            // Any parse failure is rethrown undeclared, with a message containing the original
            // input.
            throw sneakyThrow(new Exception("Unparseable date: '" + s + "'"));
        }
        return date;
    }

    /**
     * Parse a date string with lenient format detection.
     * Falls back to alternative formats if standard format fails.
     */
    public static synchronized Date parseLenientDate(String dateString) {
        // Null input gives null rather than an exception.
        if (dateString == null) {
            return null;
        }
        try {
            return getDateFormat().parse(dateString);
        } catch (Throwable t) {
            return parseWithFormats(dateString, lenientDateFormats, t);
        }
    }

    /**
     * Formats are tried in order, and the first success wins. If all fail, the primary format's
     * failure t is rethrown, not a fallback's.
     */
    private static synchronized Date parseWithFormats(String dateString, Collection<DateFormat> formats, Throwable t) {
        for (DateFormat fmt : formats) {
            try {
                return fmt.parse(dateString);
            } catch (Throwable ignore) {

            }
        }
        throw sneakyThrow(t);
    }

    /**
     * Parse a date-time string with seconds.
     */
    public static Date parseDateAuto(String s) {
        return parseDateChoosingFormat(s, true);
    }

    /**
     * Parse a date choosing between date-only and datetime formats.
     */
    public static Date parseDateChoosingFormat(String s, boolean forDisplay) {
        return parseDateFormatted(s, forDisplay, true);
    }

    /**
     * Parse a date with explicit format selection.
     */
    public static synchronized Date parseDateFormatted(String s, boolean forDisplay, boolean longFormat) {
        // For display, longFormat picks the format and its matching slash fallback.
        if (forDisplay) {
            try {
                return DateUtil.getDateTimeFormat(longFormat).parse(s);
            } catch (Throwable t) {
                if (longFormat) {
                    return parseWithFormats(s, lenientDateTimeFormats, t);
                } else {
                    return parseWithFormats(s, lenientShortDateTimeFormats, t);
                }
            }
        } else {
            // Otherwise, input without a space is parsed as a date only. Input with a space always
            // falls back to the with-seconds slash format, even when longFormat is false.
            if (s.indexOf(' ') == -1) {
                return DateUtil.parseLenientDate(s);
            } else {
                try {
                    return DateUtil.getDateTimeFormat(longFormat).parse(s);
                } catch (Throwable t) {
                    return parseWithFormats(s, lenientDateTimeFormats, t);
                }
            }
        }
    }

    /**
     * Format a date using the standard format (dd-MMM-yyyy)
     */
    public static synchronized String formatDate(Date date) {
        return dateFormat.format(date);
    }

    public static String formatDateTime(Date date) {
        return formatDateOrTime(date, true);
    }

    public static synchronized String formatDateOrTime(Date date, boolean withSeconds) {
        // Null gives null.
        if (date == null) {
            return null;
        }
        if (withSeconds) {
            return dateTimeFormat.format(date);
        } else {
            return shortDateTimeFormat.format(date);
        }
    }

    public static String formatDateWithFormat(Date date, boolean withSeconds) {
        if (date == null) {
            return null;
        }
        if (withSeconds) {
            return newDateTimeFormat().format(date);
        } else {
            return newShortDateTimeFormat().format(date);
        }
    }

    public static String formatDateTimeFull(Date date) {
        return formatDateWithFormat(date, true);
    }

    public static String formatDateOnly(Date date) {
        if (date == null) {
            return null;
        }
        return newDateFormat().format(date);
    }

    public static DateFormat getDateFormat() {
        return dateFormat;
    }

    public static DateFormat getDateTimeFormat(boolean withSeconds) {
        if (withSeconds) {
            return dateTimeFormat;
        } else {
            return shortDateTimeFormat;
        }
    }

    /**
     * Convert a date object (String or Date) to LocalDate
     * 
     * @param date The date to convert (String or Date object)
     * @return LocalDate or null
     */
    public static LocalDate toLocalDate(Object date) {
        if (date == null) {
            return null;
        }
        if (date instanceof Date) {
            return ((Date) date).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        }
        // Non-Date values go through toString and lenient date parsing. Any failure gives null.
        // The recursion ends because the parse result is a Date.
        try {
            Date d = parseLenientDate(date.toString());
            return toLocalDate(d);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Convert a Date object to LocalTime
     * 
     * @param time The Date time to convert
     * @return LocalTime of time
     */
    public static LocalTime toLocalTime(Object time) {
        if (time == null) {
            return null;
        }
        if (time instanceof Date) {
            return ((Date) time).toInstant().atZone(ZoneId.systemDefault()).toLocalTime();
        }
        try {
            // Strings must match the with-seconds format or its slash fallback, otherwise null is
            // returned.
            Date d = parseDateAuto(time.toString());
            return toLocalTime(d);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Convert a LocalDate object to Date time
     * 
     * @param date - LocalDate
     * @return The Date time for the date at the start of day
     */
    public static Date toDate(LocalDate date) {
        if (date == null) {
            return null;
        }
        // Start of day in the system zone; a zone without that midnight gives its first valid
        // time.
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Convert a LocalDate object to Date time, taking into account a LocalTime
     * 
     * @param date - LocalDate
     * @param time - LocalTime
     * @return The Date time for the date and time
     */
    public static Date toDateTime(LocalDate date, LocalTime time) {
        // A null time gives start of day. A null date with a non-null time throws from
        // LocalDateTime.of.
        if (time == null) {
            return toDate(date);
        }
        return Date.from(LocalDateTime.of(date, time).atZone(ZoneId.systemDefault()).toInstant());
    }

    // Rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
