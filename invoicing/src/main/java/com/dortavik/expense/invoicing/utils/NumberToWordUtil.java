/*
 * Spells out a decimal amount in English words, using the Indian scale of crore, lakh and
 * thousand, with the fraction written as paise. For example, 1234567.891 becomes "Twelve Lakh
 * Thirty Four Thousand Five Hundred Sixty Seven and Eighty Nine Paise".
 */
package com.dortavik.expense.invoicing.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberToWordUtil {

  private static final String[] UNITS = {"", "One", "Two", "Three", "Four", "Five", "Six", "Seven",
      "Eight", "Nine", "Ten", "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen",
      "Seventeen", "Eighteen", "Nineteen"};

  private static final String[] TENS = {"", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty",
      "Seventy", "Eighty", "Ninety"};

  private NumberToWordUtil() {
  }

  public static String convertToWord(BigDecimal amount) {
    if (amount == null) {
      return "";
    }
    // The amount is rounded half-up to two places first, so 0.005 becomes 0.01 and shows up as One
    // Paise.
    BigDecimal value = amount.abs().setScale(2, RoundingMode.HALF_UP);
    long rupees = value.longValue();
    int paise = value.remainder(BigDecimal.ONE).movePointRight(2).intValue();
    String words = rupees == 0 ? "Zero" : convert(rupees);
    if (paise > 0) {
      words = words + " and " + convert(paise) + " Paise";
    }
    // The sign is taken from the amount as given, not from the rounded value.
    return amount.signum() < 0 ? "Minus " + words : words;
  }

  private static String convert(long number) {
    StringBuilder words = new StringBuilder();
    // Crore is the top scale here, so any higher part recurses: 12345678900 splits into 1234
    // crore, which is spelled as "One Thousand Two Hundred Thirty Four Crore".
    long crores = number / 10000000;
    long rest = number % 10000000;
    if (crores > 0) {
      append(words, convert(crores) + " Crore");
    }
    // At this point rest is below 10000000, so rest / 100000 is always below 100, which is the
    // range belowHundred can handle.
    append(words, belowHundred(rest / 100000), "Lakh");
    rest = rest % 100000;
    append(words, belowHundred(rest / 1000), "Thousand");
    rest = rest % 1000;
    append(words, UNITS[(int) (rest / 100)], "Hundred");
    append(words, belowHundred(rest % 100));
    return words.toString();
  }

  private static String belowHundred(long number) {
    if (number < 20) {
      return UNITS[(int) number];
    }
    String unit = UNITS[(int) (number % 10)];
    // A whole multiple of ten, such as 40, has an empty unit and so yields only "Forty".
    return unit.isEmpty() ? TENS[(int) (number / 10)] : TENS[(int) (number / 10)] + " " + unit;
  }

  private static void append(StringBuilder words, String part, String scale) {
    // A zero part gives an empty string and is skipped, so no "Lakh" or "Thousand" appears without
    // a number in front of it.
    if (!part.isEmpty()) {
      append(words, part + " " + scale);
    }
  }

  private static void append(StringBuilder words, String part) {
    if (!part.isEmpty()) {
      if (words.length() > 0) {
        words.append(' ');
      }
      words.append(part);
    }
  }
}
