package com.zf.myzxing;

import android.app.Activity;

/**
 * SKELETON: stand-in to be written.
 */
public class CaptureActivity extends Activity {
}
