/*
 * Persists the chosen language index through PreferenceUtils and maps it to a locale tag through
 * the languages array.
 */
package com.obbetia.ApartmentLock.base;

import com.obbetia.ApartmentLock.utils.PreferenceUtils;

/** 应用配置
 */
public class Configure {
    private static int APP_LANGUAGE = 0;

    /** 缺省中文简体 */
    private static String[] languages = {"zh-CN","zh-CN","en","zh-TW"};

    public static void setAppLanguage(int _language) {
        APP_LANGUAGE = _language;
        PreferenceUtils.commitInt("applanguage", APP_LANGUAGE);
    }

    public static int getAppLanguage() {
        // Reads the stored value on every call, using the in-memory value as the default when
        // nothing is stored.
        APP_LANGUAGE = PreferenceUtils.getInt("applanguage", APP_LANGUAGE);
        return APP_LANGUAGE;
    }

    public static String getAppLanguageStr() {
        return languages[getAppLanguage()];
    }

    /** 当前是否 简体中文 环境 */
    public static boolean isSimpleZh() {
        return (getAppLanguage() == 0 || getAppLanguage() == 1);
    }
}
