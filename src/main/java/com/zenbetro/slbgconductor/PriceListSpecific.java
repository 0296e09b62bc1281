/*
 * An activity that only shows the activity_price_list_specific layout and holds no state.
 */
package com.zenbetro.slbgconductor;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class PriceListSpecific extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price_list_specific);
    }
}
