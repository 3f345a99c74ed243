/*
 * Turns millisecond timestamps into date, date-time or time text. Each formatter reads calendar
 * fields in the default time zone, pairs each placeholder token with its value, and substitutes
 * those pairs into a localized pattern through replaceTokens. Each formatter returns "-" for the
 * value -1 instead of formatting it.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

/** Formats date and time strings. */
public final class DateFormatter {

    /**
     * Formats dates helper method, according current locale.
     */
    public static String formatDate(long date) {
        if(date==-1) {
            return "-";
        }
        Calendar now = Calendar.getInstance();
        now.setTime(new Date(date));
        // Calendar.MONTH is zero-based, hence the +1. For 5 March 2024 the pairs become
        // YYYY->2024, MM->3, DD->5, so a pattern DD.MM.YYYY yields 5.3.2024.
        String[] tmp =new String[]{
                "YYYY", Integer.toString(now.get(Calendar.YEAR)),
                "MM", Integer.toString(now.get(Calendar.MONTH)+1),
                "DD", Integer.toString(now.get(Calendar.DAY_OF_MONTH))
        };
        String pattern=LocalStrings.getLocalized(280);  
        return replaceTokens(tmp, pattern);
    }

    /**
     * Formats date-time helper method, according current locale.
     */
    public static String formatDateTime(long dateTime) {
        if(dateTime==-1) {
            return "-";
        }
        Calendar now = Calendar.getInstance();
        now.setTime(new Date(dateTime));
        // hh takes the 12-hour field and HH the 24-hour field, each passed to MiscUtil.padNumber
        // with width 2, so 14:05 feeds hh from 2, HH from 14 and mm from 5. Tokens are
        // case-sensitive, so MM (month) and mm (minute) do not collide.
        String[] tmp =new String[]{
                "YYYY", Integer.toString(now.get(Calendar.YEAR)),
                "MM", Integer.toString(now.get(Calendar.MONTH)+1),
                "DD", Integer.toString(now.get(Calendar.DAY_OF_MONTH)),
                "hh", MiscUtil.padNumber(now.get(Calendar.HOUR), 2),
                "HH", MiscUtil.padNumber(now.get(Calendar.HOUR_OF_DAY), 2),
                "mm", MiscUtil.padNumber(now.get(Calendar.MINUTE), 2)
        };
        String pattern=LocalStrings.getLocalized(49);
        return replaceTokens(tmp, pattern);
    }
    
    /**
     * Formats time helper method.
     */
    public static String formatTime(long time) {
        if(time==-1) {
            return "-";
        }
        Calendar now = Calendar.getInstance();
        now.setTime(new Date(time));
        String[] tmp =new String[]{
                "hh", Integer.toString(now.get(Calendar.HOUR)),
                "HH", MiscUtil.padNumber(now.get(Calendar.HOUR_OF_DAY), 2),
                "mm", MiscUtil.padNumber(now.get(Calendar.MINUTE), 2),
                "MM", MiscUtil.padNumber(now.get(Calendar.MINUTE), 2)
        };
        String pattern=LocalStrings.getLocalized(301);
        return replaceTokens(tmp, pattern);
    }
    
    /**
     * In given String replaces all substrings contained in given token array
     * at key positions with values at next positions.
     */
    public static String replaceTokens(String[] tokens, String original) {

        // Calculate enough space for StringBuffer if further replacements are necessary: We need mostly one String more. 
        int newSpace=0;
        // Tokens must come in key/value pairs, since an odd-length array fails at tokens[i+1].
        // This loop only sizes the buffer, adding the growth of each replacement longer than its
        // key.
        for(int i=0;i<tokens.length;i=i+2) {
            if(tokens[i].length()<tokens[i+1].length()) {
                newSpace+=tokens[i+1].length()-tokens[i].length();
            }            
        }
        StringBuffer result = new StringBuffer(original.length()+newSpace); 
        
        for (int i = 0; i < tokens.length; i = i + 2) {
            String searchFor = tokens[i];
            // Only the first occurrence of each key is replaced, and keys are applied in array
            // order against the string produced so far, so a second YYYY in the pattern stays
            // literal.
            int startIndex = original.indexOf(searchFor);
            // Ok create a string with found inserted
            if (startIndex != -1) {
                int endindex = startIndex + searchFor.length();

                // The one buffer is reused for every substitution, so it is emptied before the
                // prefix, value and suffix are rebuilt.
                result.delete(0, result.length());

                result.append(original.substring(0, startIndex));
                result.append(tokens[i + 1]);
                result.append(original.substring(endindex, original.length()));
                original = result.toString();
            }
        }
        return original;
    }
}
