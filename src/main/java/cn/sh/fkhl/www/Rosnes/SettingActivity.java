/*
 * Settings screen that toggles audio monitoring and audio transfer on the application's current
 * RTP player. Both boxes start from current state: the audio box from the stored CameraSetting,
 * the speaking box from the player itself. While the screen is shown it replaces the connection
 * manager's controller. Camera events and errors pass on to the previous controller, and a message
 * success re-enables the audio box. The setting object is written back to the application and the
 * previous controller restored in onPause.
 */
package cn.sh.fkhl.www.Rosnes;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Toast;

import player.RtpPlayer;

import sIP.SipRunningException;

public class SettingActivity extends Activity implements UIControllerInterface{
	private ConnectionManager manager;
	/**
	 * Controller held by the manager before this screen took over; it receives forwarded camera
	 * events and gets control back in onPause.
	 */
	private UIControllerInterface originController;
	private CameraSetting setting;
	private CheckBox audioCheckBox;
	/** Boolean values for avoiding over clicking the audio monitoring control box. */
	private boolean audioMonitoringOpEnabled = true;
	private boolean speakingEnabled = false;
	private CheckBox speakingBox;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.setting);
		
		audioCheckBox = (CheckBox) findViewById(R.id.audioCheckBox);
		speakingBox = (CheckBox) findViewById(R.id.speakingBox);
		IPCData data = (IPCData)getApplication();
		manager = data.getConnectionManager();
		setting = data.getCameraSetting();
		// With no stored setting, a fresh one is used; the application only sees it once onPause
		// saves it.
		if(setting == null){
			setting = new CameraSetting();
		}
		// Must be read before setController(this), or originController would be this activity and
		// every forwarded callback would call itself.
		originController = manager.getController();
		manager.setController(this);
		
		boolean audioOpened = setting.getAudioState();
		// Set before the listener is attached, so the initial state does not send a request.
		audioCheckBox.setChecked(audioOpened);
		audioCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Only one audio change may be in flight: the flag stays false until
				// onMessageSuccess, or until the send fails. The player is switched locally first,
				// before the remote request.
				if(audioMonitoringOpEnabled){
					audioMonitoringOpEnabled = false;
					setting.setAudioState(isChecked);
					IPCData ipcData = (IPCData)getApplication();
					RtpPlayer player = ipcData.getCurrentPlayer();
					if(player != null){
						if(isChecked){					
							if(!player.audioIsPlaying()){
								player.startPlayAudio();
							}
						}else{
							if(player.audioIsPlaying()){
								player.stopPlayAudio();
							}
						}
					}
					
					String audioCheckedString;
					if(isChecked){
						audioCheckedString="1";
					}else{
						audioCheckedString="0";
					}
					// Checking the box sends value 1 and unchecking sends 0 inside this set
					// operation.
					String data="<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			        	 	+"<ipcam>"
			        	 	+"<operation><method>set</method><name>audio input</name><params><value>"
			        	 	+audioCheckedString
			        	 	+"</value></params></operation>"
			        	 	+"</ipcam>";
					
					try {
						manager.sendMessage("text/xml", data);
					} catch (SipRunningException e) {
						// The guard is reopened so the user can retry; the setting and player
						// already switched above stay switched.
						audioMonitoringOpEnabled = true;
						Toast.makeText(getApplicationContext(), getString(R.string.SETTING_FAIL), Toast.LENGTH_SHORT).show();
					}
				}
				else {
					// Already clicked and waiting for message response from remote site. Avoid over clicking by the user.
					audioCheckBox.setChecked(!isChecked);
				}
			}
			
		});
		
		int effect = setting.getVisualEffect();
		
		RtpPlayer player = data.getCurrentPlayer();
		boolean playerIsSpeaking;
		// With no player, or one not transferring, the box starts unchecked.
		if(player != null && player.audioIsTransferring()){
			playerIsSpeaking = true;
		}else{
			playerIsSpeaking = false;
		}
		speakingBox.setChecked(playerIsSpeaking);
		speakingBox.setOnCheckedChangeListener(new OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				IPCData data = (IPCData)getApplication();
				RtpPlayer player = data.getCurrentPlayer();
				// Without a player the box still changes state but nothing is started or stopped.
				if(player == null){
					return;
				}
				if(isChecked){					
					if(!player.audioIsTransferring()){
						player.startTransferringAudio();
					}
					
				}else{
					if(player.audioIsTransferring()){
						player.stopTransferringAudio();
					}
				}

			}
			
		});
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// onPause hands the callbacks back to originController, so they are taken again here.
		manager.setController(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		IPCData data = (IPCData)getApplication();
		// Saved here so the next opening of this screen starts from the last chosen audio state.
		data.setCameraSetting(setting);
		manager.setController(originController);
	}

	@Override
	public void onCameraOpened() {
		// Camera events are not handled here and go to the controller that was active before this
		// screen.
		originController.onCameraOpened();
		
	}

	@Override
	public void onCameraClosed() {
		originController.onCameraClosed();
		
	}

	@Override
	public void onCameraParameterChanged() {
		originController.onCameraParameterChanged();
		
	}

	@Override
	public void onReceiveError(int errorCode) {
		originController.onReceiveError(errorCode);
	}

	@Override
	public void onMessageSuccess() {
		// Any successful message clears the guard, since nothing here ties the success to the
		// audio request.
		audioMonitoringOpEnabled = true;
	}

	@Override
	public void onUpdateDitState() {
		// Do-nothing. Exist just for complying with the interface.
		
	}
}
