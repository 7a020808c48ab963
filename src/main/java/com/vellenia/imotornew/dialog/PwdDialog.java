/*
 * Shows a dialog built from the dialog_pwd layout asking for an entry in pwd_tv. The confirm
 * handler checks only the length: a wrong length shows an error toast and opens a fresh dialog,
 * while exactly four characters just let the dialog close with nothing further done here. Cancel
 * only dismisses it.
 */
package com.vellenia.imotornew.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.vellenia.imotornew.R;

public class PwdDialog {
    public static void showPwdDialog(final Activity activity){
        // With no activity there is nothing to attach the dialog to, so nothing is shown.
        if(activity == null){
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.dialog_pwd,null);
        // Declared final so the anonymous click listener can read the entered text when confirm is
        // pressed.
        final TextView pwdTV = v.findViewById(R.id.pwd_tv);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.pwd4)
                .setView(v)
                .setPositiveButton(R.string.queding, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String str = pwdTV.getText().toString();
                        // Only the length is checked. The builder already dismisses this dialog on
                        // click, so a new one is opened to ask again.
                        if(str.length() != 4){
                            Toast.makeText(activity,activity.getResources().getString(R.string.pwd_err) , Toast.LENGTH_LONG).show();
                            showPwdDialog(activity);
                            return;
                        }
                    }
                })
                .setNegativeButton(R.string.quxiao, new DialogInterface.OnClickListener() {
                    // Empty handler; the builder's own dismissal is the whole effect of cancel.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }
}
