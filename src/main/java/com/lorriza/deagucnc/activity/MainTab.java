package com.lorriza.deagucnc.activity;

import android.app.Activity;

/** The main tab screen, brought forward by QnA pushes. Its content is not part of this project. */
public class MainTab extends Activity {
}
