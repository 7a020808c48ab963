/*
 * Builds ten-byte frames, one carrying ride settings and one carrying password data. Both methods
 * fill a fixed array slot by slot, use values saved in SharedPreferencesManager for settings, and
 * put an XOR checksum in the last byte. Both share the static preferences field, which the first
 * call with a non-null Context sets.
 */
package com.vellenia.imotornew.util;

import android.content.Context;

public class ToBLEDateUtil {
    /**
     * Until it is set, both builders return null when given a null Context.
     */
    static SharedPreferencesManager preferences;

    /**
     * Any non-zero element counts as '1', so {1,0,1,1,1,0,1,1} becomes "10111011".
     */
    private static String getByteString(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int k = 0; k < b.length; k++) {
            if (b[k] == 0)
                sb.append("0");
            else
                sb.append("1");
        }
        return sb.toString();
    }

    /**
     * Inverse of getByteString, for exactly eight characters only; null or any other length yields
     * null.
     */
    private static byte[] getStringByte(String temp) {
        if (temp != null && temp.length() == 8) {
            byte[] tmp = new byte[8];
            for (int i = 0; i < tmp.length; i++) {
                if (temp.charAt(i) == '0')
                    tmp[i] = 0;
                else
                    tmp[i] = 1;
            }
            return tmp;
        } else
            return null;
    }

    /**
     * 输入参数
     *
     * @param startMode 0无感 1感觉
     * @param onoff     0关闭 1开启
     * @param light     0关闭 1开启
     * @param mode      输出模式 1助力 2遥感 3跟随
     * @param gears
     * @param maxSpeed
     * @param diameter
     * @param telecom
     */
    public static byte[] getHex(int startMode, int onoff, int light, int mode, int gears, int maxSpeed, int diameter, int telecom,
                                Context context) {
        if (preferences == null) {
            if (context == null)
                return null;
            preferences = SharedPreferencesManager.getInstance(context);
        }

        byte[] re = new byte[10];
        String temp = "";

        byte[] byte0 = {1, 0, 1, 1
                , 1, 0, 1, 1};
        temp = getByteString(byte0);
        byte[] b = StringHexUtils.hexString2Bytes(StringHexUtils.binaryString2hexString(temp));
        re[0] = b[0];

        // An out-of-range value is replaced from preferences: a zero-start setting gives 0,
        // otherwise 1.
        if (startMode < 0 || startMode > 1)
            if (preferences.isZeroStart())
                startMode = 0;
            else
                startMode = 1;

        if (onoff >= 0 && onoff <= 1) {

        } else if (preferences.isOn()) {

        }
        if (light < 0 || light > 1)
            if (preferences.isLight())
                light = 1;
            else
                light = 0;

        // A mode taken from preferences is not rechecked, so any stored value other than 1 or 2 is
        // encoded as 11 below.
        if (mode < 1 || mode > 3)
            mode = preferences.getMode();
        if (gears < 1 || gears > 5)
            gears = preferences.getGrade();
        if (maxSpeed < 0)
            maxSpeed = preferences.getMaxSpeed();
        // A non-positive diameter falls back to the stored one, and to 20 when the stored value is
        // 0.
        if (diameter <= 0) {
            diameter = preferences.getDiameter();
            if (diameter == 0)
                diameter = 20;
        }
        if (telecom < 0)
            telecom = preferences.getTelecom();

        // Bits are listed most significant first: bit 3 is start mode, bit 5 light, bits 6 and 7
        // mode, and the rest stay 0.
        byte[] byte1 = new byte[8];
        byte1[0] = 0;
        byte1[1] = 0;
        byte1[2] = 0;
        if (startMode == 0)
            byte1[3] = 0;
        else
            byte1[3] = 1;
        byte1[4] = 0;
        if (light == 0)
            byte1[5] = 0;
        else
            byte1[5] = 1;
        // mode in the two lowest bits
        if (mode == 1) {
            byte1[6] = 0;
            byte1[7] = 1;
        } else if (mode == 2) {
            byte1[6] = 1;
            byte1[7] = 0;
        } else {
            byte1[6] = 1;
            byte1[7] = 1;
        }
        temp = getByteString(byte1);

        b = StringHexUtils.hexString2Bytes(StringHexUtils.binaryString2hexString(temp));
        re[1] = b[0];
        byte[] byte2 = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};

        temp = getByteString(byte2);
        b = StringHexUtils.hexString2Bytes(StringHexUtils.binaryString2hexString(temp));
        re[2] = b[0];

        // The bits of bytes 3 and 4 are turned back into arrays only for the checksum;
        // getStringByte yields null if byteToBit does not return eight characters.
        byte[] re1 = ByteUtils.getBytesTo2_1(0);
        re[3] = re1[0];
        re[4] = re1[1];
        temp = ByteUtils.byteToBit(re[3]);

        byte[] byte3 = getStringByte(temp);

        temp = ByteUtils.byteToBit(re[4]);
        byte[] byte4 = getStringByte(temp);


        //5直径
        temp = StringHexUtils.ten2Sixteen(diameter);
        // Only the first converted byte is stored; the bit array is kept for the checksum.
        byte[] byte5 = StringHexUtils.hexToBitBytes(temp);
        b = StringHexUtils.hexString2Bytes(temp);
        re[5] = b[0];

        //6 telecom
        temp = StringHexUtils.ten2Sixteen(telecom);
        byte[] byte6 = StringHexUtils.hexToBitBytes(temp);
        b = StringHexUtils.hexString2Bytes(temp);
        re[6] = b[0];

        temp = StringHexUtils.ten2Sixteen(0);
        byte[] byte7 = StringHexUtils.hexToBitBytes(temp);
        b = StringHexUtils.hexString2Bytes(temp);
        re[7] = b[0];

        temp = StringHexUtils.ten2Sixteen(0);
        byte[] byte8 = StringHexUtils.hexToBitBytes(temp);
        b = StringHexUtils.hexString2Bytes(temp);
        re[8] = b[0];

        //9校验
        b = ByteUtils.xor(byte0, byte1);
        b = ByteUtils.xor(b, byte2);
        b = ByteUtils.xor(b, byte3);
        b = ByteUtils.xor(b, byte4);
        b = ByteUtils.xor(b, byte5);
        b = ByteUtils.xor(b, byte6);
        b = ByteUtils.xor(b, byte7);
        b = ByteUtils.xor(b, byte8);

        // The XOR of all nine bit arrays makes byte 9 the bitwise parity of bytes 0 to 8.
        temp = getByteString(b);
        b = StringHexUtils.hexString2Bytes(StringHexUtils.binaryString2hexString(temp));
        re[9] = b[0];


        return re;
    }

    /**
     * Layout: 0xBB in byte 0, byte 1 left 0, type in byte 2 (1 when newPwd is null, else 2), old
     * password in bytes 3 and 4, diameter and telecom in 5 and 6, new password in 7 and 8.
     */
    public static byte[] getHexPwd(String oldPwd, String newPwd, Context context) {
        if (preferences == null) {
            if (context == null)
                return null;
            preferences = SharedPreferencesManager.getInstance(context);
        }


        byte[] re = new byte[10];
        //byte0
        int head = Integer.parseInt("BB", 16);
        byte[] tmpArr = ByteUtils.getBytesTo2(head);
        re[0] = tmpArr[0];

        int type = Integer.parseInt((newPwd == null ? "01" : "02"), 16);
        tmpArr = ByteUtils.getBytesTo2(type);
        re[2] = tmpArr[0];

        // oldPwd must start with four hex digits, or parsing throws; for "12AB", bytes 3 and 4 get
        // 0x12 and 0xAB.
        int oldPass1 = Integer.parseInt(oldPwd.substring(0, 2), 16);
        int oldPass2 = Integer.parseInt(oldPwd.substring(2, 4), 16);
        re[3] = ByteUtils.getBytesTo2(oldPass1)[0];
        re[4] = ByteUtils.getBytesTo2(oldPass2)[0];

        int newPass1 = 0, newPass2 = 0;
        if (newPwd != null) {
            newPass1 = Integer.parseInt(newPwd.substring(0, 2), 16);
            newPass2 = Integer.parseInt(newPwd.substring(2, 4), 16);
            re[7] = ByteUtils.getBytesTo2(newPass1)[0];
            re[8] = ByteUtils.getBytesTo2(newPass2)[0];
        }
        //5直径
        int diameter = preferences.getDiameter();
        // Stored zeros default to 8 and 30 here, unlike the 20 used by getHex.
        if (diameter == 0)
            diameter = 8;

        //6 telecom
        int telecom = preferences.getTelecom();
        if (telecom == 0)
            telecom = 30;

        String hexStr5 = StringHexUtils.ten2Sixteen(diameter);
        tmpArr = StringHexUtils.hexString2Bytes(hexStr5);
        re[5] = tmpArr[0];

        String hexStr6 = StringHexUtils.ten2Sixteen(telecom);
        tmpArr = StringHexUtils.hexString2Bytes(hexStr6);
        re[6] = tmpArr[0];


        //校验
        tmpArr = ByteUtils.getBytesTo2(head ^ type ^ oldPass1 ^ oldPass2 ^ diameter ^ telecom ^ newPass1 ^ newPass2);
        // The checksum XORs the int values; 0xBB ^ 0x01 with all other terms 0 gives 0xBA.
        re[9] = tmpArr[0];

        return re;
    }

}
