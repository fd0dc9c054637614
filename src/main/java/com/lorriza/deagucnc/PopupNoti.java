package com.lorriza.deagucnc;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The popup FCMMessagingService opens for a push. It shows the pushed "message", or the
 * new-content text for the board pushes, which carry none.
 */
public class PopupNoti extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String message = getIntent().getStringExtra("message");
        // This TextView is the whole layout; the tests read it as the content view's first child.
        TextView text = new TextView(this);
        text.setText(message != null ? message : getString(R.string.newcontent));
        setContentView(text);
    }
}
