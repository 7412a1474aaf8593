/*
 * Parses a price string, such as a currency symbol next to a formatted number, into currency text,
 * a double value, a format pattern and a DecimalFormat. The pattern records which side the
 * currency was on and whether a space or no-break space separated it from the number. parsePrice
 * finds the number with a regex and derives the currency and pattern. It then passes the trimmed
 * number to currencyToDecimalFormat, which both normalizes it for Double.parseDouble and sets the
 * DecimalFormat with the separators it detected. toString rebuilds the text from these parts.
 */
package com.bratelor.common;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Price {

    private Price() {
    }

    private String currency;
    private double value;
    private DecimalFormat decimalFormat;
    private String pattern;

    /**
     * Example "1.234,56": the first regex matches, so '.' is the grouping separator and is
     * removed, giving "1234,56"; the third-from-last char is ',', so ',' is the decimal separator
     * and becomes '.', giving "1234.56".
     */
    private static String currencyToDecimalFormat(String numberString, Price price) {
        char decSep = '.';
        char groupSep = 0;
        if (numberString.matches(".*\\..*,[0-9]{1,2}")) {
            groupSep = '.';
            numberString = numberString.replace(".", "");
        }
        // The decimal-comma test looks only at the second-last and third-last characters, so it
        // covers one or two fraction digits.
        if (numberString.length() >= 3) {
            char[] arr = numberString.toCharArray();
            if (arr[arr.length - 2] == ',') {
                decSep = ',';
                arr[arr.length - 2] = '.';
            } else if (arr[arr.length - 3] == ',') {
                decSep = ',';
                arr[arr.length - 3] = '.';
            }
            numberString = new String(arr);
        }
        // Example "1,234.50": no decimal comma was found, so ',' is the grouping separator and is
        // removed, giving "1234.50".
        if (numberString.contains(",")) {
            groupSep = ',';
            numberString = numberString.replaceAll(",", "");
        } else if (numberString.contains(" ")) {
            groupSep = ' ';
            numberString = numberString.replaceAll(" ", "");
        }

        // The grouping separator is set only when one was detected; the decimal separator is
        // always set, and the ".00" pattern always prints two fraction digits.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        if (groupSep != 0) {
            price.decimalFormat = new DecimalFormat("###,###.00");
            symbols.setGroupingSeparator(groupSep);
        } else {
            price.decimalFormat = new DecimalFormat("######.00");
        }

        symbols.setDecimalSeparator(decSep);
        price.decimalFormat.setDecimalFormatSymbols(symbols);
        return numberString.replaceAll(",", "");
    }

    public static Price parsePrice(String s) throws Error {

        Price price = new Price();
        StringBuilder ptrn = new StringBuilder();
        // The regex needs at least two characters, so a lone single digit such as "5" gives no
        // match, and it may capture trailing whitespace.
        Pattern p = Pattern.compile("(?:[0-9]{1,3})(?:[0-9,.\\s]+)");
        Matcher m = p.matcher(s);
        // With no number found, pattern stays null, so toString returns "" and the value is 0.
        if (!m.find())
            return price;
        String matchedString = m.group();
        // If the number starts the string, the currency is whatever follows it; otherwise it is
        // the text before the number.
        if (s.indexOf(matchedString) == 0) {
            if (s.length() != matchedString.length())
                price.currency = s.substring(matchedString.length());
            else
                price.currency = "";
        } else
            price.currency = s.substring(0, s.indexOf(matchedString));
        price.currency = price.currency.trim();
        // Example "$ 12.50": the currency "$ " trims to "$", the next char is a space, so the
        // pattern is "%1s %2$s", the value is 12.5, and toString gives "$ 12.50".
        if (s.startsWith(price.currency)) {
            ptrn.append("%1s");
            char ch = s.charAt(price.currency.length());
            if (ch == ' ' || ch == 160)
                ptrn.append(' ');
            ptrn.append("%2$s");
        } else {
            ptrn.append("%2$s");
            // The currency follows the number here; the char just before the currency decides
            // whether a space goes between them.
            char ch = s.charAt(s.indexOf(price.currency) - 1);
            if (ch == ' ' || ch == 160)
                ptrn.append(' ');
            ptrn.append("%1s");
        }

        price.pattern = ptrn.toString();
        // Trimming removes the whitespace that the regex may capture at the end of the number.
        price.value = Double.parseDouble(currencyToDecimalFormat(trim(matchedString), price));

        return price;
    }

    @Override
    public String toString() {
        String priceText = "";
        if (pattern != null) {
            priceText = String.format(this.pattern, this.currency, this.decimalFormat.format(value));
        }

        return priceText;
    }

    public double getValue() {
        return this.value;
    }

    public String getCurrency() {
        return this.currency;
    }

    /**
     * Works like String.trim but also treats the no-break space (0xA0) as whitespace; if anything
     * was cut from the ends, it also strips inner spaces and no-break spaces, otherwise it returns
     * s unchanged.
     */
    public static String trim(String s) {
        int idx = 0;
        int len = s.length() - 1;
        char space = 0xA0;
        while (idx <= len && (s.charAt(idx) <= ' ' || s.charAt(idx) == space)) {
            idx++;
        }

        while (len >= idx && (s.charAt(len) <= ' ' || s.charAt(len) == space)) {
            len--;
        }

        if (idx != 0 || len != s.length() - 1) {
            StringBuilder result = new StringBuilder();
            s = s.substring(idx, len + 1);
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) != ' ' && s.charAt(i) != space)
                    result.append(s.charAt(i));
            }
            s = result.toString();
        }

        return s;
    }
}
