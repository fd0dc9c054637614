package com.lorriza.deagucnc.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher. A notification tap while the app is not running opens it with the push's extras,
 * which it hands on to MainListTab, as the push service does directly while the app runs.
 */
public class Intro extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainListTab.class);
        // A plain launcher start has no extras, so getExtras() gives null. A notification tap
        // brings keys such as aid and bTabBulletin.
        if (getIntent().getExtras() != null)
            intent.putExtras(getIntent().getExtras());
        startActivity(intent);
        // Finishing keeps Intro off the back stack, so Back from the list does not return here.
        finish();
    }
}
