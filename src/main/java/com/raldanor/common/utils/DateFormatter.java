package com.raldanor.common.utils;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * DateFormatter can be used to format {@link Date} objects either to
 * RFC3339-like or RFC822-like strings.
 *
 */
public final class DateFormatter
{
    //-------------------------------------------------------------------------

    /**
     * RFC3339 DateFormat instance.
     */
    private static final RFC3339DateFormat RFC3339_LIKE_DATE_FORMAT = new RFC3339DateFormat();

    //-------------------------------------------------------------------------

    /**
     * Fallback date in RFC822 format.
     */
    static final String DEFAULT_DATE = "Sat, 01 Jan 2005 00:00:00 +0000";

    /**
     * A list of month names.
     * <p>
     * The index is 1-base, not as in Java (that uses 0-base index)...
     */
    private static final String[] MONTHS = { null, "Jan", "Feb", "Mar", "Apr",
            "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

    /**
     * The date-format string needed to generate the RFC822 date string.
     */
    private static final String RFC822DATEFORMAT_STRING = "EEE', 'dd' 'MMM' 'yyyy' 'HH:mm:ss";

    //-------------------------------------------------------------------------

    /**
     * Prevent instantiation.
     */
    private DateFormatter() {}

    //-------------------------------------------------------------------------

    /**
     * Produce time-zone part (the final one) for the string-form of the RFC822
     * date.
     *
     * @param d
     *            the date for which the time-zone part must be produced
     *
     * @return the string-form of the time-zone part (such as -0100 or +0300,
     *         for instance...)
     */
    private static String formatRFC822TimeZone(final Date d)
    {
        // A null date is given a zero offset.
        if (d == null)
            return "+0000";

        String timeZone;
        final Calendar calendar = new GregorianCalendar();
        calendar.setTime(d);
        // The offset in milliseconds for that instant in the default zone, including daylight
        // saving.
        final int tz = calendar.get(Calendar.ZONE_OFFSET)
                + calendar.get(Calendar.DST_OFFSET);
        // Example: -5:30 is -19800000 ms, so tzh = 5 and tzm = 330 % 60 = 30, giving "-0530".
        final int tzh = Math.abs(tz) / (60 * 60 * 1000);
        final int tzm = Math.abs(tz / (60 * 1000)) % 60;
        // timezone hour & minutes
        final String tzhString;
        // Pads each part to two digits.
        if (tzh >= 10)
            tzhString = "" + tzh;
        else
            tzhString = "0" + tzh;

        final String tzmString;
        if (tzm >= 10)
            tzmString = "" + tzm;
        else
            tzmString = "0" + tzm;

        // Zero offset is written as "+0000".
        if (tz < 0)
            timeZone = "-" + tzhString + tzmString;
        else
            timeZone = "+" + tzhString + tzmString;

        return timeZone;
    }

    //-------------------------------------------------------------------------

    /**
     * Generate the RFC822-like representation of a date from individual
     * strings providing its pieces (year, month, day, hour, and minute).
     *
     * Single-digit day, hour and minute are zero-padded and a numeric month is
     * translated into its name before parsing.
     *
     * In case of arguments of wrong form for the purpose, the fixed
     * {@link #DEFAULT_DATE} is returned. Please be aware of that, should you
     * used results coming from this method to generate a "date filter" for
     * your search.
     *
     * @param year
     *            the year to be used
     * @param month
     *            the month to be used
     * @param day
     *            the day to be used
     * @param hour
     *            the hour to be used
     * @param minute
     *            the minute to be used
     *
     * @return a RFC822-like representation of the given date
     */
    public static String formatAsRFC822String(String year, String month,
            String day, String hour, String minute)
    {
        try
        {
            // A new formatter per call keeps concurrent calls apart. Locale.US makes the parser
            // accept English month names. For example, "2005", "1", "2", "3", "4" become
            // "2005Jan020304".
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMMddHHmm", Locale.US);
            sdf.setTimeZone(TimeZone.getDefault());

            // read certain values
            month = convert(month);
            // A null part throws here, and every exception in this method ends in DEFAULT_DATE.
            if (day.length() == 1)
                day = "0" + day;
            if (hour.length() == 1)
                hour = "0" + hour;
            if (minute.length() == 1)
                minute = "0" + minute;
            final String str = year + month + day + hour + minute;

            // A null month from convert leaves "null" in the string, so parsing fails and
            // DEFAULT_DATE is returned.
            final Date d = sdf.parse(str);
            return formatAsRFC822(d) + " " + formatRFC822TimeZone(d);
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
        return DateFormatter.DEFAULT_DATE;
    }

    /**
     * Try to translate a string provided by a caller (representing the month
     * value) from a string made up of a number to a string made up of a name
     * (such as a transformation from "1" or "01"... to "Jan"... to please Java
     * interface).
     *
     * @param month
     *            the month string representation provided by the caller
     *
     * @return the enhanced string (if the caller provided a numeric string or
     *         string unchanged otherwise)
     */
    private static String convert(final String month)
    {
        int number = -1;
        try
        {
            // Non-numeric input such as "Jan" passes through unchanged.
            number = Integer.parseInt(month);
        }
        catch (final Exception ignore)
        {
            // the caller passed a string (not a number)... so lookup will not
            // work...
            return month;
        }

        // "ok"
        if (number < MONTHS.length)
        {
            // "1" to "12" map to names and "0" maps to the null entry. A negative number throws
            // here, which formatAsRFC822String also turns into DEFAULT_DATE.
            return MONTHS[number];
        }

        // Ouch... bad, bad input (time to fall-back...)
        return null;
    }

    //-------------------------------------------------------------------------

    /**
     * Generate the RFC822-like representation of the current date (now).
     *
     * @return the string-form of "now" in RFC822 format
     */
    public static String currentDateTimeAsRFC822String()
    {
        final Date d = new Date();
        return dateTimeAsRFC822String(d);
    }

    /**
     * Generate the RFC822-like representation of a given date
     *
     * @param d
     *            The date to be serialized as String
     * @return the string-form of the date in RFC822 format
     */
    public static String dateTimeAsRFC822String(final Date d)
    {
        try
        {
            // A null date makes the formatter throw, which yields DEFAULT_DATE.
            return formatAsRFC822(d) + " " + formatRFC822TimeZone(d);
        }
        catch (final Exception e)
        {
            return DateFormatter.DEFAULT_DATE;
        }
    }

    //-------------------------------------------------------------------------

    /**
     * RFC3339 formatting of a date given in milliseconds.
     *
     * @param dateLong
     *            the date in milliseconds
     *
     * @return the date as a formatted String
     */
    public static String formatDateAsRFC3339(final long dateLong)
    {
        return formatDateAsRFC3339(new Date(dateLong));
    }

    /**
     * RFC3339 formatting of a date.
     *
     * @param date
     *            the date to be formatted
     *
     * @return the RFC3339 String of the provided date
     */
    public static synchronized String formatDateAsRFC3339(final Date date)
    {
        // Every call goes through the single shared format instance, so access is serialized.
        return RFC3339_LIKE_DATE_FORMAT.format(date);
    }

    /**
     * Parses a string producing a date
     *
     * @param string
     *            the string to be parsed
     *
     * @return the Date object associated with the string
     *
     * @throws ParseException
     */
    public static synchronized Date parseDateAsRFC3339(final String string) throws ParseException
    {
        return RFC3339_LIKE_DATE_FORMAT.parse(string);
    }

    //-------------------------------------------------------------------------

    /**
     * RFC3339-like DateFormat implementation.
     */
    private static class RFC3339DateFormat extends DateFormat
    {
        //---------------------------------------------------------------------

        /**
         * RFC3399-like format string.
         */
        private final static String RFC3339_LIKE_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ssZ";

        //---------------------------------------------------------------------

        /**
         * Global SimpleDateFormat.
         */
        private final static SimpleDateFormat sdf = new SimpleDateFormat(RFC3339_LIKE_FORMAT_STRING);

        //---------------------------------------------------------------------

        @Override
        public synchronized StringBuffer format(final Date date, final StringBuffer toAppendTo, final FieldPosition fieldPosition)
        {
            // SimpleDateFormat's Z produces "-0700". Inserting a colon two characters from the end
            // gives "-07:00".
            final StringBuffer result = sdf.format(date, toAppendTo, fieldPosition);
            // hour offset for RFC3339 must be " -07:00" or "Z". We need to add the ":" into the time offset from sdf
            result.insert(result.length() - 2, ':');
            return result;
        }

        /**
         * We support two different variants of the RFC 3339 date, one as the standard one, the second as
         * "yyyy-MM-dd'T'HH:mm:ss" followed by 1 to 6 digits for the milliseconds.
         *
         * @param source
         *            the source string to parse
         * @param pos
         *            the parse position to parse the source from
         * @return the parsed date
         */
        @Override
        public synchronized Date parse(String source, final ParsePosition pos)
        {
            // hour offset for RFC3339 must be " -07:00" or "Z". Our sdf needs the ":" removed from the time offset
            if (source.endsWith("Z")) {
                // "...26Z" becomes "...26+0000", which the Z pattern can read.
                source = source.substring(0, source.length() - 1) + "+0000";
            } else {
                // Removes the offset colon: "-07:00" becomes "-0700". The input must be at least
                // three characters long, otherwise substring throws.
                source = source.substring(0, source.length() - 3) + source.substring(source.length() - 2);
            }
            // Fails, returning null, whenever the input has fractional seconds.
            Date d = sdf.parse(source, pos);
            if (d == null)
            {
                // After a failed parse the position has not advanced, so the search for '.' starts
                // at the same place.
                final int dot = source.indexOf('.', pos.getIndex());
                if (dot >= 0)
                {
                    int end = dot + 1;
                    while (end < source.length() && Character.isDigit(source.charAt(end)))
                        end++;
                    if (end > dot + 1)
                    {
                        // Pads and then cuts the fraction to exactly three digits, read as
                        // milliseconds: ".3" becomes ".300" and ".3452" becomes ".345".
                        final String frac = (source.substring(dot + 1, end) + "000").substring(0, 3);
                        source = source.substring(0, dot + 1) + frac + source.substring(end);
                    }
                }
                final SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ");
                // set lenient so as to read partial sec such as "0.5"
                s.setLenient(true);
                // Reuses pos. If this parse also fails, null is returned, and
                // DateFormat.parse(String) then throws ParseException.
                d = s.parse(source, pos);
            }
            return d;
        }

        //-------------------------------------------------------------------------
    }

    //-------------------------------------------------------------------------

    /**
     * Formats a date to the RFC822-like format, without the time-zone part.
     *
     * Dates are of the form: "Mon, 02 May 2005 18:04:59"
     *
     * @param date
     *            the {@link Date} object to be formatted
     *
     * @return A {@link String} representation of the date provided
     */
    static String formatAsRFC822(final Date date)
    {
        // A new instance per call uses the default time zone. Locale.US keeps day and month names
        // in English.
        return new SimpleDateFormat(RFC822DATEFORMAT_STRING, Locale.US).format(date);
    }

    //-------------------------------------------------------------------------

    /**
     * Test-case.
     * @param args
     *            N/A
     *
     * @throws ParseException
     *             in case of date parsing issues
     */
    public static void main(final String[] args) throws ParseException
    {
        System.out.println(currentDateTimeAsRFC822String());

        // Covers the offset form, one- and four-digit fractions, and the "Z" suffix.
        System.out.println(parseDateAsRFC3339("2007-05-01T15:43:26-07:00"));
        System.out.println(parseDateAsRFC3339("2007-05-01T15:43:26.3-07:00"));
        System.out.println(parseDateAsRFC3339("2007-05-01T15:43:26.3452-07:00"));
        System.out.println(parseDateAsRFC3339("2007-05-01T15:43:26.3452Z"));
        System.out.println(parseDateAsRFC3339("2007-05-01T15:43:26.3Z"));
        System.out.println(parseDateAsRFC3339("2007-05-01T15:43:26Z"));

    }

    //-------------------------------------------------------------------------

}
