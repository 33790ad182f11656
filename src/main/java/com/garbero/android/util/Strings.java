package com.garbero.android.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for working with strings
 * 
 * 
 */
public final class Strings {

    private Strings() {
    }

    /**
     * Return md5 digest of given string in hex format
     * 
     * @param in
     * @return String md5 in hex encoding
     */
    public static String md5Hex(String in) {
        String res = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("md5");
            byte[] digest = md5.digest(in.getBytes("UTF-8"));
            // BigInteger drops leading zero bytes, so the hex text can be shorter than 32
            // characters and is left-padded below.
            res = new BigInteger(1, digest).toString(16);
            /* Pad with zeroes */
            while (res.length() < 32)
                res = "0" + res;
        } catch (Exception e) {
            /* Ignore */
        }
        // Returns null when the digest or encoding fails, since every exception is swallowed; a
        // null input also ends up here.
        return res;
    }

    /**
     * Create a unique string
     * 
     * @return the UUID hash
     */
    public static String randomString() {
        UUID uuid = UUID.randomUUID();
        // Hashing the UUID text gives a fixed 32-character lowercase hex string instead of the
        // dashed UUID form.
        return md5Hex(uuid.toString());
    }

    /**
     * Join given collection
     * 
     * @param items
     *            collection or objects to be joined, result of calling
     *            &lt;toString()&gt; is used
     * @param delimiter
     */
    public static String join(Collection<?> items, String delimiter) {
        StringBuilder builder = new StringBuilder();
        Iterator<?> iter = items.iterator();
        while (iter.hasNext()) {
            builder.append(iter.next());
            // Breaking before the delimiter on the last element means no trailing delimiter; an
            // empty collection yields "".
            if (!iter.hasNext()) {
                break;
            }
            builder.append(delimiter);
        }
        return builder.toString();
    }

    /**
     * Join given collection
     * 
     * @param items
     * @param delimiter
     */
    public static String join(String[] items, String delimiter) {
        Collection<String> col = new ArrayList<String>();
        for (String elem : items)
            col.add(elem);
        return join(col, delimiter);
    }

    /**
     * Capitalize given string
     * 
     * @param s
     * @return Capitalized string
     */
    public static String capitalize(String s) {
        String result;
        if (s == null)
            result = null;
        else if (s.length() == 0)
            result = "";
        else {
            String firstLetter = s.substring(0, 1).toUpperCase();
            // Everything after the first character is lowercased, so "hELLO" becomes "Hello", not
            // "HELLO".
            String rest = s.substring(1).toLowerCase();
            result = firstLetter + rest;
        }
        return result;
    }

    /**
     * Convert string in underscore format to camel case style. Characters other
     * than alphanumeric and underscore are not handled well
     * 
     */
    public static String underscoresToCamelCase(String s) {
        String result;
        if (s == null)
            result = null;
        else if (s.length() == 0)
            result = "";
        else {
            // Split drops trailing empty parts, and consecutive underscores give empty parts that
            // capitalize keeps as "", so "a__b_" becomes "AB".
            String[] parts = s.split("_"); //$NON-NLS-1$
            for (int i = 0; i < parts.length; i++)
                parts[i] = capitalize(parts[i]);
            return join(parts, ""); //$NON-NLS-1$
        }
        return result;
    }

    /**
     * Check if string is null or empty or contains only whitespace
     * 
     * @param s
     * @return boolean true if string is null or empty or contains only
     *         whitespace
     */
    public static boolean isEmptyString(String s) {
        boolean blank = true;

        // Null and "" both stay blank, since the loop never runs for an empty string.
        if ((s != null)) {
            for (int i = 0; i < s.length(); i++) {
                if (!Character.isWhitespace(s.charAt(i))) {
                    blank = false;
                    break;
                }
            }

        }
        return blank;
    }

    /**
     * Unescape special characters in a string
     * 
     * The following escapes are accepted: \n, \t, \f and unescape any other
     * character that appears after a backslash, eg. \#, \@, \!, \-,
     * \\, etc.
     * 
     * @param input
     * @return Unescaped string
     */
    public static String unescapeString(String input) {
        String res;
        if (input == null)
            res = null;
        else if (input.length() == 0)
            res = "";
        else {
            // The named escapes are replaced first so that "\n" becomes a newline rather than a
            // plain "n" in the generic pass below.
            res = input.replace("\\n", "\n").replace("\\t", "\t").replace("\\f", "\f");
            Matcher m = Pattern.compile("\\\\(.)").matcher(res); //$NON-NLS-1$
            Set<Character> chars = new HashSet<Character>();
            // Collecting distinct characters first lets each escape be replaced once with a
            // whole-string replace.
            while (m.find()) {
                chars.add(m.group(1).charAt(0));
            }
            for (Character c : chars) {
                String ch = c.toString();
                // Because this replace runs over the whole string, "\\\\n" is not handled as
                // escaped backslash plus "n"; order of the set also affects overlapping cases.
                res = res.replace("\\" + ch, ch); //$NON-NLS-1$
            }
        }

        return res;
    }

    /**
     * Counts code points of a given String.
     * 
     * @param str
     *            String to count code points in.
     * @return -1 if str is <code>null</code>, and its code point count otherwise.
     */
    public static int countCodePoints(String str) {
        if (str == null)
            return -1;
        // Counts code points, not bytes: a surrogate pair counts as 1, and an accented letter is 1
        // regardless of its UTF-8 length.
        return Character.codePointCount(str, 0, str.length());
    }

    /**
     * Extracts user's name from given email address. Only text before the first
     * "@" is returned, so name+tag addresses return the whole part before "@".
     * 
     * @param email
     *            - email address
     * @return Name of an user associated with given address.
     * @throws IllegalArgumentException
     *             when given email has null or empty string value or contains no
     *             "@" sign.
     */
    public static String getNameFromEmail(String email) {
        if ((email == null) || (email.length() == 0))
            throw new IllegalArgumentException("Email must not be null or empty");
        int atPos = email.indexOf('@');
        if (atPos < 0)
            throw new IllegalArgumentException("Invalid email address");
        // An address starting with "@" returns "".
        return email.substring(0, atPos);
    }

}
