/*
 * Static helpers that parse the date strings stored on nodes and turn them into display text,
 * calendar intents and day checks. Each parse goes through getDateFromDateTime, which tries a
 * fixed series of shared formatters built once in the static block. The results feed the list and
 * detail view strings, addEventToCalendar, and the today, future, now and past tests that
 * removePastNodes relies on. splitTimeIntoStartAndEnd and updateNodeDatesForTimezone rewrite a
 * node's ONE_TIME_START and ONE_TIME_END values in place. All formatters are shared static state,
 * and getDayOnlyFromDateTime resets dayWithNoTime's time zone on every call.
 */
package com.dalvavan.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.provider.CalendarContract;

import com.dalvavan.android.R;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.util.analytics.Analytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import static com.dalvavan.android.node.NodeKeys.NODE_KEY.*;

public class Dates {
    /**
     * Formatters made without a Locale use the default locale for names and the default time zone,
     * so month and day names follow the device language.
     */
    private static SimpleDateFormat barzGamesLongFormat;
    private static SimpleDateFormat notificationLongFormat;
    private static SimpleDateFormat dbDateFormat;
    private static SimpleDateFormat dbDateFormatNoZ;
    private static SimpleDateFormat dayWithNoTime;
    private static SimpleDateFormat dayWithEverything;
    private static SimpleDateFormat justYear;
    private static SimpleDateFormat justMonth;
    private static SimpleDateFormat justMonthShort;
    private static SimpleDateFormat justDay;
    private static SimpleDateFormat justHour;
    private static SimpleDateFormat justMinute;

    static {
        barzGamesLongFormat = new SimpleDateFormat("EEEE, MMMM dd, yyyy 'at' h:mm a");
        notificationLongFormat = new SimpleDateFormat("MMMM dd, yyyy 'at' h:mm a");
        // The 'Z' is a quoted literal, not a zone field, so a string ending in Z is read in the
        // device's default time zone rather than as UTC.
        dbDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dbDateFormatNoZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        dayWithNoTime = new SimpleDateFormat("yyyy-MM-dd");
        // Date.toString() writes English day and month names whatever the default locale.
        dayWithEverything = new SimpleDateFormat("EEE MMM d kk:mm:ss zzz yyyy", Locale.US);

        justYear = new SimpleDateFormat("yyyy");
        justMonth = new SimpleDateFormat("MMMM");
        justMonthShort = new SimpleDateFormat("MMM");
        justDay = new SimpleDateFormat("d");
        // HH gives hours 0-23; the AM/PM conversions below depend on that range.
        justHour = new SimpleDateFormat("HH");
        justMinute = new SimpleDateFormat("mm");
    }

    public static String getCurrentDate() {
        Date d = new Date();
        return notificationLongFormat.format(d);
    }

    /**
     * DateFormat.format(Object) accepts a Number as epoch milliseconds, so the long is formatted
     * directly. Any exception gives an empty string.
     */
    public static String getDateFromTimestamp(long timestamp) {
        try {
            return barzGamesLongFormat.format(timestamp);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns null for an empty string or when every pattern fails, logging each failure. The
     * order runs from most to least specific. parse(String) only needs to match a prefix, so a
     * full "yyyy-MM-dd'T'HH:mm:ss" string would also parse as yyyy-MM-dd and lose its time if
     * dayWithNoTime were tried first.
     */
    public static Date getDateFromDateTime(String dateTime) {
        if (Strings.isEmpty(dateTime)) return null;

        try {
            return barzGamesLongFormat.parse(dateTime);
        } catch (ParseException e) {
            L.p("Could not parse date using barzGamesLongFormat! " + dateTime);
        }

        try {
            return dbDateFormat.parse(dateTime);
        } catch (ParseException e) {
            L.p("Could not parse date using dbDateFormat! " + dateTime);
        }

        try {
            return dbDateFormatNoZ.parse(dateTime);
        } catch (ParseException e) {
            L.p("Could not parse date using dbDateFormatNoZ! " + dateTime);
        }

        try {
            return dayWithNoTime.parse(dateTime);
        } catch (ParseException e) {
            L.p("Could not parse date using dayWithNoTime! " + dateTime);
        }

        try {
            // Last resort for Date.toString() output, which isHappeningToday passes in.
            return dayWithEverything.parse(dateTime);
        } catch (ParseException e) {
            L.p("Could not parse date using dayWithNoTime! " + dateTime);
        }

        return null;
    }

    /**
     * Formats the parsed instant as yyyy-MM-dd and parses it back, giving midnight of that day, so
     * two times on the same day compare equal. An unparseable input leaves d null, the format call
     * then throws NullPointerException, and the method returns null.
     */
    private static Date getDayOnlyFromDateTime(String dateTime) {
        dayWithNoTime.setTimeZone(TimeZone.getDefault());
        try {
            Date d = getDateFromDateTime(dateTime);
            return dayWithNoTime.parse(dayWithNoTime.format(d));
        } catch (ParseException | NullPointerException e) {
            L.p("Could not parse date! " + dateTime);
        }
        return null;
    }

    public static int getCurrentHour() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Converts a 0-23 hour to 12-hour text. For example 0 gives "12 AM", 9 gives "9 AM", 12 gives
     * "12 PM" and 15 gives "3 PM". The range is not checked.
     */
    public static String formatHour(int i) {
        String ret = " AM";
        if (i >= 12) {
            ret = " PM";
            if (i > 12) {
                i -= 12;
            }
        } else if (i == 0) {
            i = 12;
        }
        return i + ret;
    }

    /**
     * Builds a compact range from the node's start and end, or "" if either fails to parse. The
     * month and day tests only count alongside the tests before them in the branch chain.
     */
    public static String getUserFriendlyStartAndEnd(Node item) {
        Date start = Dates.getDateFromDateTime(item.getValue(NodeKeys.NODE_KEY.ONE_TIME_START));
        Date end = Dates.getDateFromDateTime(item.getValue(NodeKeys.NODE_KEY.ONE_TIME_END));

        if (start == null || end == null) {
            return "";
        }
        String startYear = justYear.format(start);
        String endYear = justYear.format(end);
        boolean theSameYear = startYear.equalsIgnoreCase(endYear);
        String startMonth = justMonthShort.format(start);
        String endMonth = justMonthShort.format(end);
        boolean theSameMonth = startMonth.equalsIgnoreCase(endMonth);
        String startDay = justDay.format(start);
        String endDay = justDay.format(end);
        boolean theSameDay = startDay.equalsIgnoreCase(endDay);

        // if still here, usual case:
        String ret = startMonth + " " + startDay;
        // Example: a start of Mar 4 and an end of Mar 6 in the same year give "Mar 4 - 6, " plus
        // the year. Same-day events show only the start.
        if (theSameYear && theSameMonth && theSameDay) {
            ret += ", " + endYear;
        } else if (theSameYear && theSameMonth) {
            ret += " - " + endDay + ", " + endYear;
        } else if (theSameYear) {
            ret += " - " + endMonth + " " + endDay + ", " + endYear;
        } else { // different year?
            // Years differ, so both years are written, as in "Dec 30, Y1 - Jan 2, Y2".
            ret += ", " + startYear + " - " + endMonth + " " + endDay + ", " + endYear;
        }
        return ret;
    }

    /**
     * Returns "" for an empty string or one that fails to parse.
     */
    public static String getUserFriendlyStartDate(Context context, String dateTime) {
        if (Strings.isEmpty(dateTime)) return "";
        Date date = getDateFromDateTime(dateTime);
        if (date == null) return "";

        String year = justYear.format(date);
        String month = justMonth.format(date);
        String day = justDay.format(date);

        String minute = justMinute.format(date);
        // The zero-padded HH text, such as "07", is turned into an int for the 12-hour conversion.
        int hourInt = Integer.valueOf(justHour.format(date));
        String hour;
        String AmPm = "AM";
        // Hours 12-23 map to PM and hours 13-23 drop by 12. Hour 0 is shown as 12, as in
        // formatHour.
        if (hourInt >= 12) {
            hour = String.valueOf(hourInt > 12 ? hourInt - 12 : hourInt);
            AmPm = "PM";
        } else {
            hour = String.valueOf(hourInt == 0 ? 12 : hourInt);
        }
        // The six values are passed positionally to the date_single resource in year, full month,
        // day, 12-hour hour, minute, AM/PM order.
        return context.getResources().getString(R.string.date_single, year, month, day, hour, minute, AmPm);
    }

    /**
     * Returns "" when the start is missing or fails to parse. If only end is missing, the
     * single-date string is returned.
     */
    public static String getUserFriendlyStartAndEndForDetailView(Context context, Node item) {
        Date start = Dates.getDateFromDateTime(item.getValue(NodeKeys.NODE_KEY.ONE_TIME_START));
        Date end = Dates.getDateFromDateTime(item.getValue(NodeKeys.NODE_KEY.ONE_TIME_END));

        if (start == null) {
            return "";
        }

        String yearStart = justYear.format(start);
        String monthStart = justMonth.format(start);

        String dayStart = justDay.format(start);
        // The 24-hour text is kept so the same-hour test below tells 9 AM from 9 PM, which the
        // 12-hour text cannot.
        String hourStart24 = justHour.format(start);
        String minuteStart = justMinute.format(start);
        int hourInt = Integer.valueOf(justHour.format(start));
        String hourStart;
        String AmPmStart = "AM";
        if (hourInt >= 12) {
            hourStart = String.valueOf(hourInt > 12 ? hourInt - 12 : hourInt);
            AmPmStart = "PM";
        } else {
            hourStart = String.valueOf(hourInt == 0 ? 12 : hourInt);
        }
        Resources resources = context.getResources();
        // No parseable end, so the start is shown on its own.
        if (end == null) {      // just one date
            return resources.getString(R.string.date_single, yearStart, monthStart, dayStart, hourStart, minuteStart, AmPmStart);
        }
        // if still here, there was an end date, with all field values:
        String yearEnd = justYear.format(end);
        String monthEnd = justMonth.format(end);
        String dayEnd = justDay.format(end);
        String hourEnd24 = justHour.format(end);
        String minuteEnd = justMinute.format(end);
        String hourEnd = justHour.format(end);
        // Defaults to PM and switches to AM for hours 0-11, hour 0 shown as 12. Hour 12 keeps the
        // "12" text from justHour.
        String AmPmEnd = "PM";
        int hourEndInt = Integer.valueOf(hourEnd);
        if (hourEndInt >= 12) {
            if (hourEndInt > 12) {
                hourEnd = String.valueOf(hourEndInt - 12);
            }
        } else {
            hourEnd = String.valueOf(hourEndInt == 0 ? 12 : hourEndInt);
            AmPmEnd = "AM";
        }

        boolean theSameYear = yearStart.equalsIgnoreCase(yearEnd);
        boolean theSameMonth = monthStart.equalsIgnoreCase(monthEnd);
        boolean theSameDay = dayStart.equalsIgnoreCase(dayEnd);
        boolean theSameHour24 = hourStart24.equalsIgnoreCase(hourEnd24);
        boolean theSameMinute = minuteStart.equalsIgnoreCase(minuteEnd);

        // The chain picks the shortest resource that still shows every field that differs. For
        // example, 9:00 AM to 9:30 AM on one day uses date_diff_min with minuteEnd "30". 9 AM to
        // 11 AM uses date_diff_hour. Any date difference uses the full date_diff with both
        // complete dates.
        if (theSameYear && theSameMonth && theSameDay && theSameHour24 && theSameMinute) {
            return resources.getString(R.string.date_single, yearStart, monthStart, dayStart, hourStart, minuteStart, AmPmStart);
        } else if (theSameYear && theSameMonth && theSameDay && theSameHour24) {     // just differing minutes
            return resources.getString(R.string.date_diff_min, yearStart, monthStart, dayStart, hourStart, minuteStart, AmPmStart, minuteEnd);
        } else if (theSameYear && theSameMonth && theSameDay ) {     // just differing hours
            return resources.getString(R.string.date_diff_hour, yearStart, monthStart, dayStart, hourStart, minuteStart, AmPmStart, hourEnd, minuteEnd, AmPmEnd);
        }
        return resources.getString(R.string.date_diff, yearStart, monthStart, dayStart, hourStart, minuteStart, AmPmStart, yearEnd, monthEnd, dayEnd, hourEnd, minuteEnd, AmPmEnd);
    }

    /**
     * Returns null when the string does not parse. addEventToCalendar relies on the
     * NullPointerException its use then throws to choose its fallback.
     */
    public static Calendar getCalendarFromDateTime(String dateTime) {
        Date date = getDateFromDateTime(dateTime);
        if (date == null) return null;
        // The Calendar uses the default time zone and locale, so getTimeInMillis returns the
        // parsed instant unchanged.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * Opens the system calendar insert screen, filled in from the node. If either ONE_TIME_START
     * or ONE_TIME_END does not parse, it falls back to a begin time from ONE_TIME_START only.
     */
    public static void addEventToCalendar(Context context, Node node) {
        // ACTION_INSERT on the Events content URI opens a new-event form in a calendar app,
        // prefilled from these extras.
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setData(CalendarContract.Events.CONTENT_URI);
        // pull one or two dates from the start:
        try {
            Calendar startDate = Dates.getCalendarFromDateTime(node.getValue(ONE_TIME_START));
            Calendar endDate = Dates.getCalendarFromDateTime(node.getValue(ONE_TIME_END));
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTimeInMillis());
            // If only the end is null, the begin extra is already set when this throws. The catch
            // block sets it again from the start.
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTimeInMillis());

        } catch (NullPointerException npe) {
            // A start value that does not parse gives null here, and no begin time is set.
            Calendar startDate = Dates.getCalendarFromDateTime(node.getValue(ONE_TIME_START));
            if(startDate != null) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTimeInMillis());
            }
        }
        intent.putExtra(CalendarContract.Events.TITLE, node.getValue(TITLE));
        intent.putExtra(CalendarContract.Events.DESCRIPTION, node.getValue(BODY_CLEAN));
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, node.getValue(ADDRESS));
        intent.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
        // The activity is started first and then the event is logged, so the analytics call runs
        // whether or not the user saves the event.
        context.startActivity(intent);

        Analytics.logEvent(context, Analytics.EVENTS.CALENDAR, node.getLogString());
    }

    /**
     * Compares the day of the node's start with today's day. Both are reduced to midnight through
     * getDayOnlyFromDateTime; today's date is passed as Date.toString() text, which only
     * dayWithEverything parses. A node in progress counts as "now" and is excluded here. A start
     * that is missing or unparseable gives false.
     */
    public static boolean isHappeningToday(Node node) {
        if (!node.isOccurrable()) return false;
        Date today = new Date();
        Date nodeDate = getDayOnlyFromDateTime(node.getValue(ONE_TIME_START));
        Date thisDay = getDayOnlyFromDateTime(today.toString());

        return !isHappeningNow(node) && nodeDate != null && nodeDate.equals(thisDay);
    }

    public static boolean isHappeningAfterToday(Node node) {
        if (!node.isOccurrable()) return false;

        Date nodeDate = getDayOnlyFromDateTime(node.getValue(ONE_TIME_START));
        if(nodeDate == null) return false;
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1. The unpadded "year-3-4" form still parses
        // with yyyy-MM-dd, because SimpleDateFormat accepts single digits when parsing.
        String todayStr = today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1) +"-" +today.get(Calendar.DAY_OF_MONTH);
        // Uses a strict after, so only starts on a later day count. A start later today is handled
        // by isHappeningToday.
        if(nodeDate.after(getDayOnlyFromDateTime(todayStr))) return true;

        return false;
    }

    /**
     * Anything occurrable that is neither today, later nor in progress counts as past. This
     * includes a node whose start fails to parse, since all three tests then return false.
     */
    public static boolean isPast(Node node) {
        if (!node.isOccurrable()) return false;

        boolean isToday = isHappeningToday(node);
        boolean isFuture = isHappeningAfterToday(node);
        boolean isNow = isHappeningNow(node);

        if (!isToday && !isFuture && !isNow) return true;

        return false;
    }

    public static void removePastNodes(ArrayList<Node> nodes) {

        // Removal goes through the iterator so the list can shrink during the loop without a
        // ConcurrentModificationException. Non-occurrable nodes are always kept.
        Iterator<Node> i = nodes.iterator();
        while (i.hasNext()) {
            Node node = i.next();
            if(!node.isOccurrable()) continue;
            if(Dates.isPast(node)) {
                i.remove();
            }
        }
    }

    public static boolean isHappeningNow(Node node) {
        if (!node.isOccurrable()) return false;

        Date startDate = Dates.getDateFromDateTime(node.getValue(ONE_TIME_START));
        Date endDate = Dates.getDateFromDateTime(node.getValue(ONE_TIME_END));
        Date now = new Date();
        if (startDate == null || endDate == null) return false;

        // Both comparisons are strict. At the exact start or end instant the node is not in
        // progress, and a missing or unparseable end gives false.
        boolean hasStarted = startDate.before(now);
        boolean hasNotEnded = endDate.after(now);

        return hasStarted && hasNotEnded;
    }

    /**
     * Moves a TIME value such as "A to B" into ONE_TIME_START and ONE_TIME_END and clears TIME.
     * Text without " to " becomes the start only. A value containing "|", or one that splits into
     * three or more parts, is left as it is. "A to " also gives start only, because split drops
     * the trailing empty piece.
     */
    public static void splitTimeIntoStartAndEnd(Node node) {
        String timeValue = node.getValue(TIME,"");
        if(Strings.isEmpty(timeValue)) return;
        if (!timeValue.contains("|")) {
            String[] split = timeValue.split(" to ");
            if (split.length == 2) {
                node.setValue(TIME, "");
                node.setValue(ONE_TIME_START, split[0]);
                node.setValue(ONE_TIME_END, split[1]);
            } else if (split.length == 1) {
                node.setValue(TIME, "");
                node.setValue(ONE_TIME_START, split[0]);
            }
        }
    }

    public static String[] getDaysOfWeekKeyArray() {
        // Calendar numbers SUNDAY as 1 and MONDAY as 2. The array is rotated left firstDayOfWeek -
        // 1 times, so a Monday-first locale gets mo..sa,su.
        int firstDayOfWeek = Calendar.getInstance(Locale.getDefault()).getFirstDayOfWeek();
        String[] keys = new String[]{"su", "mo", "tu", "we", "th", "fr", "sa"};
        for (int i = 0; i < firstDayOfWeek - 1; i++) {
            String temp = keys[0];
            System.arraycopy(keys, 1, keys, 0, keys.length - 1);
            keys[keys.length - 1] = temp;
        }
        return keys;
    }

    public static String getWeekDaysStartingToday(Context c, int days) {
        int[] values = new int[]{R.string.node_base_day_of_week_su, R.string.node_base_day_of_week_mo, R.string.node_base_day_of_week_tu,
                R.string.node_base_day_of_week_we, R.string.node_base_day_of_week_th, R.string.node_base_day_of_week_fr,
                R.string.node_base_day_of_week_sa};
        Date now = new Date();
        int day = 0, offset = 0;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        // DAY_OF_WEEK runs 1-7 from Sunday, so subtracting 1 indexes values with Sunday at 0.
        day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        offset += day;
        offset += days;
        // Only one wrap by 7 is applied. For example, Friday (5) plus 3 days gives 8, then 1,
        // which is Monday. The index stays in range for every weekday only when days is 0 to 7.
        if (offset >= values.length) offset -= 7;

        int resourceKey = values[offset];

        Resources res = c.getResources();
        return res.getString(resourceKey);
    }

    /**
     * Reads the string as GMT wall-clock time and writes it back in the same pattern in the device
     * zone. For example, T12:00:00 on a UTC+2 device becomes T14:00:00. Trailing text such as Z is
     * ignored, because parse matches a prefix. Local formatters are used, so the shared ones keep
     * their zones. Returns null for empty or unparseable input.
     */
    public static String updateNodeDateForTimezone(String dateTime) {
        if (Strings.isNotEmpty(dateTime)) {
            SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdfUTC.setTimeZone(TimeZone.getTimeZone("GMT"));
            SimpleDateFormat sdfLocal = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdfLocal.setTimeZone(TimeZone.getDefault());
            try {
                Date utcDate = sdfUTC.parse(dateTime);
                // reformat at local time
                return sdfLocal.format(utcDate);
            } catch (ParseException e) {
            }
        }
        return null;
    }

    public static void updateNodeDatesForTimezone(Node node) {
        // The flag stops a node's times from being shifted twice. It is only set after at least
        // one value converts, so a node with no convertible dates is attempted again on every
        // call.
        if (Strings.isNotEmpty(node.getValue(ALREADY_TIMEZONED))) return;

        String originalStart = node.getValue(ONE_TIME_START);
        String originalEnd = node.getValue(ONE_TIME_END);

        boolean updatedSomething = false;
        String updatedStart = Dates.updateNodeDateForTimezone(originalStart);
        if (Strings.isNotEmpty(updatedStart)) {
            node.setValue(ONE_TIME_START, updatedStart);
            updatedSomething = true;
        }
        String updatedEnd = Dates.updateNodeDateForTimezone(originalEnd);
        if (Strings.isNotEmpty(updatedEnd)) {
            node.setValue(ONE_TIME_END, updatedEnd);
            updatedSomething = true;
        }

        if (updatedSomething) {
            node.setValue(ALREADY_TIMEZONED, "yes!");
        } else {
            node.setValue(ONE_TIME_START, originalStart);
            node.setValue(ONE_TIME_END, originalEnd);
        }
    }
}
