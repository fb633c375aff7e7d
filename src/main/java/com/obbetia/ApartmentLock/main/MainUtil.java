/*
 * Stores the access and refresh tokens in preferences under fixed keys and reads them back. The
 * getters return null when nothing has been stored.
 */
package com.obbetia.ApartmentLock.main;

import com.obbetia.ApartmentLock.main.entity.Token;
import com.obbetia.ApartmentLock.utils.PreferenceUtils;

public class MainUtil {
    public static void setToken(Token token) {
        PreferenceUtils.commitString("access_token", token.getAccess_token());
        PreferenceUtils.commitString("refresh_token", token.getRefresh_token());
    }
    public static String getAccessToken()
    {
        return PreferenceUtils.getString("access_token", null);
    }
    public static String getRefreshToken()
    {
        return PreferenceUtils.getString("refresh_token", null);
    }
    /**
     * Replaces only the access token and keeps the stored refresh token.
     */
    public static void refreshAccessToken(String accessToken)
    {
        PreferenceUtils.commitString("access_token", accessToken);
    }
}
