/*
 * Picks unit labels and scales speeds for metric (true) or imperial (false) display.
 */
package com.vellenia.imotornew.util;

public class UnitUtil {
    /**
     * 获取距离单位
     */
    public static String getDistance(boolean unit) {
        return unit ? "km" : "mi";
    }

    /**
     * 获取速度单位
     */
    public static String getSpeed(boolean unit) {
        return unit ? "km/h" : "mph";
    }

    /**
     * 获取最大车速刻度尺
     */
    public static int getMaxSpeed(boolean unit, int maxSpeed) {
        // maxSpeed acts as a percentage of 50 or 30; 80 gives 50*80/100 = 40.
        return (unit ? 50 : 30) * (maxSpeed) / 100;
    }

    /**
     * 获取最大车速刻度尺
     */
    public static int getMaxSpeedBySpeed(boolean unit, int maxSpeed) {
        return unit ? maxSpeed : (int) (maxSpeed * 0.6);
    }
}
