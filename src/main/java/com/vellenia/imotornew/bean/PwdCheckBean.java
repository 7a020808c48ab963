package com.vellenia.imotornew.bean;

/**
 * The device's answer to a password frame: checked is the result, isUpdate tells a password
 * change from a login.
 */
public class PwdCheckBean extends BaseData {
    public boolean checked;
    public boolean isUpdate;

    public PwdCheckBean(boolean checked, boolean isUpdate) {
        this.checked = checked;
        this.isUpdate = isUpdate;
    }
}
