/*
 * Feeds hex frames from the simulated bike straight into BLeService.parsData and checks what it
 * returns. Non-null means accepted, and the type tells telemetry from password replies. The tests
 * cover the wheel and pole baseline, checksum, length and header rules, and the login gate.
 * ToBLEDateUtil's outgoing settings and password frames are checked byte for byte, each ending in
 * the XOR of the bytes before it.
 */
package com.vellenia.imotornew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vellenia.imotornew.activity.BleDataparsActivity;
import com.vellenia.imotornew.bean.DataBean;
import com.vellenia.imotornew.bean.PwdCheckBean;
import com.vellenia.imotornew.util.StringHexUtils;
import com.vellenia.imotornew.util.ToBLEDateUtil;

import org.junit.Test;

/** The rules the jobs rest on: which frames BLeService accepts, and the frames the app writes. */
public class FrameRulesTest extends BikeTestBase {
    /**
     * The characteristic UUID handed to parsData with every frame in these tests.
     */
    private static final String UUID = "0000f003-0000-1000-8000-00805f9b34fb";

    private String frame() {
        // frame(0) is telemetry; the tests below also use 1 for an accepted password, 2 for a
        // refused one and 3 for a password change.
        return StringHexUtils.Bytes2HexString(bike.frame(0));
    }

    @Test
    public void firstFrameSetsTheBaselineAndLaterFramesMustMatchIt() {
        // Sets the login flag directly, skipping the password exchange.
        BleDataparsActivity.PWD_CHECKED = true;
        spm.putDevicemac(MAC);
        bike.speedTime = 100;
        bike.mode = 2;
        DataBean bean = (DataBean) service.parsData(frame(), UUID, true);
        assertEquals(46.08, bean.speed, 0.001);
        assertEquals(60, bean.voltagePercent);
        assertEquals(2, bean.mode);
        // The first accepted frame stores wheel 16 and 30 poles as the baseline in preferences.
        assertEquals(16, spm.getDiameter());
        assertEquals(30, spm.getTelecom());

        bike.wheel = 20;
        // A wheel different from the baseline is dropped, and so are different poles; only the
        // restored pair passes again.
        assertNull(service.parsData(frame(), UUID, true));
        bike.wheel = 16;
        bike.poles = 8;
        assertNull(service.parsData(frame(), UUID, true));
        bike.poles = 30;
        assertNotNull(service.parsData(frame(), UUID, true));
    }

    @Test
    public void badChecksumIsDroppedButA38CharacterFrameIsNotChecked() {
        BleDataparsActivity.PWD_CHECKED = true;
        byte[] bad = bike.frame(0);
        // Flips the lowest bit of the nineteenth byte so the checksum no longer matches.
        bad[18] ^= 1;
        String hex = StringHexUtils.Bytes2HexString(bad);
        assertNull(service.parsData(hex, UUID, true));
        // Cut to 38 hex characters, 19 bytes, the frame is accepted without a checksum test. At 36
        // characters it is too short and dropped.
        assertTrue(service.parsData(hex.substring(0, 38), UUID, true) instanceof DataBean);
        assertNull(service.parsData(hex.substring(0, 36), UUID, true));
        // A frame starting with BB, the header the app's own outgoing frames use, is dropped.
        assertNull(service.parsData("BB" + hex.substring(2), UUID, true));
    }

    @Test
    public void firstFrameWithWheelZeroAndTwoPolesIsRejectedAndTheNextSetsTheBaseline() {
        BleDataparsActivity.PWD_CHECKED = true;
        bike.wheel = 0;
        bike.poles = 2;
        // Wheel 0 with 2 poles is refused and not stored as a baseline, so the next valid frame
        // sets it.
        assertNull(service.parsData(frame(), UUID, true));
        bike.wheel = 16;
        bike.poles = 30;
        assertNotNull(service.parsData(frame(), UUID, true));
        assertEquals(16, spm.getDiameter());
    }

    @Test
    public void dataBeforeLoginIsDroppedButPasswordRepliesPass() {
        // Before login, telemetry and the password-change reply are both dropped.
        assertNull(service.parsData(frame(), UUID, true));
        assertNull(service.parsData(StringHexUtils.Bytes2HexString(bike.frame(3)), UUID, true));
        // Login replies pass before login; otherwise the app could never learn the result.
        PwdCheckBean refused = (PwdCheckBean) service.parsData(StringHexUtils.Bytes2HexString(bike.frame(2)), UUID, true);
        assertEquals(false, refused.checked);
        PwdCheckBean accepted = (PwdCheckBean) service.parsData(StringHexUtils.Bytes2HexString(bike.frame(1)), UUID, true);
        assertTrue(accepted.checked);
        BleDataparsActivity.PWD_CHECKED = true;
        // Once logged in, the change reply comes back checked and marked as an update.
        PwdCheckBean changed = (PwdCheckBean) service.parsData(StringHexUtils.Bytes2HexString(bike.frame(3)), UUID, true);
        assertTrue(changed.checked && changed.isUpdate);
    }

    @Test
    public void settingsFrameCarriesTheStoredStateWhereAnArgumentIsOutOfRange() {
        spm.putZeroStart(false);
        spm.putLight(true);
        spm.putMode(3);
        spm.putTelecom(30);
        // A -1 argument means "use the stored value"; here mode 2 and wheel 16 come from
        // arguments, the rest from preferences.
        byte[] frame = ToBLEDateUtil.getHex(-1, -1, -1, 2, -1, -1, 16, -1, context);
        // BB, 0001 0110 (not zero start, light, mode 2), 00 settings, wheel 16 = 0x10, 30 poles = 0x1E.
        assertArrayEquals(new byte[]{(byte) 0xBB, 0x16, 0, 0, 0, 0x10, 0x1E, 0, 0, (byte) (0xBB ^ 0x16 ^ 0x10 ^ 0x1E)}, frame);
        // With every argument -1, the low two bits carry the stored mode 3.
        assertEquals(3, ToBLEDateUtil.getHex(-1, -1, -1, -1, -1, -1, -1, -1, context)[1] & 0x03);
    }

    @Test
    public void passwordFramesCarryOldAndNewPasswords() {
        spm.putDiameter(0);
        byte[] login = ToBLEDateUtil.getHexPwd("1234", null, context);
        // Diameter 0 is sent as 8; poles default to 30.
        assertArrayEquals(new byte[]{(byte) 0xBB, 0, 1, 0x12, 0x34, 8, 30, 0, 0, (byte) (0xBB ^ 1 ^ 0x12 ^ 0x34 ^ 8 ^ 30)}, login);
        // Command 2 carries the old password and then the new one. Each travels as hex digit
        // pairs, so "5678" becomes 0x56 0x78.
        byte[] change = ToBLEDateUtil.getHexPwd("1234", "5678", context);
        assertArrayEquals(new byte[]{(byte) 0xBB, 0, 2, 0x12, 0x34, 8, 30, 0x56, 0x78,
                (byte) (0xBB ^ 2 ^ 0x12 ^ 0x34 ^ 8 ^ 30 ^ 0x56 ^ 0x78)}, change);
    }
}
