/*
 * Holds one date and time as separate day, month, year, hour, minute, second and weekday fields,
 * filled either from a Calendar or by parsing a fixed-position text. The display text is built
 * once, when the object is constructed, and the fields have no setters, so the object does not
 * change afterwards. getMillis and compareWith use the stored Calendar, while the formatting
 * methods use the separate int fields.
 */
package quabedex.base;

import java.text.DecimalFormat;
import java.util.Calendar;

public final class DateTime {
   private Calendar calendar;
   private int day, month, year;
   private int second, minute, hour;
   private int weekday;
   private String text;
   /**
    * Shared zero-padding patterns: "00" turns 7 into "07", and "0000" turns 987 into "0987".
    */
   private static final DecimalFormat twoDigits = new DecimalFormat("00");
   private static final DecimalFormat fourDigits = new DecimalFormat("0000");


   public DateTime(final Calendar calendar) {
      setCalendar(calendar);
   }


   public DateTime() {
      setCalendar(Calendar.getInstance());
   }

   /**
    * Reads fixed character positions: 0-1 day, 3-4 month, 6-9 year, 11-12 hour and 14-15 minute,
    * with optional seconds at 17-18. The separator characters are never checked, so any layout
    * with the same widths is accepted.
    */
   public DateTime(final String value) {
      if (value.length() < 10) System.out.println(value);
      day = AesDecryptAction.parseIntSafe(value.substring(0, 2));
      month = AesDecryptAction.parseIntSafe(value.substring(3, 5));
      year = AesDecryptAction.parseIntSafe(value.substring(6, 10));
      hour = AesDecryptAction.parseIntSafe(value.substring(11, 13));
      minute = AesDecryptAction.parseIntSafe(value.substring(14, 16));
      // Seconds are read only when the text is exactly 19 characters long, which is the length of
      // the toString layout. Any other length gives 0 seconds.
      if (value.length() == 19)
         second = AesDecryptAction.parseIntSafe(value.substring(17, 19));
      else second = 0;
      // The text is built from the parsed fields, so it is padded and normalised even when the
      // input was not.
      updateText();
      calendar = Calendar.getInstance();
      // Calendar months are zero-based, so month 3 from the text is stored as 2 here.
      calendar.set(year, month - 1, day, hour, minute, second);
      // The weekday is derived from the Calendar after setting it, because the text does not
      // contain one.
      weekday = calendar.get(Calendar.DAY_OF_WEEK);
   }


   /**
    * Copies every field out of the given calendar and keeps that calendar for getMillis and
    * compareWith.
    */
   private void setCalendar(final Calendar calendar) {
      this.calendar = calendar;
      day = calendar.get(Calendar.DAY_OF_MONTH);
      // Converts the zero-based Calendar month to the 1 to 12 range used by the other fields and
      // by the text.
      month = calendar.get(Calendar.MONTH) + 1;
      year = calendar.get(Calendar.YEAR);
      second = calendar.get(Calendar.SECOND);
      minute = calendar.get(Calendar.MINUTE);
      hour = calendar.get(Calendar.HOUR_OF_DAY);
      weekday = calendar.get(Calendar.DAY_OF_WEEK);
      updateText();
   }


   /**
    * Returns the text cached by updateText, in the form dd.MM.yyyy/HH:mm:ss.
    */
   @Override
   public final String toString() {
      return text;
   }


   /**
    * Gives yyyyMMdd_HHmmss with no separators apart from the underscore. The year comes first, so
    * sorting the names as text sorts them by time.
    */
   public final String toFileName() {
      final DecimalFormat twoDigits = new DecimalFormat("00");
      final DecimalFormat fourDigits = new DecimalFormat("0000");
      return fourDigits.format(year)
              + twoDigits.format(month)
              + twoDigits.format(day) + "_"
              + twoDigits.format(hour)
              + twoDigits.format(minute)
              + twoDigits.format(second);
   }


   /**
    * Returns only the date part as yyyyMMdd, for example year 987, month 4, day 9 gives
    * "09870409".
    */
   public final String toDateKey() {
      final DecimalFormat twoDigits = new DecimalFormat("00");
      final DecimalFormat fourDigits = new DecimalFormat("0000");
      return fourDigits.format(year)
              + twoDigits.format(month)
              + twoDigits.format(day);
              }


   /**
    * Builds the day-first display text. Its 19-character form is the one the String constructor
    * reads seconds from.
    */
   private void updateText() {
      text = twoDigits.format(day) + "."
              + twoDigits.format(month) + "."
              + fourDigits.format(year) + "/"
              + twoDigits.format(hour) + ":"
              + twoDigits.format(minute) + ":"
              + twoDigits.format(second);
   }


   /**
    * Comes from the Calendar, not from the int fields.
    */
   public final long getMillis() {
      return calendar.getTimeInMillis();
   }

   public final int getYear() {
      return year;
   }

   public final int getMonth() {
      return month;
   }

   public final int getDay() {
      return day;
   }

   public final int getHour() {
      return hour;
   }

   public final int getMinute() {
      return minute;
   }

   public final int getSecond() {
      return second;
   }

   /**
    * Holds the Calendar DAY_OF_WEEK value, where 1 is Sunday and 7 is Saturday.
    */
   public final int getWeekday() {
      return weekday;
   }

   public final String getTimeString() {
      return twoDigits.format(hour) + ":"
              + twoDigits.format(minute) + ":"
              + twoDigits.format(second);
   }

   /**
    * Compares the two stored calendars by instant and returns a negative number, zero or a
    * positive number.
    */
   public final int compareWith(final DateTime other) {
      return calendar.compareTo(other.calendar);
   }
}
