/*
 * Lets the user view and change a device's video encryption key and image inversion setting.
 * onCreate reads the credentials and device data from the Intent extras, shows a progress dialog,
 * starts GetVideoConfigThread to fetch the current settings, and wires up the views. Both worker
 * Runnables report back through messageHandler using msg.arg1; the handler always closes the
 * dialog, then either fills the form from mapStatus or shows a toast and finishes. The fields
 * needEncrypt, rotateType, rtpKey and mapStatus are shared between the UI thread and the workers.
 */
package cn.sh.fkhl.www.Rosnes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import globalconfig.GlobalConfig;

import java.io.IOException;
import java.util.Map;

public class VideoConfigActivity extends Activity {

	private CheckBox cBoxEncrypt;
	private EditText editTxtRtpKey;
	private CheckBox cBoxInvert;
	
	private String username;
	private String password;
	private String deviceNumber;
	private String devicePlatform;
	private String rtpKey;
	private Map<String, String> mapStatus;
	private boolean needEncrypt = false;
	/**
	 * Only ever 0 or 3: the invert listener sets it, and VideoConfigThread sends it unchanged to
	 * setVideoConfig.
	 */
	private int rotateType = 0x00;
	/**
	 * GetVideoConfigThread sends this when the fetch throws; no handler case matches it, so only
	 * the dialog closes and the form keeps its defaults.
	 */
	private static final int VIDEO_CONFIG_STATUS_NONE = 0x03;
	private static final int VIDEO_CONFIG_SUCCESS = 0x00;
	private static final int VIDEO_CONFIG_FAILED = 0x01;
	private static final int VIDEO_CONFIG_STATUS_VALID = 0x04;
	
	private ProgressDialog promptDialog;
	
	/**
	 * Created while the Activity is being constructed on the main thread, so it binds to the main
	 * looper and may touch views. An unrecognised arg1 only dismisses the dialog.
	 */
	private Handler messageHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			dismissPromptDialog();
			switch (msg.arg1) {
			case VIDEO_CONFIG_SUCCESS:
				showToast(R.string.OPERATION_SUCCESS);
				finish();
				break;
			case VIDEO_CONFIG_FAILED:
				showToast(R.string.OPERATION_FAIL);
				finish();
				break;
			case VIDEO_CONFIG_STATUS_VALID:
				updateLayout();
				break;
			}
		}
		
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_config);
		
		// getBundle must run before initLayout, which reads devicePlatform. The fetch can start
		// first because its reply is handled on the main thread only after onCreate returns, when
		// the views have been found.
		getBundle();
		getStatus();
		initLayout();
	}
	
	private void getStatus(){
		displayPromptDialog();
		new Thread(new GetVideoConfigThread()).start();
	}
	
	private void getBundle(){
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		username = bundle.getString("username");
		password = bundle.getString("password");
		deviceNumber = bundle.getString("devicenumber");
		// The key is read with the spelling "deivceplatform", so the sender must use that same
		// spelling; initLayout calls compareTo on this value, so it must not be null.
		devicePlatform = bundle.getString("deivceplatform");
	}
	
	private void initLayout(){
		
		editTxtRtpKey = (EditText) findViewById(R.id.editTxtRtpKey);
		editTxtRtpKey.setEnabled(false);
		cBoxEncrypt = (CheckBox) findViewById(R.id.checkVideoEncrypt);
		cBoxEncrypt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					editTxtRtpKey.setEnabled(true);
					needEncrypt = true;
				}
				else{
					editTxtRtpKey.setEnabled(false);
					needEncrypt = false;
				}
			}
		});
		
		System.out.println("Platform = " + devicePlatform);
		// The invert row is hidden unless the platform equals PLATFORM_SUPPORT_REVERSE exactly.
		// The checkbox is still wired, so updateLayout can still check it.
		if(devicePlatform.compareTo(GlobalConfig.PLATFORM_SUPPORT_REVERSE) != 0){
			RelativeLayout layoutInvert = (RelativeLayout) findViewById(R.id.layoutInvert);
			layoutInvert.setVisibility(View.GONE);
		}
		cBoxInvert = (CheckBox) findViewById(R.id.checkInvert);
		cBoxInvert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					rotateType = 3;
				}else {
					rotateType = 0;
				}
			}
		});
		
		Button btnConfirm = (Button) findViewById(R.id.btnOk);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The key is read on the UI thread before the worker starts; the worker replaces
				// it with "" if encryption is off.
				rtpKey = editTxtRtpKey.getText().toString();
				displayPromptDialog();
				new Thread(new VideoConfigThread()).start();
			}
		});
		
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void updateLayout(){
		if(mapStatus != null){
			
			String curRtpKey = mapStatus.get("rtp key");
			if(curRtpKey != null){
				// setChecked fires the encrypt listener, which enables the key field and sets
				// needEncrypt. A missing "rtp key" leaves the box as it was.
				cBoxEncrypt.setChecked(true);
				editTxtRtpKey.setText(curRtpKey);
			}
			
			String curRotate = mapStatus.get("rotate");
			if(curRotate != null){
				// Only the exact string "3" checks the box; any other value unchecks it, and
				// either change updates rotateType through the listener.
				if(curRotate.compareTo("3") == 0){
					cBoxInvert.setChecked(true);
				}else{
					cBoxInvert.setChecked(false);
				}
			}
		}
	}
	
	private void displayPromptDialog(){
		if(promptDialog != null){
			promptDialog.dismiss();
			promptDialog = null;
		}
		// Any earlier dialog is dismissed first, so at most one is shown; the last argument makes
		// it indeterminate.
		promptDialog = ProgressDialog.show(VideoConfigActivity.this, "", getString(R.string.WAITING), true);
	}
	
	private void dismissPromptDialog() {
		if (promptDialog != null) {
			promptDialog.dismiss();
			promptDialog = null;
		}
	}
	
	private void showToast(int resId){
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	class VideoConfigThread implements Runnable {
		
		public void run() {
			
			Message msg = new Message();
		
			try {
				
				if(!needEncrypt){
					rtpKey = "";
				}
				// A return of 0 means success; any other value, or an IOException, means failure.
				// The finally block sends exactly one message per run.
				int ret = LocalSettingOp.setVideoConfig(deviceNumber, devicePlatform, username, password, rtpKey, rotateType);
				if (ret == 0) {
					msg.arg1 = VIDEO_CONFIG_SUCCESS;
				} else {
					msg.arg1 = VIDEO_CONFIG_FAILED;
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				msg.arg1 = VIDEO_CONFIG_FAILED;
			}
			finally{
				messageHandler.sendMessage(msg);
			}
		}
	}
	
	class GetVideoConfigThread implements Runnable {
		public void run() {
			
			Message msg = new Message();
			msg.arg1 = VIDEO_CONFIG_STATUS_NONE;
			
			try {
				// mapStatus is written here and read by updateLayout only after the VALID message
				// arrives. On an IOException, return still runs finally, which sends STATUS_NONE.
				mapStatus = LocalSettingOp.getVideoConfig(deviceNumber, devicePlatform, username, password);
				msg.arg1 = VIDEO_CONFIG_STATUS_VALID;
			}
			catch (IOException e) {
				e.printStackTrace();
				return;
				
			} finally{
				messageHandler.sendMessage(msg);
			}
		}
	}
}
