package app.text;

import app.util.MathUtil;

public class StringUtil {

    public static int appendSum(int a, int b, StringBuilder sb, String s) {
        final int ret = a + b;

        sb.append( ret).append(s);
        return ret;
    }

    public static String appendGainToString(double g, double s, StringBuilder sb, String y) {
        return sb.append(MathUtil.formatRounded( g, s)).append(y).toString();
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static StringBuilder newBuilder(String a) {
        return new StringBuilder().append(a);
    }

    public static StringBuilder newBuilderWith(String needsNL, String nl) {
        return new StringBuilder().append(needsNL).append(nl);
    }

    public static void appendGain(double halfGain, double binSize, StringBuilder sb, String dbstring) {
        sb.append( MathUtil.formatRounded( halfGain, binSize)).append( dbstring);
    }


    // other names of the methods above

    public static String appendAndBuild(double g, double s, StringBuilder sb, String y) {
        return appendGainToString(g, s, sb, y);
    }

    public static void appendFormatted(double halfGain, double binSize, StringBuilder sb, String dbstring) {
        appendGain(halfGain, binSize, sb, dbstring);
    }

    public static StringBuilder builderOf(String a) {
        return newBuilder(a);
    }

    public static StringBuilder concatBuilder(String needsNL, String nl) {
        return newBuilderWith(needsNL, nl);
    }

}
