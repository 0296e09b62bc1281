/*
 * An activity with two check boxes that mirror settings in Configuration. The vibration box writes
 * its state straight to Configuration on each tap. The password box opens a dialog instead, and
 * every way of closing that dialog sets the box from the stored password. So the box shows whether
 * a non-empty password is stored, not what the user tapped.
 */
package com.zenbetro.slbgconductor;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SettingsPanel extends AppCompatActivity {

    CheckBox setLoginPwdCheck;
    CheckBox submitVibrationCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_panel);

        this.setLoginPwdCheck = (CheckBox) findViewById(R.id.set_login_pwd_check_box);
        this.submitVibrationCheck = (CheckBox) findViewById(R.id.submit_vibrate_check_box);

        // Both boxes start cleared and are checked only from the stored settings below.
        this.submitVibrationCheck.setChecked(false);
        this.setLoginPwdCheck.setChecked(false);

        if (Configuration.isMainPanelButtonVibrationEnabled()) {
            this.submitVibrationCheck.setChecked(true);
        }

        // A non-empty stored password counts as a password being set.
        if (!Configuration.getApplicationPassword().equals("")) {
            this.setLoginPwdCheck.setChecked(true);
        }

        this.submitVibrationCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (submitVibrationCheck.isChecked()) {
                    Configuration.setMainPanelButtonVibrationEnabled(true);
                } else {
                    Configuration.setMainPanelButtonVibrationEnabled(false);
                }
            }
        });

        // A tap has already toggled the box by the time this runs, and the dialog handlers set it
        // back from the stored value.
        this.setLoginPwdCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupOptionDialog();
            }
        });
    }

    private void popupOptionDialog() {

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(SettingsPanel.this);
        alertDialog.setTitle("PASSWORD");
        alertDialog.setMessage("Enter Password");

        final EditText input = new EditText(SettingsPanel.this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        input.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        input.setLayoutParams(lp);
        // Entry is limited to at most five characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        alertDialog.setView(input);

        alertDialog.setIcon(R.drawable.ic_vpn_key_black_24dp);

        alertDialog.setPositiveButton("Save",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Whatever was typed is stored, including empty text, which the screen
                        // reads as no password. The box then shows whether one is set.
                        Configuration.setApplicationPassword(input.getText().toString() );
                        setLoginPwdCheck.setChecked(!(Configuration.getApplicationPassword().equals("")) );
                    }
                });

        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // dialog.cancel() also fires the cancel listener below, so the box is set
                        // twice to the same value.
                        setLoginPwdCheck.setChecked(!(Configuration.getApplicationPassword().equals("")) );
                        dialog.cancel();
                    }
                });

        // Back or a tap outside cancels too, and puts the box back the same way.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                setLoginPwdCheck.setChecked(!(Configuration.getApplicationPassword().equals("")) );
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }
}
