/*
 * Input rules: mainland mobile numbers, e-mail addresses, account passwords (6-16 letters or
 * digits), lock passwords (6 digits), and comparison of "yyyy-MM-dd HH:mm:ss" times.
 */
package com.obbetia.ApartmentLock.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RegularUtil {
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static boolean isMobileNO(String mobile) {
        return mobile != null && mobile.matches("^1[3-9]\\d{9}$");
    }

    public static boolean isEmail(String email) {
        return email != null && email.matches("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    }

    public static boolean Password(String password) {
        return password != null && password.matches("^[A-Za-z0-9]{6,16}$");
    }

    public static boolean AddPassword(String password) {
        return password != null && password.matches("^\\d{6}$");
    }

    /** True when d2 is later than d1; false when either cannot be read. */
    public static boolean isDate2Bigger(String d1, String d2) {
        if (d1 == null || d2 == null) return false;
        SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
        try {
            return sdf.parse(d1).getTime() < sdf.parse(d2).getTime();
        } catch (ParseException e) {
            return false;
        }
    }

    public static String nowtime() {
        return new SimpleDateFormat(TIME_FORMAT).format(new Date());
    }
}
