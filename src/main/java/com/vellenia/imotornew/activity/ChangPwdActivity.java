/*
 * Lets the user change the device password. The confirm button is shown only when the saved MAC
 * matches a connected device, and pressing it checks three 4-character fields and writes the old
 * and new password twice. Incoming data passes through checkPwdIntent, so the change reply reaches
 * parsData only once the link's password is verified. A success reply stores the new password
 * under the MAC key and closes the screen, a failure shows the button again, and a disconnect
 * closes the screen.
 */
package com.vellenia.imotornew.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.vellenia.imotornew.R;
import com.vellenia.imotornew.bean.BaseData;
import com.vellenia.imotornew.bean.PwdCheckBean;
import com.vellenia.imotornew.ble.BluetoothLeService;
import com.vellenia.imotornew.util.ToBLEDateUtil;

public class ChangPwdActivity extends BleDataparsActivity {
    private static boolean changed = false;
    EditText oldPwd;
    EditText newPwd;
    EditText new1Pwd;
    Button sure;
    /**
     * Holds the new password until the device confirms the change, and is then saved under the MAC
     * key.
     */
    private String newPwdStr = "";
    /**
     * The request is written twice and can bring two success replies; this flag makes the save,
     * toast and finish happen once.
     */
    private boolean hasSuccessShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changpwd);
        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChangPwdActivity.this.finish();
            }
        });
        oldPwd = findViewById(R.id.old_pwd);
        newPwd = findViewById(R.id.new_pwd);
        new1Pwd = findViewById(R.id.new1_pwd);
        sure = findViewById(R.id.sure);

        // Shows the button when a connected device matches the saved MAC; the click listener below
        // is attached only if the button is visible at this point.
        if (mBleManager.getConnectedDevices() != null && mBleManager.getConnectedDevices().size() > 0) {
            for (BluetoothDevice dev : mBleManager.getConnectedDevices()) {
                if (dev != null && dev.getAddress().equals(spfm.getDeviceMac())) {
                    sure.setVisibility(View.VISIBLE);
                }
            }
        }

        if (sure.getVisibility() == View.VISIBLE) {
            sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String oldET = oldPwd.getText().toString();
                    String newET = newPwd.getText().toString();
                    String new1ET = new1Pwd.getText().toString();
                    // For example "1111", "2222", "2223" passes the length test but fails the
                    // match below; any field not four characters long shows the pwd4 hint.
                    if ((oldET.length() == 4) && (newET.length() == 4) && (new1ET.length() == 4)) { // TODO:应该检验每个字符是否在[0~9]
                        if (!newET.equals(new1ET)) {
                            Toast.makeText(getApplicationContext(), R.string.pwd_no_same, Toast.LENGTH_SHORT).show();
                        } else {
                            newPwdStr = new1ET;
                            Toast.makeText(getApplicationContext(), R.string.pwdchanging, Toast.LENGTH_SHORT).show();
                            // The same old and new pair is written twice, as checkPwd does for
                            // verification.
                            writeValueByByte(ToBLEDateUtil.getHexPwd(oldET, newET, ChangPwdActivity.this));
                            writeValueByByte(ToBLEDateUtil.getHexPwd(oldET, newET, ChangPwdActivity.this));
                            oldPwd.setText("");
                            newPwd.setText("");
                            new1Pwd.setText("");
                            // Hidden so no second request is sent while waiting; parsData shows it
                            // again if the device reports failure.
                            sure.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.pwd4, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Override
    public void parsData(BaseData dataBean, String data, String uuid) {
        if (dataBean != null) {
            if (dataBean instanceof PwdCheckBean) {
                PwdCheckBean bean = (PwdCheckBean) dataBean;
                if (bean.isUpdate) {// 只处理更新密码的消息
                    // Writes the same getHex command that showPwdDialog sends, for both success
                    // and failure replies.
                    byte[] bytes = ToBLEDateUtil.getHex(-1, -1, -1, -1, -1, -1, -1, -1, ChangPwdActivity.this);
                    BluetoothLeService.getInstance(ChangPwdActivity.this).writeValueByByte(bytes);
                    if (bean.checked) {
                        if (!hasSuccessShown) {
                            hasSuccessShown = true;
                            spfm.putStringValue(spfm.getDeviceMac() + "pwd", newPwdStr);// 修改密码成功，把新密码保存到本地
                            Toast.makeText(getApplicationContext(), R.string.chang_secc, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } else {
                        // The failure toast appears once: the second reply from the double write
                        // finds the button already visible.
                        if (sure.getVisibility() != View.VISIBLE) {
                            sure.setVisibility(View.VISIBLE);
                            Toast.makeText(getApplicationContext(), R.string.chang_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

        }
    }

    @Override
    public void parsDataToCheckPwd(BaseData dataBean, String data, String uuid) {
        // Forwarding to checkPwdIntent keeps the base class's password gate in front of parsData.
        checkPwdIntent(dataBean, data, uuid);
    }

    @Override
    public void parsData(String data, String uuid) {

    }

    @Override
    public void gattConnected(Intent intent) {

    }

    @Override
    public void gattDisconnected(Intent intent) {
        // The base receiver has already cleared PWD_CHECKED and isConnected before this hook runs.
        Toast.makeText(this, getString(R.string.yiduankai), Toast.LENGTH_SHORT).show();
        finish();

    }

    @Override
    public void discoveredServices(Intent intent) {

    }

    @Override
    public void searchedDevice(Intent intent) {

    }

    @Override
    public void stopSearch() {

    }
}
