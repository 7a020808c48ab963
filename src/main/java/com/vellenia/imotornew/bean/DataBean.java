/*
 * Holds one frame's worth of device state as public mutable fields. It is built either empty and
 * filled field by field, or all at once through the full constructor.
 */
package com.vellenia.imotornew.bean;

/**
 * The device's state from one telemetry frame, in the order BLeService.parse reads it.
 */
public class DataBean extends BaseData {
    /** 错误类型 */
    public int status;
    /** 电压类型 */
    public int voltageType;
    public double voltage;
    /** 电量 % */
    public int voltagePercent;
    /** 轮径 */
    public int diameter;
    /** 电机磁极数 */
    public int telecom;
    /** km/h */
    public double speed;
    /** 圈数 */
    public int turns;
    /** 里程 m */
    public int mileage;
    public boolean turnOn;
    public boolean lightOn;
    public int mode;
    public int grade;
    public int maxSpeedTime;
    public int maxSpeed;

    /**
     * Leaves every number at zero and both flags false until the parser fills them in.
     */
    public DataBean() {
    }

    /**
     * The arguments follow the field declaration order exactly. Most are int, so swapping two of
     * them compiles and silently stores wrong values.
     */
    public DataBean(int status, int voltageType, double voltage, int voltagePercent, int diameter,
                    int telecom, double speed, int turns, int mileage, boolean turnOn, boolean lightOn,
                    int mode, int grade, int maxSpeedTime, int maxSpeed) {
        this.status = status;
        this.voltageType = voltageType;
        this.voltage = voltage;
        this.voltagePercent = voltagePercent;
        this.diameter = diameter;
        this.telecom = telecom;
        this.speed = speed;
        this.turns = turns;
        this.mileage = mileage;
        this.turnOn = turnOn;
        this.lightOn = lightOn;
        this.mode = mode;
        this.grade = grade;
        this.maxSpeedTime = maxSpeedTime;
        this.maxSpeed = maxSpeed;
    }
}
