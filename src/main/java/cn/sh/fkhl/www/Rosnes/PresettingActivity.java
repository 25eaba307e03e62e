package cn.sh.fkhl.www.Rosnes;

import android.app.Activity;

/**
 * SKELETON: to be written for real.
 */
public class PresettingActivity extends Activity {
}
