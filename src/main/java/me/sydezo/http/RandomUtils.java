/*
 * Produces random strings, digit numbers, date codes and money shares, all drawn from one Random
 * shared by every method. roundWithMode rounds by mode 1 (down), 2 (half up) or 3 (up), and
 * randomSplitAmount, roundDecimals and percentage depend on it to round to cents or two decimals.
 */
package me.sydezo.http;

import java.util.Date;
import java.util.Random;

public class RandomUtils {
    private static final Random random = new Random();

    public static final int ONE = 1;
    public static final int TWO = 2;
    public static final int THREE = 3;
    /**
     * Holds 33 characters: digits 1 to 9 and the letters a to z except i and o. randomString reads
     * its length on each call.
     */
    public static char[] randomChars = new char[]{'1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a','b','c','d','e','f','g','h','j','k','l','m','n','p','q','r','s','t','u','v','w','x','y','z',
    };

    public static String randomString(int len) {
        int charSize = randomChars.length;
        char[] codes = new char[len];
        for (int i = 0; i < len; i++) {
            codes[i] = randomChars[randomInt(charSize)];
        }
        return new String(codes);
    }

    /**
     * Digits are added from least to most significant. On the last pass a 0 becomes 1, so the
     * result has exactly len digits: drawing 4, 0, 0 for len 3 gives 4 + 0 + 100 = 104. A len of 0
     * returns 0.
     */
    public static long randomNumber(int len) {
        long result = 0;
        long operator = 1;
        for (int i = 0; i < len; i++) {
            int temp = random.nextInt(10);
            if (temp == 0 && i == len - 1) {
                temp = 1;
            }
            result += temp * operator;
            operator *= 10;
        }
        return result;
    }

    public static int randomInt(int max) {
        // max must be positive or nextInt throws IllegalArgumentException.
        return random.nextInt(max);
    }

    public static String randomLetters(int len) {
        String base = "";
        for (int i = 0; i < len; i++) {
            base += (char) ( randomInt(26)+'a' );
        }
        return base;
    }

    public static int randomIntOffset(int base, int randomExcurse) {
        // The result lies from base to base + randomExcurse - 1.
        return base + randomInt(randomExcurse);
    }

    public static String randomMonth() {
        final int month = randomInt(12) + 1;
        return month < 10 ? ("0" + month) : (month + "");
    }

    public static String randomDay() {
        // Days only go up to 28, so each is valid in every month.
        final int day = randomInt(28) + 1;
        return day < 10 ? ("0" + day) : (day + "");
    }

    // year two to four years back, followed by month and day
    public static String randomDateCode() {
        final int base = DateUtil.getYear(new Date()) - 4;
        // An offset of 0 to 2 is added to the current year minus 4.
        final int year = randomIntOffset(base, 3);
        return year + randomMonth() + randomDay();
    }

    /**
     * Draws one share of the amount left for splits shares. With one split the whole amount is
     * returned, rounded to cents.
     */
    public static double randomSplitAmount(double left, int splits) {
        double randomMoney = 0.01;
        if (splits == 1) {
            return roundWithMode(left, 2, 2);
        } else {
            if (left >= 1) {
                randomMoney = random.nextDouble() + 0.01;
                // Twice the average per split after keeping 0.01 for each: left 10, splits 3 and
                // base 0.5 give ((10 - 0.5 - 0.03) / 3) * 2 = 6.31, so nextInt(6) adds 0 to 5.
                double randomMax = ( ( left - randomMoney - splits * 0.01 ) * 1.0 / splits ) * 2;
                double randomMoneyX = randomMax > 1 ? (random.nextInt((int) Math.floor(randomMax)) + 0) : 0;
                randomMoney = randomMoney + randomMoneyX;
                // If less than 1 would remain, the share is cut so that 0.99 is left.
                if (left - randomMoney < 1) {
                    randomMoney = left - 0.99;
                }
            } else {
                // Below 1, the amount is counted in cents less one per split; a draw of 0 keeps
                // the 0.01 minimum, and a negative max makes nextInt throw.
                int max = (int) ( left * 100 - splits );
                if (max != 0) {
                    double tmp = random.nextInt(max) / 100.0;
                    if (tmp != 0) {
                        randomMoney = tmp;
                    }
                }
            }
        }
        return roundWithMode(randomMoney, 2, 2);
    }

    /**
     * Draws again recursively until the value is not in excluded, so at least one value from 0 to
     * max - 1 must be left out of excluded.
     */
    public static int randomIntExcluding(int[] excluded, int max) {
        int rnd = random.nextInt(max);
        boolean flagExist = false;
        for (int i = 0; i < excluded.length; i++) {
            if (rnd == excluded[i]) {
                flagExist = true;
                break;
            }
        }
        return flagExist ? randomIntExcluding(excluded, max) : rnd;
    }

    public static double roundDecimals(final double doubleValue, final int scale) {
        return RandomUtils.roundWithMode(doubleValue, scale, 2);
    }

    // 保留小数点
    public static double roundWithMode(final double dAmount, int digits, int roundingMode) {
        double ret;
        // For 12.3456 at 2 digits the scaled value is 1234.56, so mode 2 gives 12.35, mode 3 gives
        // 12.35 and mode 1 gives 12.34. Any other mode returns 0.
        switch (roundingMode) {
            case 2:
                // 四舍五入
                ret = Math.round(dAmount * Math.pow(10, digits)) / Math.pow(10, digits);
                break;
            case 3:
                // 向上
                ret = Math.ceil(dAmount * Math.pow(10, digits)) / Math.pow(10, digits);
                break;
            case 1:
                // 向下
                ret = Math.floor(dAmount * Math.pow(10, digits)) / Math.pow(10, digits);
                break;
            default:
                ret = 0;
                break;
        }
        return ret;
    }

    /**
     * Equal positive values give 100; a total of 0 or less, or cur above total, gives 0. Otherwise
     * 1 of 3 gives 33.33.
     */
    public static double percentage(double cur, double total) {
        if (cur == total && cur > 0) {
            return 100.00;
        } else if (total <= 0 || cur >= total) {
            return 0;
        } else {
            return roundDecimals((cur / total) * 100, 2);
        }
    }

}
