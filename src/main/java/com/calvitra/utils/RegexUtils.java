/*
 * Regular-expression matching with a time limit, so a pathological pattern (user-defined terms
 * and ignore rules) cannot hang a thread. The text is wrapped in a CharSequence that checks the
 * clock on every character read and throws RegexTimeoutException once the limit has passed.
 */
package com.calvitra.utils;

import com.calvitra.exception.RegexTimeoutException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegexUtils {

    private RegexUtils() {
    }

    /** A matcher over the text whose operations throw RegexTimeoutException after the limit. */
    public static Matcher createMatcherWithTimeout(String text, Pattern pattern, long timeoutMillis) {
        return pattern.matcher(new TimedCharSequence(text, System.currentTimeMillis() + timeoutMillis, timeoutMillis));
    }

    /**
     * Whether the whole text matches the regex.
     *
     * @throws RegexTimeoutException when matching takes longer than the limit
     */
    public static boolean matchesWithTimeout(String text, String regex, long timeoutMillis) {
        return createMatcherWithTimeout(text, Pattern.compile(regex), timeoutMillis).matches();
    }

    /** Like matchesWithTimeout, but a match that runs out of time counts as no match. */
    public static boolean matchesIgnoreTimeout(String text, String regex, long timeoutMillis) {
        try {
            return matchesWithTimeout(text, regex, timeoutMillis);
        } catch (RegexTimeoutException e) {
            return false;
        }
    }

    private static final class TimedCharSequence implements CharSequence {

        private final CharSequence inner;
        private final long deadline;
        private final long timeoutMillis;

        private TimedCharSequence(CharSequence inner, long deadline, long timeoutMillis) {
            this.inner = inner;
            this.deadline = deadline;
            this.timeoutMillis = timeoutMillis;
        }

        @Override
        public char charAt(int index) {
            if (System.currentTimeMillis() > deadline) {
                throw new RegexTimeoutException("Regular expression matching took longer than " + timeoutMillis + " ms");
            }
            return inner.charAt(index);
        }

        @Override
        public int length() {
            return inner.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return new TimedCharSequence(inner.subSequence(start, end), deadline, timeoutMillis);
        }

        @Override
        public String toString() {
            return inner.toString();
        }
    }
}
