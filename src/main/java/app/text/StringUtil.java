/*
 * Helpers that build text on a caller-supplied StringBuilder: one appends a sum and returns it,
 * two append MathUtil.formatNumber output plus a suffix, and the rest create builders or join two
 * strings.
 */
package app.text;

import app.util.MathUtil;

public class StringUtil {

    /**
     * Example: appendSum(2, 1, sb, ". ") appends "3. " and returns 3; the int addition wraps past
     * Integer.MAX_VALUE.
     */
    public static int appendSum(int value, int increment, StringBuilder sb, String suffix) {
        final int ret = value + increment;

        sb.append( ret).append(suffix);
        return ret;
    }

    /**
     * Returns the whole builder content, including anything appended before this call.
     */
    public static String appendFormattedToString(double value, double decimals, StringBuilder sb, String suffix) {
        return sb.append(MathUtil.formatNumber( value, decimals)).append(suffix).toString();
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder().append(text);
    }

    public static StringBuilder newBuilderWith(String text, String suffix) {
        return new StringBuilder().append(text).append(suffix);
    }

    public static void appendFormatted(double value, double decimals, StringBuilder sb, String suffix) {
        sb.append( MathUtil.formatNumber( value, decimals)).append( suffix);
    }

}
