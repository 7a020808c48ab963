/*
 * Reads Build.MODEL and chooses device-specific values by case-sensitive substring checks against
 * a few fixed strings.
 */
package com.vellenia.imotornew.util;

import android.os.Build;

public class PhoneMode {
    private static final String LENOVO = "Lenovo";
    private static final String ASUS = "ASUS";
    private static final String SAMSUNG = "GT";
    public static final String Coolpad = "Coolpad";
    private static final String TAG = "PhoneMode";
    /**
     * 获取手机型号
     */
    public static String getMode() {
        return Build.MODEL;
    }

    public static int getDelay() {
        String model = Build.MODEL;
        LogUtils.debug(TAG, "model==" + model);
        // Gives 1000 when the model contains the public Coolpad constant, otherwise 500.
        return model.contains(Coolpad) ? 1000 : 500;
    }

    public static boolean getPhoneMode() {
        String model = Build.MODEL;
        return model.contains(SAMSUNG);
    }

    public static boolean isLenovo() {
        String model = Build.MODEL;
        return model.contains(LENOVO);
    }

    public static boolean isAsus() {
        String model = Build.MODEL;
        return model.contains(ASUS);
    }

    /**
     * 按手机型号返回距离值
     *
     * @return 返回距离
     */
    public static double getDistance_nearly() {
        String model = Build.MODEL;
        // Substrings are tested in the order shown and the first match wins, so a model containing
        // both the ASUS and SAMSUNG strings gets 6.7; a model matching none gets 8.
        return model.contains(ASUS) ? 6.7 : model.contains(LENOVO) ? 9.3
                : model.contains(SAMSUNG) ? 6.5 : 8d;
    }
}
