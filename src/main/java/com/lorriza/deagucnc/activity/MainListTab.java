package com.lorriza.deagucnc.activity;

import android.app.Activity;

/** The board list screen. Its content is not part of this project. */
public class MainListTab extends Activity {
}
