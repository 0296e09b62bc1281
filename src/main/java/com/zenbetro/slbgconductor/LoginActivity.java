package com.zenbetro.slbgconductor;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Launcher screen. Loads the stored sections, prices and settings into Configuration, then asks
 * for the login password set in SettingsPanel, if any, before it opens BasePanel.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new LoadValuesOnStart(this).loadOnStart();

        // An empty password is what SettingsPanel reads as no password set.
        if (Configuration.getApplicationPassword().equals("")) {
            openMainPanel();
            return;
        }

        setContentView(R.layout.activity_login);
        final EditText passwordField = (EditText) findViewById(R.id.login_password);
        Button loginButton = (Button) findViewById(R.id.button_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (passwordField.getText().toString().equals(Configuration.getApplicationPassword())) {
                    openMainPanel();
                } else {
                    Toast.makeText(LoginActivity.this, "Wrong password", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void openMainPanel() {
        startActivity(BasePanel.mainIntent);
        finish();
    }
}
