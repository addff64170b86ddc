/*
 * Static helpers for a mail client on the MIDP platform: string splitting and ASCII case folding,
 * date formatting and parsing, size and file-name formatting, font-measured text wrapping, and
 * address-list handling. Address text moves through a chain. decodeAddressList rewrites a raw
 * header into "name"<addr>; entries, decoding encoded words through decodeMimeWords, Base64 and
 * decodeQuotedPrintable. buildAddressHeader goes the other way, splitting on '>' and
 * base64-encoding names. weekdayNames and monthNames are shared by formatRfc822Now and
 * parseDateFormats; the latter turns RFC 822 text or yyyy-MM-dd HH:mm:ss into epoch milliseconds
 * as text and falls back to the current time on bad input. Several methods read static state from
 * AppConstants and MIDApp, such as the font, the screen width and the current account's address,
 * so those must be set before the methods are called.
 */
package unnamed;

import com.synolor.main.MIDApp;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MailUtils {
   /**
    * Three-letter English day names with Sunday at index 0, so Calendar.DAY_OF_WEEK (1 for Sunday)
    * minus one indexes it in formatRfc822Now; parseDateFormats matches the first three characters
    * of a date against it.
    */
   public static String[] weekdayNames = new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
   /**
    * Month abbreviations with January at index 0, matching the zero-based Calendar.MONTH field, so
    * the index found by indexOfString goes straight into Calendar.set and formatRfc822Now can
    * index it with the calendar's month directly.
    */
   public static String[] monthNames = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

   /**
    * Private, so the class is used only through its static members.
    */
   private MailUtils() {
   }

   /**
    * Lets callers compare optional text with equals("") without a null check; surrounding
    * whitespace is removed as String.trim does.
    */
   public static final String trimNullSafe(String text) {
      return text == null ? "" : text.trim();
   }

   /**
    * Copies the text between matches, with the replacement after each one, into one buffer,
    * resuming the search just past each match. Matches never overlap and inserted text is not
    * searched again: replacing "." with "-" in "a.b.c" gives "a-b-c". Text and target must be
    * non-null, and the target must be non-empty for the loop to advance.
    */
   public static final String replaceAllOf(String text, String target, String replacement) {
      int start = 0;
      StringBuffer buffer = new StringBuffer();

      int found;
      while((found = text.indexOf(target, start)) >= 0) {
         buffer.append(text.substring(start, found));
         buffer.append(replacement);
         start = found + target.length();
      }

      buffer.append(text.substring(start));
      return buffer.toString();
   }

   /**
    * Blocks the calling thread for the given time; any exception, an interruption included, is
    * swallowed, so the call can return early without telling the caller.
    */
   public static final void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (Exception e) {
      }

   }

   /**
    * A root outside rootPrefix falls back to defaultRoot when the picker offers at most one item.
    * A different root adopts the saved storage path only when it lies under a listed root that
    * passes isMailRoot; otherwise currentRoot is left unchanged.
    */
   public static final void checkStorageRoot() {
      if (!AppConstants.storageRoot.startsWith(AppConstants.rootPrefix)) {
         PickerDialog dialog = new PickerDialog();
         Vector items;
         // A picker whose item list is null counts the same as one offering a single item.
         if ((items = dialog.getItems()) == null || items.size() <= 1) {
            AppConstants.storageRoot = AppConstants.defaultRoot;
         }

      } else if (!AppConstants.storageRoot.equals(MIDApp.settings.pushPath)) {
         // The loop keeps drawing roots while either test fails and returns once none are left, so
         // the assignment after it runs only for a root that passes both tests.
         Enumeration roots = FileSystemRegistry.listRoots();

         String root;
         do {
            if (!roots.hasMoreElements()) {
               return;
            }
         } while(!DeviceSettings.isMailRoot(root = (String)roots.nextElement()) || !MIDApp.settings.pushPath.startsWith(DeviceSettings.buildRootPath(root)));

         AppConstants.storageRoot = MIDApp.settings.pushPath;
      }
   }

   /**
    * Returns false whenever either argument is null or empty, so an empty prefix never matches,
    * unlike String.startsWith. Otherwise it cuts a head of the prefix's length and compares it
    * with ASCII-only case folding: startsWithIgnoreCase("Quoted", "q") is true, while accented
    * letters must match exactly.
    */
   public static final boolean startsWithIgnoreCase(String text, String prefix) {
      if (text != null && !text.equals("")) {
         if (prefix != null && !prefix.equals("")) {
            if (prefix.length() > text.length()) {
               return false;
            } else {
               String head = text.substring(0, prefix.length());
               return equalsIgnoreCase(head, prefix);
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Folds only 'A' to 'Z' (codes 65 to 90) to lowercase by adding 32, then compares character by
    * character; any other character, non-ASCII letters included, must be identical. Both strings
    * must be non-null, and unequal lengths return false at once.
    */
   public static final boolean equalsIgnoreCase(String first, String second) {
      if (first.length() != second.length()) {
         return false;
      } else {
         for(int index = 0; index < first.length(); ++index) {
            char firstChar = first.charAt(index);
            char secondChar = second.charAt(index);
            if (firstChar >= 65 && firstChar <= 90) {
               firstChar = (char)(firstChar + 97 - 65);
            }

            if (secondChar >= 65 && secondChar <= 90) {
               secondChar = (char)(secondChar + 97 - 65);
            }

            if (firstChar != secondChar) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Makes two passes: the first counts matches to size the array, the second cuts the pieces.
    * Both step one character past the start of each match, which for a one-character separator
    * keeps empty pieces: "a,,b" on "," gives ["a", "", "b"], and a trailing separator adds a final
    * "". Null or empty text yields a one-element array holding "", so the result is never null or
    * empty.
    */
   public static final String[] splitByString(String text, String separator) {
      if (text != null && !text.equals("")) {
         int from = 0;
         int count = 1;

         int found;
         while((found = text.indexOf(separator, from)) >= 0) {
            from = found + 1;
            ++count;
         }

         int start = 0;
         String[] parts = new String[count];

         for(int index = 0; index < count; ++index) {
            int end;
            if ((end = text.indexOf(separator, start)) >= 0) {
               parts[index] = text.substring(start, end);
               start = end + 1;
            } else {
               parts[index] = text.substring(start, text.length());
            }
         }

         return parts;
      } else {
         String[] parts;
         (parts = new String[1])[0] = "";
         return parts;
      }
   }

   /**
    * Same two-pass split as splitByString but on a single character, so each cut steps exactly
    * past its separator: "a;b;" on ';' gives ["a", "b", ""]. Null or empty text gives [""].
    */
   public static final String[] splitByChar(String text, char separator) {
      if (text != null && !text.equals("")) {
         int from = 0;
         int count = 1;

         int found;
         while((found = text.indexOf(separator, from)) >= 0) {
            from = found + 1;
            ++count;
         }

         int start = 0;
         String[] parts = new String[count];

         for(int index = 0; index < count; ++index) {
            int end;
            if ((end = text.indexOf(separator, start)) >= 0) {
               parts[index] = text.substring(start, end);
               start = end + 1;
            } else {
               parts[index] = text.substring(start, text.length());
            }
         }

         return parts;
      } else {
         String[] parts;
         (parts = new String[1])[0] = "";
         return parts;
      }
   }

   /**
    * Splits only on '\n', so lines of CRLF text keep their trailing '\r': "a\r\nb" gives ["a\r",
    * "b"].
    */
   public static final String[] splitLines(String text) {
      return splitByString(text, "\n");
   }

   /**
    * Reads the current local time once and writes year, month, day, hour, minute and second,
    * padding every field but the year to two digits, so month 3 and minute 7 come out as "03" and
    * "07". The compact form drops all separators (yyyyMMddHHmmss); the other gives yyyy-MM-dd
    * HH:mm:ss, which parseDateFormats can read back.
    */
   public static final String formatCurrentTime(boolean compact) {
      Calendar calendar = Calendar.getInstance();
      // Numeric Calendar field ids: 1 YEAR, 2 MONTH (zero-based, hence the +1), 5 DAY_OF_MONTH, 11
      // HOUR_OF_DAY on a 24-hour clock, 12 MINUTE, 13 SECOND.
      int year = calendar.get(1);
      int month = calendar.get(2) + 1;
      int day = calendar.get(5);
      int hour = calendar.get(11);
      int minute = calendar.get(12);
      int second = calendar.get(13);
      StringBuffer buffer = new StringBuffer();
      buffer.append(year);
      if (!compact) {
         buffer.append("-");
      }

      if (month < 10) {
         buffer.append("0");
      }

      buffer.append(month);
      if (!compact) {
         buffer.append("-");
      }

      if (day < 10) {
         buffer.append("0");
      }

      buffer.append(day);
      if (!compact) {
         buffer.append(" ");
      }

      if (hour < 10) {
         buffer.append("0");
      }

      buffer.append(hour);
      if (!compact) {
         buffer.append(":");
      }

      if (minute < 10) {
         buffer.append("0");
      }

      buffer.append(minute);
      if (!compact) {
         buffer.append(":");
      }

      if (second < 10) {
         buffer.append("0");
      }

      buffer.append(second);
      return buffer.toString();
   }

   /**
    * Every fallback in parseDateFormats parses this string. It always holds dashes, a space and
    * two colons and no comma, so the fallback takes the dash branch, parses successfully and does
    * not recurse again.
    */
   public static final String getCurrentTime() {
      return formatCurrentTime(false);
   }

   /**
    * Draws the text eight times in outlineColor, shifted one pixel in each direction including the
    * diagonals, then once in textColor at the given point, leaving a one-pixel outline. Anchor 20
    * is Graphics.TOP | Graphics.LEFT, so x and y are the top-left corner. The graphics color stays
    * set to textColor afterwards.
    */
   public static final void drawOutlinedString(String text, int x, int y, Graphics graphics, int outlineColor, int textColor) {
      graphics.setColor(outlineColor);
      graphics.drawString(text, x - 1, y - 1, 20);
      graphics.drawString(text, x - 1, y + 1, 20);
      graphics.drawString(text, x + 1, y - 1, 20);
      graphics.drawString(text, x + 1, y + 1, 20);
      graphics.drawString(text, x, y - 1, 20);
      graphics.drawString(text, x, y + 1, 20);
      graphics.drawString(text, x - 1, y, 20);
      graphics.drawString(text, x + 1, y, 20);
      graphics.setColor(textColor);
      graphics.drawString(text, x, y, 20);
   }

   /**
    * Finds the first occurrence of key, skips to the first '=' after it and collects characters up
    * to the closing quote. Characters between '=' and the opening quote are collected too, an
    * unquoted value runs to the end of the text, and later '=' signs are kept. With key "name",
    * name="a.txt"; size=3 yields a.txt, while name= "a.txt" yields " a.txt". A missing key gives
    * "". The text must be non-null.
    */
   public static final String extractQuotedValue(String text, String key) {
      boolean inQuotes = false;
      String value = "";
      int keyIndex;
      if ((keyIndex = text.indexOf(key)) < 0) {
         return value;
      } else {
         String rest = text.substring(keyIndex + key.length(), text.length());
         boolean afterEquals = false;

         for(int index = 0; index < rest.length(); ++index) {
            String current = rest.substring(index, index + 1);
            if (!afterEquals && current.equals("=")) {
               afterEquals = true;
            } else if (afterEquals && !inQuotes && current.equals("\"")) {
               inQuotes = true;
            } else {
               if (afterEquals && inQuotes && current.equals("\"")) {
                  break;
               }

               if (afterEquals) {
                  value = new StringBuffer().append(value).append(rest.substring(index, index + 1)).toString();
               }
            }
         }

         return value;
      }
   }

   /**
    * Skips the key and exactly one character after it, whatever that character is, and returns the
    * trimmed rest of the whole text: "boundary=abc" with key "boundary" gives "abc", and "charset:
    * utf-8" with key "charset" gives "utf-8". Only the first occurrence of the key counts; a
    * missing key gives "".
    */
   public static final String extractValue(String text, String key) {
      String value = "";
      int keyIndex;
      if ((keyIndex = text.indexOf(key)) < 0) {
         return value;
      } else {
         String rest = text.substring(keyIndex + key.length() + 1, text.length());
         return trimNullSafe(rest);
      }
   }

   /**
    * Divides by 1000 and truncates, so 2500 gives "2KB". Any other non-zero size under 1000,
    * including every negative size, shows as "1KB"; only zero gives "0KB".
    */
   public static final String formatSizeKB(int size) {
      String result = "";

      try {
         int kilobytes = size / 1000;
         if (size == 0) {
            kilobytes = 0;
         } else if (kilobytes < 1) {
            kilobytes = 1;
         }

         result = (new StringBuffer()).append(kilobytes).append("KB").toString();
      } catch (Exception e) {
      }

      return result;
   }

   /**
    * Uses binary units with integer truncation: below 1024 the raw byte count with "B", below
    * 1048576 (1024 * 1024) whole kilobytes, otherwise whole megabytes, always in parentheses. 1536
    * gives "(1KB)" and 3145728 gives "(3MB)".
    */
   public static final String formatSizeWithUnit(long size) {
      long value;
      String unit;
      if (size < 1048576L) {
         if (size < 1024L) {
            unit = "B";
            value = size;
         } else {
            unit = "KB";
            value = (long)((int)(size / 1024L));
         }
      } else {
         unit = "MB";
         value = (long)((int)(size / 1048576L));
      }

      return (new StringBuffer()).append("(").append(value).append(unit).append(")").toString();
   }

   /**
    * Scans backwards for the last '.', so "a.tar.gz" gives "gz" and ".cfg" gives "cfg"; a name
    * with no dot, or one ending in a dot, gives "". The name must be non-null.
    */
   public static final String getFileExtension(String fileName) {
      String extension = "";

      for(int index = fileName.length() - 1; index >= 0; --index) {
         if (fileName.charAt(index) == '.') {
            if (index != fileName.length() - 1) {
               extension = fileName.substring(index + 1, fileName.length());
            }

            break;
         }
      }

      return extension;
   }

   /**
    * When the path holds a backslash, keeps only its last backslash-separated segment, then
    * deletes every \ / : * ? " < > | left in it: "C:\dir\file.txt" gives "file.txt".
    */
   public static final String sanitizeFileName(String path) {
      // Set when the path ends in a backslash, so the segment before it is taken instead:
      // "C:\dir\" cuts "\dir", whose leading backslash is deleted below, yielding "dir".
      boolean trailingSlash = false;
      String name = path;
      if (path.indexOf("\\") != -1) {
         for(int index = path.length() - 1; index >= 0; --index) {
            if (path.charAt(index) == '\\') {
               if (index == path.length() - 1) {
                  trailingSlash = true;
               } else {
                  if (trailingSlash) {
                     name = path.substring(index, path.length() - 1);
                     break;
                  }

                  name = path.substring(index + 1, path.length());
                  break;
               }
            }
         }
      }

      // Forward slashes do not choose a segment; they are only deleted, so "a/b.txt" becomes
      // "ab.txt".
      name = replaceAllOf(name, "\\", "");
      name = replaceAllOf(name, "/", "");
      name = replaceAllOf(name, ":", "");
      name = replaceAllOf(name, "*", "");
      name = replaceAllOf(name, "?", "");
      name = replaceAllOf(name, "\"", "");
      name = replaceAllOf(name, "<", "");
      name = replaceAllOf(name, ">", "");
      name = replaceAllOf(name, "|", "");
      return name;
   }

   /**
    * Same as parseDateFormats; that method's fallbacks come back through here with the current
    * time.
    */
   public static final String parseDate(String text) {
      return parseDateFormats(text);
   }

   /**
    * Formats an epoch-millisecond time with the device's default calendar. When isLocalTime is
    * false, the default zone's raw offset (without daylight saving) is added first, moving the
    * shown clock time by that offset. Day, month, minute and second are zero-padded but the hour
    * never is, so 9:05 shows as "9:05".
    */
   public static final String formatDate(long time, byte style, boolean isLocalTime) {
      String result;
      Calendar calendar = Calendar.getInstance();
      if (!isLocalTime) {
         time += (long)TimeZone.getDefault().getRawOffset();
      }

      calendar.setTime(new Date(time));
      int day = calendar.get(5);
      String dayText = day < 10 ? (new StringBuffer()).append("0").append(day).toString() : Integer.toString(day);
      int month = calendar.get(2) + 1;
      String monthText = month < 10 ? (new StringBuffer()).append("0").append(month).toString() : Integer.toString(month);
      int year = calendar.get(1);
      int hour = calendar.get(11);
      int minute = calendar.get(12);
      int second = calendar.get(13);
      String minuteText = minute < 10 ? (new StringBuffer()).append("0").append(minute).toString() : (new StringBuffer()).append("").append(minute).toString();
      String secondText = second < 10 ? (new StringBuffer()).append("0").append(second).toString() : (new StringBuffer()).append("").append(second).toString();
      // Style 1 gives yyyy-MM-dd, 2 gives H:mm, 3 gives yyyy-MM-dd H:mm, 4 gives MM-dd, and any
      // other value gives yyyy-MM-dd H:mm:ss.
      switch(style) {
      case 1:
         result = (new StringBuffer()).append(year).append("-").append(monthText).append("-").append(dayText).toString();
         break;
      case 2:
         result = (new StringBuffer()).append(hour).append(":").append(minuteText).toString();
         break;
      case 3:
         result = (new StringBuffer()).append(year).append("-").append(monthText).append("-").append(dayText).append(" ").append(hour).append(":").append(minuteText).toString();
         break;
      case 4:
         result = (new StringBuffer()).append(monthText).append("-").append(dayText).toString();
         break;
      default:
         result = (new StringBuffer()).append(year).append("-").append(monthText).append("-").append(dayText).append(" ").append(hour).append(":").append(minuteText).append(":").append(secondText).toString();
      }

      return result;
   }

   // Parses an RFC 822 date ("Mon, 1 Jan 2000 10:00:00 +0800") or "yyyy-MM-dd HH:mm:ss" into milliseconds as text.
   public static final String parseDateFormats(String text) {
      // A comma marks the RFC 822 form. Text without one but with a dash is read as yyyy-MM-dd,
      // and anything else falls back to the current time.
      if (text.indexOf(",") != -1) {
         String[] parts;
         // Splits on single spaces. When there are more than six pieces, as doubled spaces
         // produce, each empty piece met is overwritten by shifting the later pieces one place
         // left; the array keeps its length.
         if ((parts = splitByString(text, " ")).length > 6) {
            for(int index = 0; index < parts.length; ++index) {
               if (trimNullSafe(parts[index]).equals("")) {
                  for(int next = index + 1; next < parts.length; ++next) {
                     parts[next - 1] = parts[next];
                  }
               }
            }
         }

         // Fewer than five pieces, or a first piece whose first three letters are not an exact,
         // case-sensitive day name, falls back to the current time.
         if (parts.length < 5) {
            return parseDate(getCurrentTime());
         } else if (indexOfString(weekdayNames, parts[0].substring(0, 3)) == -1) {
            return parseDate(getCurrentTime());
         } else {
            try {
               // Expected pieces are day, month name (first three letters), year, H:mm:ss and an
               // optional zone such as +0800. A time without two colons or a non-numeric field
               // throws and reaches the catch, which also falls back to now.
               int day = Integer.parseInt(parts[1]);
               int month;
               if ((month = indexOfString(monthNames, parts[2].substring(0, 3))) != -1) {
                  int year = Integer.parseInt(parts[3]);
                  String time = parts[4];
                  int firstColon = time.indexOf(":");
                  int hour = Integer.parseInt(parts[4].substring(0, firstColon));
                  int secondColon = time.indexOf(":", firstColon + 1);
                  int minute = Integer.parseInt(parts[4].substring(firstColon + 1, secondColon));
                  int second = Integer.parseInt(parts[4].substring(secondColon + 1, time.length()));
                  boolean negativeZone = false;
                  int zoneHours = 0;
                  int zoneMinutes = 0;
                  if (parts.length >= 6) {
                     // Any sign character other than '+' counts as negative; the next two
                     // characters give hours and the two after them minutes.
                     negativeZone = !parts[5].substring(0, 1).equals("+");
                     zoneHours = Integer.parseInt(parts[5].substring(1, 3));
                     zoneMinutes = Integer.parseInt(parts[5].substring(3, 5));
                  }

                  // The fields are set in the device's default zone, so the calendar holds the
                  // given wall-clock time as if it were local.
                  Calendar calendar;
                  (calendar = Calendar.getInstance()).set(1, year);
                  calendar.set(2, month);
                  calendar.set(5, day);
                  calendar.set(11, hour);
                  calendar.set(12, minute);
                  calendar.set(13, second);
                  int offset;
                  if (parts.length >= 6) {
                     // Hours above 13 are divided by ten, so a field of 80 counts as 8. For +0800
                     // the offset is 8 * 60 * 60 * 1000 = 28800000 ms. Without a zone piece the
                     // default zone's raw offset is used and the sign stays positive, so that
                     // offset is subtracted.
                     int hours = zoneHours > 13 ? zoneHours / 10 : zoneHours;
                     offset = hours * 60 * 60 * 1000 + zoneMinutes * 60 * 1000;
                  } else {
                     TimeZone zone = TimeZone.getDefault();
                     offset = zone.getRawOffset();
                  }

                  // Subtracts the offset for '+' zones and adds it for '-' zones, returning the
                  // result as a decimal string; with +0800 the instant moves back by 28800000 ms.
                  return String.valueOf(calendar.getTime().getTime() + (negativeZone ? 1 : -1) * offset);
               }

               return parseDate(getCurrentTime());
            } catch (Exception e) {
               e.printStackTrace();
               return parseDate(getCurrentTime());
            }
         }
      } else if (text.indexOf("-") != -1) {
         // Reads yyyy-MM-dd followed by a space and an optional H:mm:ss; a missing second dash or
         // space falls back to now. Colons are searched in the whole text, and with a single colon
         // only the hour is read, leaving minute and second at 0.
         try {
            int firstDash;
            if ((firstDash = text.indexOf("-")) == -1) {
               return parseDate(getCurrentTime());
            } else {
               int year = Integer.parseInt(text.substring(0, firstDash));
               int secondDash;
               if ((secondDash = text.indexOf("-", firstDash + 1)) == -1) {
                  return parseDate(getCurrentTime());
               } else {
                  int month = Integer.parseInt(text.substring(firstDash + 1, secondDash));
                  int space;
                  if ((space = text.indexOf(" ")) != -1) {
                     int day = Integer.parseInt(text.substring(secondDash + 1, space));
                     int hour = 0;
                     int minute = 0;
                     int second = 0;
                     int firstColon;
                     if ((firstColon = text.indexOf(":")) != -1) {
                        hour = Integer.parseInt(text.substring(space + 1, firstColon));
                        int secondColon;
                        if ((secondColon = text.indexOf(":", firstColon + 1)) != -1) {
                           minute = Integer.parseInt(text.substring(firstColon + 1, secondColon));
                           second = Integer.parseInt(text.substring(secondColon + 1, text.length()));
                        }
                     }

                     Calendar calendar;
                     (calendar = Calendar.getInstance()).set(1, year);
                     // The month in the text is one-based while Calendar.MONTH is zero-based.
                     calendar.set(2, month - 1);
                     calendar.set(5, day);
                     calendar.set(11, hour);
                     calendar.set(12, minute);
                     calendar.set(13, second);
                     TimeZone zone;
                     // Subtracts the default zone's raw offset from the local wall time before
                     // returning it as text, the same step the RFC 822 branch takes when no zone
                     // is given.
                     int rawOffset = (zone = TimeZone.getDefault()).getRawOffset();
                     boolean notPositive = rawOffset <= 0;

                     return String.valueOf(calendar.getTime().getTime() - rawOffset);
                  } else {
                     return parseDate(getCurrentTime());
                  }
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
            return parseDate(getCurrentTime());
         }
      } else {
         return parseDate(getCurrentTime());
      }
   }

   /**
    * Builds the form "Day, D Mon YYYY HH:mm:ss +HHMM" from the current local time. Weekday and
    * month come from weekdayNames and monthNames, the day is not padded, the time fields are, and
    * the zone comes from the calendar zone's raw offset, so daylight saving is not reflected.
    */
   public static final String formatRfc822Now() {
      Calendar calendar = Calendar.getInstance();
      int weekday = calendar.get(7);
      int day = calendar.get(5);
      int month = calendar.get(2);
      int year = calendar.get(1);
      String date = (new StringBuffer()).append(weekdayNames[weekday - 1]).append(", ").append(day).append(" ").append(monthNames[month]).append(" ").append(year).append(" ").toString();
      int hour = calendar.get(11);
      int minute = calendar.get(12);
      int second = calendar.get(13);
      String withHour = (new StringBuffer()).append(date).append(hour < 10 ? "0" : "").append(hour).append(":").toString();
      String withMinute = (new StringBuffer()).append(withHour).append(minute < 10 ? "0" : "").append(minute).append(":").toString();
      String withSecond = (new StringBuffer()).append(withMinute).append(second < 10 ? "0" : "").append(second).append(" ").toString();
      TimeZone timeZone;
      int rawOffset = (timeZone = calendar.getTimeZone()).getRawOffset();
      // Zero counts as negative, so a zone with no offset is written "-0000".
      boolean negative = rawOffset <= 0;
      if (negative) {
         rawOffset = -rawOffset;
      }

      // A raw offset of 19800000 ms is 330 minutes, giving 30 minutes and 5 hours and the zone
      // "+0530"; 28800000 ms gives whole hours and "+0800".
      int totalMinutes = rawOffset / 1000 / 60;
      int zoneMinutes = totalMinutes % 60;
      int zoneHours = totalMinutes / 60;
      String zone;
      if (zoneMinutes == 0) {
         zone = (new StringBuffer()).append(zoneHours > 9 ? "" : "0").append(zoneHours).append("00").toString();
      } else {
         zone = (new StringBuffer()).append(zoneHours > 9 ? "" : "0").append(zoneHours).append(zoneMinutes > 9 ? String.valueOf(zoneMinutes) : (new StringBuffer()).append("0").append(zoneMinutes).toString()).toString();
      }

      String signedZone = (new StringBuffer()).append(negative ? "-" : "+").append(zone).toString();
      return (new StringBuffer()).append(withSecond).append(signedZone).toString();
   }

   /**
    * Linear, case-sensitive search returning the first matching index, or -1 for no match or a
    * null or empty array. The target must be non-null when the array has elements; null elements
    * never match.
    */
   public static final int indexOfString(String[] values, String target) {
      if (values != null && values.length != 0) {
         for(int index = 0; index < values.length; ++index) {
            if (target.equals(values[index])) {
               return index;
            }
         }

         return -1;
      } else {
         return -1;
      }
   }

   /**
    * Parses H:mm or H:mm:ss into epoch milliseconds on a fixed date; text without a colon yields
    * 00:00:00. Non-numeric fields throw NumberFormatException to the caller.
    */
   public static final long parseTimeOfDay(String text) {
      int hour = 0;
      int minute = 0;
      int second = 0;
      int firstColon;
      if ((firstColon = text.indexOf(":")) != -1) {
         hour = Integer.parseInt(text.substring(0, firstColon));
         int secondColon;
         if ((secondColon = text.indexOf(":", firstColon + 1)) != -1) {
            minute = Integer.parseInt(text.substring(firstColon + 1, secondColon));
            second = Integer.parseInt(text.substring(secondColon + 1, text.length()));
         } else {
            minute = Integer.parseInt(text.substring(firstColon + 1));
            second = Integer.parseInt("00");
         }
      }

      // Pins the date fields to year 1, Calendar month 2 and day 5, so two results differ only in
      // their time-of-day fields.
      Calendar calendar;
      (calendar = Calendar.getInstance()).set(2, 2);
      calendar.set(5, 5);
      calendar.set(1, 1);
      calendar.set(11, hour);
      calendar.set(12, minute);
      calendar.set(13, second);
      return calendar.getTime().getTime();
   }

   /**
    * True only for non-empty text made solely of ASCII '0' to '9' (codes 48 to 57), so signs,
    * spaces and other digit scripts fail: "042" passes, "-1" and "" do not. Null gives false.
    */
   public static final boolean isDigits(String text) {
      if (text != null && !text.equals("")) {
         char[] chars = text.toCharArray();

         for(int index = 0; index < chars.length; ++index) {
            if (chars[index] > 57 || chars[index] < 48) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Greedy wrap: each character joins the current line while the line plus that character
    * measures narrower than maxWidth in AppConstants.font. Only a "\r\n" pair ends a line early; a
    * lone '\n' or '\r' is measured and kept like any other character. Lines are returned without
    * their breaks, and a final partial line is added at the end.
    */
   public static final Vector wrapText(String text, int maxWidth) {
      Vector lines = new Vector();
      StringBuffer buffer = new StringBuffer();
      int hasNext = 0;
      boolean lineBreak = false;

      for(int index = 0; index < text.length(); ++index) {
         if (index + 1 < text.length()) {
            hasNext = 1;
         } else {
            hasNext = 0;
         }

         // hasNext guards the two-character lookahead so it never reads past the last index.
         if (hasNext != 0 && text.substring(index, index + 2).equals("\r\n")) {
            lineBreak = true;
         }

         if (AppConstants.font.stringWidth(new StringBuffer().append(buffer.toString()).append(text.substring(index, index + 1)).toString()) < maxWidth && !lineBreak) {
            buffer.append(text.substring(index, index + 1));
         } else {
            // The line is flushed either because the next character would overflow or because a
            // CRLF sits at index.
            lines.addElement(buffer.toString());
            buffer = new StringBuffer();
            if (lineBreak) {
               // Skips both break characters. If another CRLF follows, stepping back one lets the
               // loop's increment land on it, so it is flushed as an empty line; otherwise the
               // first character after the break starts the new line. "a\r\n\r\nb" gives ["a", "",
               // "b"].
               index += 2;
               lineBreak = false;
               if (index >= text.length()) {
                  break;
               }
               if (index + 1 < text.length() && text.substring(index, index + 2).equals("\r\n")) {
                  --index;
                  continue;
               }
            }

            buffer.append(text.substring(index, index + 1));
         }
      }

      if (buffer.length() > 0) {
         lines.addElement(buffer.toString());
      }

      return lines;
   }

   /**
    * Wraps to AppConstants.screenWidth less a 20-pixel margin, measured in AppConstants.font.
    */
   public static final Vector wrapTextForScreen(String text) {
      return wrapText(text, AppConstants.screenWidth - 20);
   }

   /**
    * True only for an exact match with one of the two literal numbers; null and any other text,
    * the same digits with a prefix or spaces included, give false.
    */
   public static final boolean isServiceNumber(String number) {
      return number == null || !number.equals("10086") && !number.equals("4000000000") ? false : true;
   }

   /**
    * Checks, from the end backwards, for any character from U+4E00 to U+9FBB, part of the CJK
    * Unified Ideographs block; CJK punctuation, full-width forms and other ideograph ranges do not
    * count. encodeMimeIfNeeded encodes text for which this returns true. Null or empty gives
    * false.
    */
   public static final boolean containsChinese(String text) {
      if (text != null && text.length() > 0) {
         for(int index = text.length() - 1; index >= 0; --index) {
            char current;
            if ((current = text.charAt(index)) >= '\u4e00' && current <= '\u9fbb') {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Cuts the text after each '>', skips the single character that follows it as a separator, and
    * trims spaces and trailing ',' or ';' from each piece: "<a@x>, <b@y>" gives ["<a@x>",
    * "<b@y>"]. Text after the last '>' is dropped, text with no '>' comes back as one trimmed
    * piece, and null or blank text gives null.
    */
   public static final String[] splitAngleBrackets(String text) {
      if (text != null && !text.trim().equals("")) {
         int from = 0;
         int count = 0;

         int found;
         while((found = text.indexOf(">", from)) >= 0) {
            from = found + 1;
            ++count;
         }

         int start = 0;
         if (count == 0) {
            String[] single;
            (single = new String[1])[0] = trimTrailingSeparators(text);
            return single;
         } else {
            String[] parts = new String[count];

            for(int index = 0; index < count; ++index) {
               int end;
               if ((end = text.indexOf(">", start)) >= 0) {
                  parts[index] = trimTrailingSeparators(text.substring(start, end + 1));
                  start = end + 1 + 1;
               } else {
                  parts[index] = trimTrailingSeparators(text.substring(start, text.length()));
               }
            }

            return parts;
         }
      } else {
         return null;
      }
   }

   /**
    * Reduces each entry to display text, followed by ';'. An entry with a name before '<' keeps
    * only that name, a bare "<...>" entry loses its brackets, and anything else is kept as is.
    * ["Team <a@x>", "<b@y>"] gives "Team ;b@y;". Null or empty input gives "".
    */
   public static final String joinAddresses(String[] addresses) {
      String result = "";
      if (addresses != null && addresses.length > 0) {
         StringBuffer buffer = new StringBuffer();

         for(int index = 0; index < addresses.length; ++index) {
            int open;
            if ((open = addresses[index].indexOf("<")) > 0) {
               buffer.append((new StringBuffer()).append(addresses[index].substring(0, open)).append(";").toString());
            } else if (open == 0 && addresses[index].endsWith(";") && addresses[index].endsWith(",") && addresses[index].trim().substring(addresses[index].length() - 1, addresses[index].length()).equals(">")) {
               buffer.append((new StringBuffer()).append(addresses[index].substring(1, addresses[index].length() - 2)).append(";").toString());
            } else if (open == 0 && addresses[index].endsWith(">")) {
               buffer.append((new StringBuffer()).append(addresses[index].substring(1, addresses[index].length() - 1)).append(";").toString());
            } else {
               buffer.append((new StringBuffer()).append(addresses[index]).append(";").toString());
            }
         }

         result = buffer.toString();
      }

      return result;
   }

   /**
    * Same walk as joinAddresses, except that an entry with a name before '<' is kept whole: ["Team
    * <a@x>", "<b@y>"] gives "Team <a@x>;b@y;".
    */
   public static final String joinAddressList(String[] addresses) {
      String result = "";
      if (addresses != null && addresses.length > 0) {
         StringBuffer buffer = new StringBuffer();

         for(int index = 0; index < addresses.length; ++index) {
            int open;
            if ((open = addresses[index].indexOf("<")) > 0) {
               buffer.append((new StringBuffer()).append(addresses[index]).append(";").toString());
            } else if (open == 0 && addresses[index].endsWith(";") && addresses[index].endsWith(",") && addresses[index].trim().substring(addresses[index].length() - 1, addresses[index].length()).equals(">")) {
               buffer.append((new StringBuffer()).append(addresses[index].substring(1, addresses[index].length() - 2)).append(";").toString());
            } else if (open == 0 && addresses[index].endsWith(">")) {
               buffer.append((new StringBuffer()).append(addresses[index].substring(1, addresses[index].length() - 1)).append(";").toString());
            } else {
               buffer.append((new StringBuffer()).append(addresses[index]).append(";").toString());
            }
         }

         result = buffer.toString();
      }

      return result;
   }

   /**
    * Returns the text from the first '<' to the end, brackets included, so "Team <a@x>" gives
    * "<a@x>"; text without '<', or blank text, gives "".
    */
   public static final String extractAngleTail(String text) {
      if (text != null && !text.trim().equals("")) {
         String tail = "";
         int open;
         if ((open = text.indexOf("<")) > 0) {
            tail = text.substring(open, text.length());
         } else if (open == 0) {
            tail = text.substring(0, text.length());
         }

         return tail;
      } else {
         return "";
      }
   }

   /**
    * Produces one "<...>" token for comparing addresses: text from the first '<' (prepended if
    * absent) up to the first '>' after it (appended if absent). "a@x", "<a@x" and "Team <a@x> x"
    * all give "<a@x>". Case and inner spaces are kept, so comparisons built on it are exact.
    */
   public static final String normalizeAngleAddress(String text) {
      if (text != null && !text.trim().equals("")) {
         String tail = "";
         int open;
         if ((open = text.indexOf("<")) == 0) {
            tail = text.substring(open, text.length());
         } else if (open < 0) {
            tail = (new StringBuffer()).append("<").append(text).toString();
         } else if (open > 0) {
            tail = text.substring(open, text.length());
         }

         int close;
         String result;
         if ((close = tail.indexOf(">")) == tail.length() - 1) {
            result = tail.substring(0, tail.length());
         } else if (close < 0) {
            result = (new StringBuffer()).append(tail).append(">").toString();
         } else {
            result = tail.substring(0, close + 1);
         }

         return result;
      } else {
         return "";
      }
   }

   /**
    * Modes 0 and 2 merge into existing. When existing is null or empty, a new Vector of all
    * addresses is returned. Otherwise addresses not already present are appended to that same
    * Vector, which is changed in place and returned; mode 0 then also drops entries matching the
    * current account's address. Any other mode ignores existing and returns a new Vector without
    * the account's own address. Null or empty addresses return existing unchanged, which may be
    * null. Paths that compare with the account need MIDApp.currentAccount set.
    */
   public static final Vector mergeAddresses(String[] addresses, Vector existing, byte mode) {
      if (addresses != null && addresses.length != 0) {
         Vector merged = new Vector();
         String[] source = addresses;
         int index;
         if (mode != 0 && mode != 2) {
            for(index = 0; index < source.length; ++index) {
               if (!normalizeAngleAddress(source[index]).equals(normalizeAngleAddress(MIDApp.currentAccount.address))) {
                  merged.addElement(source[index]);
               }
            }
         } else {
            if (existing == null || existing.size() == 0) {
               for(index = 0; index < source.length; ++index) {
                  merged.addElement(source[index]);
               }

               return merged;
            }

            merged = existing;

            for(index = 0; index < source.length; ++index) {
               boolean alreadyPresent = false;

               for(int existingIndex = 0; existingIndex < existing.size(); ++existingIndex) {
                  // Duplicates are judged by normalizeAngleAddress, so "Team <a@x>" and "<a@x>"
                  // count as the same address.
                  if (normalizeAngleAddress(source[index]).trim().equals(normalizeAngleAddress(existing.elementAt(existingIndex).toString()))) {
                     alreadyPresent = true;
                  }
               }

               if (!alreadyPresent) {
                  merged.addElement(source[index]);
               }
            }

            if (mode == 0) {
               for(index = 0; index < merged.size(); ++index) {
                  if (normalizeAngleAddress(merged.elementAt(index).toString()).equals(normalizeAngleAddress(MIDApp.currentAccount.address))) {
                     merged.removeElementAt(index);
                  }
               }
            }
         }

         return merged;
      } else {
         return existing;
      }
   }

   /**
    * Returns a new array without entries whose normalized form equals the current account's
    * address; null or empty input gives null rather than an empty array. MIDApp.currentAccount
    * must be set.
    */
   public static final String[] removeSelfAddress(String[] addresses) {
      Vector remaining = new Vector();
      if (addresses != null && addresses.length != 0) {
         for(int index = 0; index < addresses.length; ++index) {
            if (!normalizeAngleAddress(addresses[index]).equals(normalizeAngleAddress(MIDApp.currentAccount.address))) {
               remaining.addElement(addresses[index]);
            }
         }

         String[] result = new String[remaining.size()];
         remaining.copyInto(result);
         return result;
      } else {
         return null;
      }
   }

   /**
    * Trims, drops one trailing ';' or ',', and adds whichever angle bracket is missing: "a@x;" and
    * "<a@x" both give "<a@x>". Null or blank text gives "".
    */
   public static final String wrapAngleBrackets(String text) {
      if (text != null && !text.trim().equals("")) {
         String result;
         if ((result = text.trim()).endsWith(";") || result.endsWith(",")) {
            result = result.substring(0, result.length() - 1);
         }

         if (!result.startsWith("<")) {
            result = (new StringBuffer()).append("<").append(result).toString();
         }

         if (!result.endsWith(">")) {
            result = (new StringBuffer()).append(result).append(">").toString();
         }

         return result;
      } else {
         return "";
      }
   }

   /**
    * Trims the list and ensures it ends in ';' or ','. Text with neither a quote nor '<' is
    * wrapped whole, so "a@x;b@y" becomes the single token "<a@x;b@y>".
    */
   public static final String normalizeAddressList(String text) {
      if (text != null && !text.trim().equals("")) {
         String list = text.trim();
         if (!list.endsWith(";") && !list.endsWith(",")) {
            list = (new StringBuffer()).append(list).append(";").toString();
         }

         if (list.indexOf("\"") == -1 && list.indexOf("<") == -1) {
            return (new StringBuffer()).append("<").append(trimTrailingSeparators(list)).append(">").toString();
         } else {
            // Otherwise walks the list. A quoted name whose address later closes with ">;" or ">,"
            // is left as it is and skipped. A quoted name followed by '<' but no such closing has
            // the list's last character replaced by ">;".
            for(int index = 0; index < list.length(); ++index) {
               if (list.charAt(index) == '"') {
                  int start = index;
                  int nameEnd;
                  if ((nameEnd = list.indexOf("\"<", start + 1)) != -1 && (list.indexOf(">;", nameEnd + 1) != -1 || list.indexOf(">,", nameEnd + 1) != -1)) {
                     String name = list.substring(start + 1, nameEnd);
                     list = (new StringBuffer()).append(list.substring(0, start + 1)).append(name).append(list.substring(nameEnd, list.length())).toString();
                     index = start + name.length() + 1;
                     continue;
                  }

                  if (nameEnd != -1) {
                     String name = list.substring(start + 1, nameEnd);
                     list = (new StringBuffer()).append(list.substring(0, start + 1)).append(name).append(list.substring(nameEnd, list.length() - 1)).append(">;").toString();
                     index = start + name.length() + 1;
                     continue;
                  }
               }

               // At the first '<' reached, the address gets the same closing step, "<a@x;"
               // becoming "<a@x>;", and the walk stops there, so entries after it are never
               // examined.
               if (list.charAt(index) == '<') {
                  int start = index;
                  int semicolon = list.indexOf(">;", start + 1);
                  int comma = list.indexOf(">,", start + 1);
                  int end;
                  if (semicolon != -1 && comma != -1) {
                     end = semicolon < comma ? semicolon : comma;
                  } else if (semicolon == -1 && comma == -1) {
                     end = -1;
                  } else {
                     end = comma != -1 ? comma : (semicolon != -1 ? semicolon : -1);
                  }

                  String address;
                  if (end != -1) {
                     address = list.substring(start + 1, list.length());
                  } else {
                     address = (new StringBuffer()).append(list.substring(start + 1, list.length() - 1)).append(">;").toString();
                  }

                  list = (new StringBuffer()).append(list.substring(0, start + 1)).append(address).toString();
                  break;
               }
            }

            return list.trim();
         }
      } else {
         return "";
      }
   }

   /**
    * Rewrites a raw address header into entries "name"<addr> or <addr>, each followed by the ';'
    * or ',' that ended it, after appending ';' if the list ends in neither. Unless keepEncoded is
    * set, a name, address or bare entry that is one whole encoded word is decoded with
    * decodeMimeWords. Quotes, backslashes and angle brackets are removed inside each part, and
    * separators or whitespace between entries are deleted: "a@x, <b@y>" gives "<a@x>,<b@y>;". Null
    * or blank text is returned unchanged.
    */
   public static final String decodeAddressList(String text, boolean keepEncoded) {
      if (text != null && !text.trim().equals("")) {
         String list;
         if (!(list = text.trim()).endsWith(",") && !list.endsWith(";")) {
            list = (new StringBuffer()).append(list).append(";").toString();
         }

         for(int index = 0; index < list.length(); ++index) {
            // A quote followed later by "\"<" and a closing ">;" or ">," starts a name. The name
            // is cleaned in place and the index is set on its closing quote, so the next pass sees
            // the '<' of its address.
            if (list.charAt(index) == '"') {
               int start = index;
               int nameEnd;
               if ((nameEnd = list.indexOf("\"<", start + 1)) != -1 && (list.indexOf(">;", nameEnd + 1) != -1 || list.indexOf(">,", nameEnd + 1) != -1)) {
                  String name = list.substring(start + 1, nameEnd);
                  if (!keepEncoded && name.length() > 4 && name.substring(0, 2).equals("=?") && name.substring(name.length() - 2, name.length()).equals("?=")) {
                     name = decodeMimeWords(name);
                  }

                  for(int charIndex = 0; charIndex < name.length(); ++charIndex) {
                     if (name.charAt(charIndex) == '<' || name.charAt(charIndex) == '>' || name.charAt(charIndex) == '\\' || name.charAt(charIndex) == '"') {
                        name = (new StringBuffer()).append(name.substring(0, charIndex)).append(name.substring(charIndex + 1, name.length())).toString();
                        --charIndex;
                     }
                  }

                  list = (new StringBuffer()).append(list.substring(0, start + 1)).append(name).append(list.substring(nameEnd, list.length())).toString();
                  index = start + name.length() + 1;
                  continue;
               }
            }

            // The nearest of ">;" and ">," closes the address. The index is set on that separator,
            // so the loop's increment steps past it and the separator stays in the list.
            if (list.charAt(index) == '<') {
               int start = index;
               int semicolon = list.indexOf(">;", start + 1);
               int comma = list.indexOf(">,", start + 1);
               int end;
               if (semicolon != -1 && comma != -1) {
                  end = semicolon < comma ? semicolon : comma;
               } else {
                  end = comma != -1 ? comma : (semicolon != -1 ? semicolon : -1);
               }

               // Without a '>' followed by a separator, the '<' falls through to the bare-entry
               // step below.
               if (end != -1) {
                  String address = list.substring(start + 1, end);
                  if (!keepEncoded && address.length() > 4 && address.substring(0, 2).equals("=?") && address.substring(address.length() - 2, address.length()).equals("?=")) {
                     address = decodeMimeWords(address);
                  }

                  for(int charIndex = 0; charIndex < address.length(); ++charIndex) {
                     if (address.charAt(charIndex) == '<' || address.charAt(charIndex) == '>' || address.charAt(charIndex) == '\\' || address.charAt(charIndex) == '"') {
                        address = (new StringBuffer()).append(address.substring(0, charIndex)).append(address.substring(charIndex + 1, address.length())).toString();
                        --charIndex;
                     }
                  }

                  list = (new StringBuffer()).append(list.substring(0, start + 1)).append(address).append(list.substring(end, list.length())).toString();
                  index = start + address.length() + 2;
                  continue;
               }
            }

            // Any other character that is not a separator or whitespace starts a bare entry
            // running to the nearest ';' or ','. Separators and whitespace reaching this point lie
            // between entries and are deleted, with the index stepped back so the next character
            // is not skipped.
            if (list.charAt(index) != ';' && list.charAt(index) != ',' && list.charAt(index) != ' ' && list.charAt(index) != '\n' && list.charAt(index) != '\r' && list.charAt(index) != '\t') {
               int start = index;
               int semicolon = list.indexOf(";", start + 1);
               int comma = list.indexOf(",", start + 1);
               int end;
               if (semicolon != -1 && comma != -1) {
                  end = semicolon < comma ? semicolon : comma;
               } else {
                  end = comma != -1 ? comma : (semicolon != -1 ? semicolon : -1);
               }

               if (end != -1) {
                  String entry = list.substring(start, end);
                  int open;
                  // With keepEncoded, an entry such as Team <a@x> is split at its last '<'. The
                  // text before it is quoted and the address re-bracketed, giving "Team "<a@x>;
                  // specials are removed only between the outer quotes and between the outer
                  // brackets.
                  if (keepEncoded && entry.charAt(entry.length() - 1) == '>' && (open = entry.lastIndexOf('<', entry.length() - 1)) != -1) {
                     String quoted = (new StringBuffer()).append("\"").append(entry.substring(0, open)).append("\"").toString();
                     String bracketed = (new StringBuffer()).append("<").append(entry.substring(open, entry.length())).append(">").toString();

                     for(int charIndex = 1; charIndex < quoted.length() - 1; ++charIndex) {
                        if (quoted.charAt(charIndex) == '<' || quoted.charAt(charIndex) == '>' || quoted.charAt(charIndex) == '\\' || quoted.charAt(charIndex) == '"') {
                           quoted = (new StringBuffer()).append(quoted.substring(0, charIndex)).append(quoted.substring(charIndex + 1, quoted.length())).toString();
                           --charIndex;
                        }
                     }

                     for(int charIndex = 1; charIndex < bracketed.length() - 1; ++charIndex) {
                        if (bracketed.charAt(charIndex) == ';' || bracketed.charAt(charIndex) == ',' || bracketed.charAt(charIndex) == '<' || bracketed.charAt(charIndex) == '>' || bracketed.charAt(charIndex) == '\\' || bracketed.charAt(charIndex) == '"') {
                           bracketed = (new StringBuffer()).append(bracketed.substring(0, charIndex)).append(bracketed.substring(charIndex + 1, bracketed.length())).toString();
                           --charIndex;
                        }
                     }

                     list = (new StringBuffer()).append(list.substring(0, start)).append(quoted).append(bracketed).append(list.substring(end, list.length())).toString();
                     index = start + quoted.length() + bracketed.length();
                  } else {
                     // Otherwise an entry that is one encoded word, optionally inside quotes, is
                     // decoded. Then separators, quotes, backslashes and angle brackets are
                     // deleted and the whole entry is wrapped as <...>, so without keepEncoded,
                     // Team <a@x> becomes <Team a@x>.
                     if (!keepEncoded && entry.length() > 6 && entry.substring(0, 3).equals("\"=?") && entry.substring(entry.length() - 3, entry.length()).equals("?=\"")) {
                        entry = entry.substring(1, entry.length() - 1);
                     }

                     if (!keepEncoded && entry.length() > 4 && entry.substring(0, 2).equals("=?") && entry.substring(entry.length() - 2, entry.length()).equals("?=")) {
                        entry = decodeMimeWords(entry);
                     }

                     for(int charIndex = 0; charIndex < entry.length(); ++charIndex) {
                        if (entry.charAt(charIndex) == ';' || entry.charAt(charIndex) == ',' || entry.charAt(charIndex) == '<' || entry.charAt(charIndex) == '>' || entry.charAt(charIndex) == '\\' || entry.charAt(charIndex) == '"') {
                           entry = (new StringBuffer()).append(entry.substring(0, charIndex)).append(entry.substring(charIndex + 1, entry.length())).toString();
                           --charIndex;
                        }
                     }

                     list = (new StringBuffer()).append(list.substring(0, start)).append("<").append(entry).append(">").append(list.substring(end, list.length())).toString();
                     index = start + entry.length() + 2;
                  }
               }
            } else {
               list = (new StringBuffer()).append(list.substring(0, index)).append(list.substring(index + 1, list.length())).toString();
               --index;
            }
         }

         return list;
      } else {
         return text;
      }
   }

   // Decodes MIME encoded words of the form =?charset?B|Q?text?=.
   public static final String decodeMimeWords(String text) {
      String decoded = "";
      String rest = text.substring(0, text.length());

      int wordStart;
      int wordEnd;
      // Each pass copies any plain text before the first "=?", takes the word up to the first
      // "?=", and splits it into charset, encoding letter and payload; =?utf-8?B?xyz?= gives
      // utf-8, B and xyz. Decoding stops once fewer than nine characters remain or no "=?" and
      // "?=" pair is left, and the remaining text is appended unchanged.
      while(rest.length() >= 9 && (wordStart = rest.indexOf("=?")) >= 0 && (wordEnd = rest.indexOf("?=")) >= 0) {
         if (wordStart != 0) {
            decoded = (new StringBuffer()).append(decoded).append(rest.substring(0, wordStart)).toString();
         }

         String word = rest.substring(wordStart + 2, wordEnd);
         rest = rest.substring(wordEnd + 2, rest.length());
         int charsetEnd;
         // A word with no '?' after its charset ends decoding.
         if ((charsetEnd = word.indexOf("?")) < 0) {
            break;
         }

         String charset = word.substring(0, charsetEnd);
         String encoded = word.substring(charsetEnd + 1, word.length());
         String encoding = "";
         if (encoded.indexOf("?") < 0) {
            int textEnd;
            if (!startsWithIgnoreCase(encoded.trim(), "Q") || (textEnd = rest.indexOf("?=")) < 0) {
               break;
            }

            // A Q-encoded text starting with '=' was cut at the first "?=".
            encoding = encoded.trim();
            encoded = (new StringBuffer()).append("=").append(rest.substring(0, textEnd)).toString();
            rest = rest.substring(textEnd + 2, rest.length());
         }

         String payload;
         // For B and any other non-Q encoding, the letter is the first character of the remainder,
         // and the payload starts after the '?' that follows it.
         if (!startsWithIgnoreCase(encoding.trim(), "Q")) {
            encoding = encoded.substring(0, 1);
            payload = encoded.substring(2, encoded.length());
         } else {
            payload = encoded;
         }

         byte[] bytes;
         // B payloads go through Base64.decode and Q payloads through decodeQuotedPrintable; any
         // other letter keeps the payload's bytes in the platform default encoding.
         if (startsWithIgnoreCase(encoding, "B")) {
            bytes = Base64.decode(payload);
         } else if (startsWithIgnoreCase(encoding, "Q")) {
            bytes = decodeQuotedPrintable(payload);
         } else {
            bytes = payload.getBytes();
         }

         try {
            // UTF-8 (also written utf8 or (null)) and UCS-2 use ByteTextCodec, and any other
            // charset goes to the String constructor. Every exception, an unsupported charset
            // included, is swallowed, so that word adds nothing to the result.
            if (startsWithIgnoreCase(charset, "utf-8") || startsWithIgnoreCase(charset, "utf8") || startsWithIgnoreCase(charset, "(null)")) {
               decoded = (new StringBuffer()).append(decoded).append(ByteTextCodec.decodeUtf8(bytes, 0, bytes.length)).toString();
            } else if (startsWithIgnoreCase(charset, "ucs-2")) {
               decoded = (new StringBuffer()).append(decoded).append(ByteTextCodec.decodeUcs2(bytes, 0, bytes.length)).toString();
            } else {
               decoded = (new StringBuffer()).append(decoded).append(new String(bytes, charset)).toString();
            }
         } catch (UnsupportedEncodingException e) {
         } catch (Exception e) {
         }
      }

      return (new StringBuffer()).append(decoded).append(rest).toString();
   }

   /**
    * Trims the text and removes double quotes, backslashes, angle brackets, newlines, carriage
    * returns and tabs, keeping everything else in order: "Team" <a@x> gives Team a@x. Null or
    * blank text is returned as given.
    */
   public static final String stripAddressSpecials(String text, boolean unused) {
      if (text != null && !text.trim().equals("")) {
         String trimmed = text.trim();
         int index = 0;
         char[] chars = trimmed.toCharArray();
         StringBuffer buffer = new StringBuffer();

         while(index < chars.length) {
            if (chars[index] != '"' && chars[index] != '\\' && chars[index] != '<' && chars[index] != '>' && chars[index] != '\n' && chars[index] != '\r' && chars[index] != '\t') {
               buffer.append(chars[index]);
               ++index;
            } else {
               ++index;
            }
         }

         return buffer.toString();
      } else {
         return text;
      }
   }

   /**
    * Trims whitespace, then cuts the run of ',' and ';' at the end: "a@x;;" gives "a@x" and ";,"
    * gives "". A space inside the run stops the cut, so "a; ;" gives "a; ". Null or blank text is
    * returned as given.
    */
   public static final String trimTrailingSeparators(String text) {
      if (text != null && !text.trim().equals("")) {
         String trimmed;
         if ((trimmed = text.trim()).indexOf(";") == -1 && trimmed.indexOf(",") == -1) {
            return trimmed;
         } else {
            char[] chars = trimmed.toCharArray();

            int end;
            for(end = chars.length - 1; end > -1; --end) {
               if (chars[end] != ',' && chars[end] != ';') {
                  break;
               }
            }

            return trimmed.substring(0, end + 1);
         }
      } else {
         return text;
      }
   }

   /**
    * Looks up a number in account.type, split on AppConstants.headerSeparator. Each entry's key is
    * the trimmed entry minus its last character, compared with name case-insensitively, and the
    * value is what follows the key, so the entry "retry3" answers name "RETRY" with 3. Null or
    * blank name gives -1; a null account, no match or an empty value gives 0; a non-numeric value
    * throws NumberFormatException.
    */
   public static final int getHeaderIntValue(String name, AttType account) {
      if (name != null && !name.trim().equals("")) {
         if (account == null) {
            return 0;
         } else {
            String lowerName = name.toLowerCase();
            String value = "";
            String[] entries;
            if ((entries = splitByString(account.type, AppConstants.headerSeparator.toString())) != null && entries.length != 0) {
               for(int index = 0; index < entries.length; ++index) {
                  String key = entries[index].trim().substring(0, entries[index].trim().length() - 1);
                  String lowerKey = key.trim().toLowerCase();
                  if (lowerName.trim().equals(lowerKey)) {
                     value = entries[index].substring(lowerKey.length(), entries[index].trim().length());
                     break;
                  }
               }

               if (value.trim().equals("")) {
                  return 0;
               } else {
                  return Integer.parseInt(value);
               }
            } else {
               return 0;
            }
         }
      } else {
         return -1;
      }
   }

   /**
    * Maps the codes 0 to 9 to fixed labels; any other code, like 0, gives "ORIGINAL".
    */
   public static final String getTypeName(int type) {
      String name;
      switch(type) {
      case 0:
         name = "ORIGINAL";
         break;
      case 1:
         name = "TXT";
         break;
      case 2:
         name = "JPG";
         break;
      case 3:
         name = "+RAR";
         break;
      case 4:
         name = "+ZIP";
         break;
      case 5:
         name = "+JPG";
         break;
      case 6:
         name = "+PNG";
         break;
      case 7:
         name = "-JPG";
         break;
      case 8:
         name = "-PNG";
         break;
      case 9:
         name = "NOTICE";
         break;
      default:
         name = "ORIGINAL";
      }

      return name;
   }

   /**
    * Decodes quoted-printable text as used in Q encoded words. Soft breaks "=\n" are removed,
    * every '_' (95) becomes a space (32), and each '=' with two hex digits becomes one byte, so
    * "a_b=3D" gives the bytes a, space, b and 0x3D. Other bytes pass through. Null input, or a
    * failure converting to US-ASCII, returns null.
    */
   public static final byte[] decodeQuotedPrintable(String text) {
      if (text == null) {
         return null;
      } else {
         try {
            String joined = replaceAllOf(text, "=\n", "");
            byte[] bytes = joined.getBytes("US-ASCII");

            for(int index = 0; index < bytes.length; ++index) {
               byte current;
               if ((current = bytes[index]) != 95) {
                  bytes[index] = current;
               } else {
                  bytes[index] = 32;
               }
            }

            if (bytes == null) {
               return null;
            } else {
               ByteArrayOutputStream stream = new ByteArrayOutputStream();

               for(int index = 0; index < bytes.length; ++index) {
                  byte current;
                  // An '=' always consumes the next two characters, and if either is not a hex
                  // digit nothing is written, which also removes a "=\r\n" soft break. An '=' in
                  // the last two positions runs past the array, and the caught exception ends the
                  // loop with the bytes decoded so far.
                  if ((current = bytes[index]) == 61) {
                     try {
                        ++index;
                        int high = hexDigitValue((char)bytes[index]);
                        ++index;
                        int low = hexDigitValue((char)bytes[index]);
                        if (high != -1 && low != -1) {
                           stream.write((char)((high << 4) + low));
                        }
                     } catch (ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                     }
                  } else {
                     stream.write(current);
                  }
               }

               return stream.toByteArray();
            }
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         }
      }
   }

   /**
    * '0'-'9' map to 0-9 and 'a'-'f' map to 10-15 in either case, e.g. 'e' is 14. Any other
    * character yields -1.
    */
   private static int hexDigitValue(char digit) {
      if (digit >= '0' && digit <= '9') {
         return digit - 48;
      } else if (digit >= 'a' && digit <= 'f') {
         return digit - 97 + 10;
      } else {
         return digit >= 'A' && digit <= 'F' ? digit - 65 + 10 : -1;
      }
   }

   /**
    * Returns the words after the first space of the trimmed text, split on single spaces, so "cmd
    * a b" gives ["a", "b"] and a doubled space yields an empty word. Text with no space, and null
    * or blank text, give null.
    */
   public static final String[] getArguments(String text) {
      if (text != null && !text.trim().equals("")) {
         int space = text.trim().indexOf(" ");
         String[] arguments = null;
         if (space != -1) {
            arguments = splitByString(text.trim().substring(space + 1, text.trim().length()), " ");
         }

         return arguments;
      } else {
         return null;
      }
   }

   /**
    * Turns "name"<addr> and <addr> entries, as decodeAddressList produces them, into a
    * comma-separated header value. Names are always base64-encoded as UTF-8 encoded words,
    * addresses only when they contain CJK ideographs. Entries not starting with a quote lose their
    * first and last characters, which are replaced by '<' and '>'. "Team"<a@x>;<b@y> gives
    * "=?utf-8?B?...?="<a@x>,<b@y>. Null or empty text gives "".
    */
   public static final String buildAddressHeader(String text) {
      String[] entries = splitAngleEntries(text);
      StringBuffer buffer = new StringBuffer();
      if (entries != null && entries.length != 0) {
         for(int index = 0; index < entries.length; ++index) {
            if (index != 0) {
               buffer.append(",");
            }

            if (entries[index].startsWith("\"")) {
               // extractNamePart and extractAddressPart each re-split this single entry, so index
               // 0 holds its quoted name and bracketed address; quotes and brackets are cut off
               // before encoding and put back after.
               String[] names = extractNamePart(entries[index]);
               String[] addresses = extractAddressPart(entries[index]);
               String name = (new StringBuffer()).append("\"").append(encodeMimeIfNeeded(names[0].substring(1, names[0].length() - 1), true)).append("\"").toString();
               String address = (new StringBuffer()).append("<").append(encodeMimeIfNeeded(addresses[0].substring(1, addresses[0].length() - 1), false)).append(">").toString();
               buffer.append((new StringBuffer()).append(name).append(address).toString());
            } else {
               buffer.append((new StringBuffer()).append("<").append(encodeMimeIfNeeded(entries[index].substring(1, entries[index].length() - 1), false)).append(">").toString());
            }
         }

         return buffer.toString();
      } else {
         return "";
      }
   }

   /**
    * Wraps the whole text as one B encoded word, "=?utf-8?B?" plus the base64 of its UTF-8 bytes
    * plus "?=", when force is set or containsChinese finds an ideograph. Otherwise, or if encoding
    * throws, the text is returned unchanged.
    */
   public static final String encodeMimeIfNeeded(String text, boolean force) {
      String result = text;

      try {
         if (containsChinese(text) || force) {
            result = (new StringBuffer()).append("=?utf-8?B?").append(new String(Base64.encode(text.getBytes("utf-8")))).append("?=").toString();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return result;
   }

   /**
    * Cuts after each '>' and skips the one character after it as the separator, so "<a>;<b>" gives
    * ["<a>", "<b>"] while "<a>; <b>" yields " <b>" with its leading space. Text after the last '>'
    * is dropped and text without '>' gives an empty array; null or empty text gives null.
    */
   public static final String[] splitAngleEntries(String text) {
      int start = 0;
      Vector entries = new Vector();
      if (text != null && !text.equals("")) {
         int end;
         for(int close = text.indexOf(">", 0); close != -1; close = text.indexOf(">", end)) {
            end = close + 1;
            entries.addElement(text.substring(start, end));
            start = end + 1;
         }

         String[] result = new String[entries.size()];
         entries.copyInto(result);
         return result;
      } else {
         return null;
      }
   }

   /**
    * For each '>'-terminated entry, returns its quoted name with the quotes when the entry starts
    * with '"', or else its first <...> address with the brackets. Null or empty text gives null.
    */
   public static final String[] extractNamePart(String text) {
      if (text != null && !text.equals("")) {
         String[] entries = splitAngleEntries(text);

         for(int index = 0; index < entries.length; ++index) {
            String entry = entries[index];
            int start;
            int end;
            if (entry.startsWith("\"")) {
               start = entry.indexOf("\"");
               end = entry.indexOf("\"", start + 1) + 1;
            } else {
               start = entry.indexOf("<");
               end = entry.indexOf(">") + 1;
            }

            entries[index] = entry.substring(start, end);
         }

         return entries;
      } else {
         return null;
      }
   }

   /**
    * For each '>'-terminated entry, returns the text from its first '<' to its first '>', brackets
    * included, so "Team"<a@x> gives <a@x>. Null or empty text gives null.
    */
   public static final String[] extractAddressPart(String text) {
      if (text != null && !text.equals("")) {
         String[] entries = splitAngleEntries(text);

         for(int index = 0; index < entries.length; ++index) {
            String entry = entries[index];
            int start = entry.indexOf("<");
            entries[index] = entry.substring(start, entry.indexOf(">") + 1);
         }

         return entries;
      } else {
         return null;
      }
   }

   /**
    * Returns the text unchanged if it measures narrower than maxWidth in the given font. Otherwise
    * keeps the longest leading run whose width stays below maxWidth minus the width of "..." and
    * appends "...". If not even one character fits, the original text is returned untruncated.
    */
   public static final String truncateWithEllipsis(String text, int maxWidth, Font font) {
      String result = text;
      if (font.stringWidth(result) < maxWidth) {
         return result;
      } else {
         StringBuffer buffer = new StringBuffer();

         for(int index = 0; index < result.length() && font.stringWidth(new StringBuffer().append(buffer.toString()).append(text.substring(index, index + 1)).toString()) < maxWidth - font.stringWidth("..."); ++index) {
            buffer.append(text.substring(index, index + 1));
         }

         if (buffer.length() > 0) {
            result = (new StringBuffer()).append(buffer.toString()).append("...").toString();
         }

         return result;
      }
   }

   /**
    * Splits text into display lines of about ScrollableCanvas.chunkSize characters, ending a line
    * after each '\n', which stays on that line. A character arriving when the line is full is
    * added before the line closes, so with a size of 4, "abcdefg" gives ["abcde", "fg"]. Text
    * shorter than the size with no newline is one line; null or empty text gives [""].
    */
   public static final String[] splitIntoLines(String text) {
      if (text != null && !text.equals("")) {
         int lineLength = ScrollableCanvas.chunkSize;
         if (text.length() < lineLength && text.indexOf("\n") < 0) {
            String[] single;
            (single = new String[1])[0] = text;
            return single;
         } else {
            Vector lines = new Vector();
            int index = 0;
            char[] chars = text.toCharArray();
            int count = 0;
            StringBuffer buffer = new StringBuffer();

            while(index < chars.length) {
               char current;
               if ((current = chars[index]) != '\n' && count < lineLength) {
                  buffer.append(current);
                  ++count;
               } else if (current == '\n' && count <= lineLength) {
                  buffer.append(current);
                  lines.addElement(buffer.toString());
                  count = 0;
                  buffer = new StringBuffer();
               } else if (current != '\n' && count == lineLength && current != '\r') {
                  buffer.append(chars[index]);
                  lines.addElement(buffer.toString());
                  count = 0;
                  buffer = new StringBuffer();
               } else if (current != '\n' && count == lineLength && current == '\r') {
                  buffer.append(chars[index]);
               }

               ++index;
               // The remainder is always flushed at the last character, so text ending in '\n'
               // gets a final empty line.
               if (index == chars.length) {
                  lines.addElement(buffer.toString());
                  count = 0;
                  buffer = new StringBuffer();
               }
            }

            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
         }
      } else {
         String[] empty;
         (empty = new String[1])[0] = "";
         return empty;
      }
   }

   /**
    * Concatenates lines[start] through lines[start + count - 1], skipping empty ones and adding
    * '\n' after any line that ends in '\r'; other lines are joined as they are, so the breaks
    * splitIntoLines kept survive. The range must lie inside the array; null or empty lines give
    * "".
    */
   public static final String joinLines(String[] lines, int start, int count) {
      String result = "";
      if (lines != null && lines.length > 0) {
         for(int index = start; index < start + count; ++index) {
            if (!lines[index].equals("")) {
               if (lines[index].toCharArray()[lines[index].toCharArray().length - 1] == '\r') {
                  result = (new StringBuffer()).append(result).append(lines[index]).append("\n").toString();
               } else {
                  result = (new StringBuffer()).append(result).append(lines[index]).toString();
               }
            }
         }
      }

      return result;
   }

   /**
    * Wraps text to AppConstants.screenWidth minus 30 pixels in the given font, breaking early at
    * "\r\n", "\r" or "\n". Unlike wrapText, a line ending at a break keeps its break characters:
    * "a\n\nb" gives ["a\n", "\n", "b"]. A line cut for width has no break, and the overflowing
    * character starts the next line.
    */
   public static final String[] wrapTextByFont(Font font, String text) {
      Vector lines = new Vector();
      StringBuffer buffer = new StringBuffer();
      boolean lineBreak = false;
      int breakLength = 0;

      for(int index = 0; index < text.length(); ++index) {
         // Breaks are only looked for where a following character exists, so a break in the last
         // position is kept as ordinary text.
         if (index + 1 < text.length()) {
            if (text.substring(index, index + 2).equals("\r\n")) {
               lineBreak = true;
               breakLength = 2;
            } else if (text.substring(index, index + 1).equals("\r")) {
               lineBreak = true;
               breakLength = 1;
            } else if (text.substring(index, index + 1).equals("\n")) {
               lineBreak = true;
               breakLength = 1;
            } else {
               breakLength = 0;
            }
         }

         if (font.stringWidth(new StringBuffer().append(buffer.toString()).append(text.substring(index, index + 1)).toString()) < AppConstants.screenWidth - 30 && !lineBreak) {
            buffer.append(text.substring(index, index + 1));
         } else {
            if (breakLength == 0) {
               lines.addElement(buffer.toString());
            } else {
               lines.addElement((new StringBuffer()).append(buffer.toString()).append(text.substring(index, index + breakLength)).toString());
            }

            buffer = new StringBuffer();
            if (lineBreak) {
               // Skips the break characters so the next line starts after them.
               index += breakLength;
               lineBreak = false;
               if (index >= text.length()) {
                  break;
               }
               // A second break right after the first is an empty line of its own.
               if (text.charAt(index) == '\n' || text.charAt(index) == '\r') {
                  --index;
                  continue;
               }
            }

            buffer.append(text.substring(index, index + 1));
         }
      }

      if (buffer.length() > 0) {
         lines.addElement(buffer.toString());
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   /**
    * Drops every '\r' and '\n' and keeps all other characters in order, so "a\r\nb" gives "ab".
    * The text must be non-null.
    */
   public static final String removeLineBreaks(String text) {
      StringBuffer buffer = new StringBuffer();

      for(int index = 0; index < text.length(); ++index) {
         String current = text.substring(index, index + 1);
         if (!text.substring(index, index + 1).equals("\r") && !text.substring(index, index + 1).equals("\n")) {
            buffer.append(current);
         }
      }

      return buffer.toString();
   }
}
