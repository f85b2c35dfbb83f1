package com.eldevex.jdsdk.utils;

/**
 * description: 手机号与身份证号格式校验
 */
public class ValidateUtils {

    /**
     * A mainland mobile number: 11 digits, 1 then 3 to 9.
     */
    public static boolean isPhoneNumber(String phone) {
        return phone != null && phone.matches("1[3-9]\\d{9}");
    }

    /**
     * A resident ID: 17 digits then a digit or X, or the older 15-digit form.
     */
    public static boolean isIdCard(String idNum) {
        return idNum != null && idNum.matches("\\d{17}[\\dXx]|\\d{15}");
    }
}
