package com.vellenia.imotornew.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.vellenia.imotornew.R;

/**
 * 监控: the map screen. Its map view bmapsView is a plain placeholder: no map SDK is part of
 * this app.
 */
public class MapActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_activity);
        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
