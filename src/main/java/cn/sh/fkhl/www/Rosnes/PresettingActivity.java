package cn.sh.fkhl.www.Rosnes;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * The preset dialog that VideoView opens for FHL3501 cameras: "set as" n finishes with
 * VideoView.SET_AS_LOCATION_n, "go to" n with VideoView.MOVE_TO_LOCATION_n, back with
 * RESULT_CANCELED. Its manifest entry makes it a dialog, so VideoView is not stopped behind it.
 */
public class PresettingActivity extends Activity {
	private static final int[] SET_BUTTONS = {R.id.btnSet1, R.id.btnSet2, R.id.btnSet3, R.id.btnSet4};
	private static final int[] MOVE_BUTTONS = {R.id.btnMove1, R.id.btnMove2, R.id.btnMove3, R.id.btnMove4};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_presetting);
		for (int i = 0; i < SET_BUTTONS.length; i++) {
			finishWith(SET_BUTTONS[i], VideoView.SET_AS_LOCATION_1 + i);
			finishWith(MOVE_BUTTONS[i], VideoView.MOVE_TO_LOCATION_1 + i);
		}
	}

	private void finishWith(int buttonId, final int resultCode) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(resultCode);
				finish();
			}
		});
	}
}
