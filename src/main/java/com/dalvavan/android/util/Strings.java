/*
 * String helpers used across the app: emptiness checks, capitalisation, ordinals, temperature
 * text, pipe-separated membership, and URL and video-id extraction. The capitalisation helpers
 * build on each other: getClassName splits on underscores and spaces and runs capitalizeFirst on
 * each piece. isEmpty is the shared null-or-empty test.
 */
package com.dalvavan.android.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Strings {
    /**
     * For example, "news_item" becomes "NewsItem" and "HTTP_link" becomes "HttpLink", because the
     * rest of each piece is lowercased. Empty pieces from doubled separators add nothing.
     */
    public static String getClassName(String str){
        String classStr = str;
        if(isEmpty(classStr)){
            return classStr;
        }
        if(classStr.length() == 1){
            return classStr.toUpperCase();
        }
        StringBuilder sb = new StringBuilder();
        String[] pieces = classStr.replace("_", " ").split(" ");
        for(String s : pieces) {
            sb.append(capitalizeFirst(s));
        }
        return sb.toString();
    }

    /**
     * Returns a string formatted like this: "999" + "°F"
     */
    public static String formatTemp(Object temp, String unit) {
        // The value is truncated toward zero, not rounded. 72.9 gives "72°F" and -3.7 gives
        // "-3°F".
        return (int) Double.valueOf(temp.toString()).doubleValue() + unit;
    }

    public static String formatTemp(Object temp) {
        return formatTemp(temp, "°F");
    }

    public static String ordinal(int i) {
        String[] sufixes = new String[] { "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th" };
        // The teens take "th" whatever their last digit. 112 gives "112th", 23 gives "23rd" and
        // 101 gives "101st".
        switch (i % 100) {
            case 11:
            case 12:
            case 13:
                return i + "th";
            default:
                return i + sufixes[i % 10];
        }

    }

    public static String capitalizeFirst(String str){
        if(isEmpty(str)){
            return str;
        }
        if(str.length() == 1){
            return str.toUpperCase();
        }

        return str.substring(0, 1).toUpperCase() + str.substring(1, str.length()).toLowerCase();
    }

    public static boolean isEmpty(String str){
        return !(str != null && str.length() != 0);
    }

    public static boolean isNotEmpty(String str){
        return !isEmpty(str);
    }

    /**
     * Check if haystack is a pipe separated string that contains the given value
     */
    public static boolean isInPipeSeparatedString(String haystack, int value){
        return isInPipeSeparatedString(haystack, String.valueOf(value));
    }
    /**
     * The whole-string check ignores case, but the three boundary checks are case-sensitive. For
     * example, with haystack "3|14|7", the value 14 matches through "|14|", while 4 matches
     * nothing, because each test needs a pipe or an end of the string on both sides.
     */
    public static boolean isInPipeSeparatedString(String haystack, String str){
        if(haystack != null && str != null){
            if(str.equalsIgnoreCase(haystack)){
                return true;
            } else {
                // ok at least it's not just a single equals
                String begin = str + "|";
                if(haystack.startsWith(begin)){
                    return true;
                }

                String end = "|" + str;
                if(haystack.endsWith(end)){
                    return true;
                }

                String mid = "|" + str + "|";
                if(haystack.contains(mid)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns only the host, so the scheme, port, path and query are all dropped. Text that is not
     * a URL comes back unchanged.
     */
    public static String removeProtocolFromUrl(String urlString) {
        try {
            URL url = new URL(urlString);
            return url.getHost();
        } catch (MalformedURLException e) {
            // Not a url
        }
        return urlString;
    }

    public static String extractVideoIdFromUrl(String url) {
        String pattern1 = "\\?vi?=([^&]*)";
        String pattern2 = "watch\\?.*v=([^&]*)";
        String pattern3 = "(?:embed|vi?)/([^/?]*)";
        String pattern4 = "^([A-Za-z0-9\\-]*)";

        String[] regexPatterns = new String[] {
                pattern1, pattern2, pattern3, pattern4
        };

        url = youTubeLinkWithoutProtocolAndDomain(url);

        // Patterns are tried in order, and the first match wins. The last one can match an empty
        // prefix, so when nothing earlier matches, the result is the leading run of letters,
        // digits and hyphens, possibly empty.
        for (String pattern : regexPatterns) {
            Pattern compiledPattern = Pattern.compile(pattern);
            Matcher matcher = compiledPattern.matcher(url);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }

        return null;
    }

    private static String youTubeLinkWithoutProtocolAndDomain(String url) {
        String pattern = "^(https?)?(://)?(www.)?(m.)?((youtube.com)|(youtu.be))/";
        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(url);
        if (matcher.find()) {
            // Only the leading prefix is cut; the same text later in the URL stays.
            return url.substring(matcher.end());
        }
        return url;
    }
}
