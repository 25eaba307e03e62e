/*
 * Stand-in (not the scanner library's code) for com.zf.myzxing.CaptureActivity, which reads a QR
 * code with the phone's camera. Here the code's text is typed into a field; OK returns it in the
 * extra "BARCODE" with the result code that VideoView.onActivityResult reads (RESULT_CANCELED with
 * data), and back returns no data.
 */
package com.zf.myzxing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText codeText = new EditText(this);
		codeText.setHint("QR code text");
		Button okButton = new Button(this);
		okButton.setText(android.R.string.ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("BARCODE", codeText.getText().toString());
				setResult(RESULT_CANCELED, data);
				finish();
			}
		});
		layout.addView(codeText);
		layout.addView(okButton);
		setContentView(layout);
	}
}
