/*
 * Normalises and checks dialable phone numbers with regular expressions. isMobileNO strips the
 * input with filterMobile, applies a length and first-character pre-check, and then accepts one of
 * three formats. Those are an 11-digit mobile, a fixed line with optional area code and extension,
 * or a 00-prefixed international number. Each regular* check logs whether it passed;
 * isInputRegularForName separately rejects names containing certain special characters.
 */
package com.em.mobile.util;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberUtils {
    private static final String TAG = "NumberUtils";

    /**
     * 是否是可拨打的号码（手机、固话或国际电话）
     */
    public static boolean isMobileNO(String mobiles) {
        // mobiles must not be null, because filterMobile runs outside the try. For example, "+86
        // 138-1234-5678" filters to "13812345678", which is 11 digits, starts with 1 and matches
        // regularMobile, so the result is true.
        String after = filterMobile(mobiles);
        try {
            //长度 首位
            boolean isState = regularLength(after) && regularBegain(after);
            // Filtering leaves only digits, so the '*', ',' and '+' those two patterns allow never
            // occur here. In effect the pre-check needs 9–20 digits starting with 0 or 1.
            if (isState) {
                Log.d(TAG, "replace after mobiles=" + after);
                boolean canCall = regularMobile(after) || regularFixedPhone(after) || regularInternational(after);
                return canCall;
            }

            return false;
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            return false;
        }

    }

    public static String filterMobile(String mobiles) {
        String before = mobiles;
        String after = before.replaceAll("\\*", "");

        // +86 is removed only at index 0 and before non-digits are stripped, so a leading space or
        // other character keeps the 86 in the result.
        if (after.indexOf("+86") == 0) {
            after = after.substring(3, after.length());
        }
        // Every non-digit, including a '+' anywhere else, is dropped.
        Pattern p = Pattern.compile("[^0-9]");
        Matcher m = p.matcher(after);
        after = m.replaceAll("").trim();
        Log.d(TAG, "filterMobile() mobiles=" + after);

        return after;
    }

    private static void test() {
        String before = "1333333****";
        String after = before.replaceAll("\\*", "");
        Log.d(TAG, "str=" + after);
    }

    /**
     * 固定电话号码的正则匹配模式:
     * 可选区号 + 号码 + 可选分机号，只含数字
     */
    public static boolean regularFixedPhone(String arg) {
        // The pattern takes an optional 0 plus 2–3 digit area code and one or more blocks of a 2–9
        // digit followed by 6–7 digits, then an optional 1–4 digit extension. For example,
        // 075586001234 matches as area 0755 plus 86001234.
        String patternString = "^(0[0-9]{2,3})?([2-9][0-9]{6,7})+([0-9]{1,4})?$";
        Pattern p = Pattern.compile(patternString);
        Matcher isNum = p.matcher(arg);
        boolean isFixedPhone = isNum.matches();
        if (isFixedPhone) {
            Log.d(TAG, "regularFixedPhone 通过");
        } else {
            Log.d(TAG, "regularFixedPhone 未通过 " + " number=" + arg);
        }
        return isFixedPhone;

    }

    /**
     * 国际电话: 00 + 国家区号 + 号码
     */
    public static boolean regularInternational(String arg) {
        // 2–4 digits followed by 7–15 digits is simply 9 to 19 digits after the leading 00.
        String patternString = "^00[0-9]{2,4}[0-9]{7,15}$";
        Pattern p = Pattern.compile(patternString);
        Matcher isNum = p.matcher(arg);
        boolean isInternationPhone = isNum.matches();
        if (isInternationPhone) {
            Log.d(TAG, "regularInternational 通过 number=" + arg);
        } else {
            Log.d(TAG, "regularInternational 未通过 number=" + arg);
        }
        return isInternationPhone;
    }

    /**
     * 长度9-20位,接受 * 号
     */
    public static boolean regularLength(String arg) {
        // Inside the class ',' and '*' are literal, so the string must be 9 to 20 digits, commas
        // or asterisks.
        String patternString = "^[\\d,*]{9,20}$";
        Pattern p = Pattern.compile(patternString);
        Matcher isNum = p.matcher(arg);
        boolean isLengthCorrect = isNum.matches();
        if (isLengthCorrect) {
            Log.d(TAG, "regularLength 通过 number=" + arg);
        } else {
            Log.d(TAG, "regularLength 未通过 number=" + arg);
        }
        return isLengthCorrect;
    }

    /**
     * 首位 +或者0,1
     */
    public static boolean regularBegain(String arg) {
        // Only the first character is tested: '0', '1', '+' or a literal ','.
        String patternString = "^[0,1,+].*$";
        Pattern p = Pattern.compile(patternString);
        Matcher isNum = p.matcher(arg);
        boolean isBegain01 = isNum.matches();
        if (isBegain01) {
            Log.d(TAG, "regularBegain 通过 number=" + arg);
        } else {
            Log.d(TAG, "regularBegain 未通过 number=" + arg);
        }
        return isBegain01;
    }

    /**
     * 移动电话
     */

    public static boolean regularMobile(String arg) {

        // The first alternative already covers the 13, 14, 15, 17 and 18 prefixes, so any 11-digit
        // number starting with one of them matches.
        String patternString = "^((1[3,4,5,7,8][0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$";
        Pattern p = Pattern.compile(patternString);
        Matcher isNum = p.matcher(arg);
        boolean isMobileNO = isNum.matches();

        if (isMobileNO) {
            Log.d(TAG, "regularMobile 通过 number=" + arg);
        } else {
            Log.d(TAG, "regularMobile 未通过 number=" + arg);
        }
        return isMobileNO;
    }

    /**
     * 不包含特殊字符时返回true
     */
    public static boolean isInputRegularForName(String arg) {
        // matches() needs the whole string to be one or more characters other than @ # $ ￥ %
        // backslash ^ & * < > and the single quote, so an empty string returns false.
        String patternString = "[^@#$￥%\\\\^&*<>']+";
        Pattern p = Pattern.compile(patternString);
        Matcher isNum = p.matcher(arg);
        return isNum.matches();
    }

    public static void test(String txtPhone) {
        final String separator = "\\*";
        String content = txtPhone;

        String after = content.replaceAll(separator, "");
        Log.d("TEST", "str=" + after);
    }

    private void clearJ86(String mobile) {

    }
}
