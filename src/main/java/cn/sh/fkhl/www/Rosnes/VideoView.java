/*
 * Shows live video from one camera chosen from the account's device list, with toolbar controls
 * for audio, talk-back, snapshots, recording, presets, resolution and the dit setting. onCreate
 * builds the layout around the shared static rtpPlayer's view, wires every control, takes the
 * ConnectionManager from the application object, and opens the single device or shows the device
 * list. The manager calls back into onCameraOpened, onCameraClosed, onReceiveError and related
 * methods, which feed addresses into the player or move to the next step. currentState and
 * operationType record what request is pending, and startTimer turns an unanswered request into a
 * timeout after 10 s. Timer threads never touch views directly; each one posts a Message to a
 * Handler that runs on the main thread.
 */
package cn.sh.fkhl.www.Rosnes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.OnScaleGestureListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zf.myzxing.CaptureActivity;

import globalconfig.GlobalConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ClientProtocolException;
import org.xml.sax.SAXException;

import player.PlayerAdapter;
import player.PlayerSettingException;
import player.RtpPlayer;
import player.RtpPlayerControllerInterface;

import sIP.SipOperation;
import sIP.SipRunningException;
import sIP.SipSettingException;

import sOAP.SoapException;
import sOAP.SoapParseException;

/**
 * Acts as the UI controller for both the connection manager and the player, which report results
 * through the callbacks below, and as the gesture listener that GestureDetector uses for taps.
 */
public class VideoView extends Activity implements UIControllerInterface
	, RtpPlayerControllerInterface, OnGestureListener, OnScaleGestureListener
{
	/**
	 * currentState goes to STATE_IN_OPEN while an open or reconnect is pending, STATE_OPENED in
	 * onCameraOpened, STATE_IN_CLOSE before closeCurrentCamera, STATE_CLOSED in onCameraClosed,
	 * and back to STATE_BLANK after a timeout or an error during open. The device list ignores OK
	 * while the state is IN_OPEN or IN_CLOSE.
	 */
	static private final int OPEN_TIMEOUT_IN_MS = 10 * 1000;
	private static final int CLOSE_TIMEOUT_IN_MS = 50 * 1000;
	private static final int EXIT_BYE_TIMEOUT_IN_MS = 5 * 1000;
	private static final int REFRESH_SIGNAL_PERIOD_IN_MS = 2000;
	private static final int STATE_BLANK = -1;
	private static final int STATE_IN_OPEN = 0;
	private static final int STATE_OPENED = 1;
	private static final int STATE_IN_CLOSE = 2;
	private static final int STATE_CLOSED = 3;
	private int currentState = STATE_BLANK;
	
	/**
	 * Compared with the device platform string by compareTo == 0. Only a match enables the
	 * presetting screen and the retransmission check in onCameraOpened.
	 */
	private static final String MODEL_SUPPORT_PRESET ="FHL3501";
	/**
	 * Turned into a number by firmwareStrToInt, so "1.0.5" becomes 1*10000 + 0*100 + 5 = 10005.
	 * Firmware at or above that number on the preset platform gets a retransmission flag of 1.
	 */
	private static final String MODEL_SUPPORT_RETRANSMISSION ="1.0.5";
	
	/**
	 * Values held in currentResolution. The three resolution buttons set them, onCameraOpened
	 * derives them from the video width (640 gives VGA, 320 gives QVGA), and the buffer-overflow
	 * dialog steps VGA down to QVGA.
	 */
	private static final int RESOLUTION_720P = 1;
	private static final int RESOLUTION_VGA = 2;
	private static final int RESOLUTION_QVGA = 3;

	/**
	 * arg1 codes for uiHandler. Only UI_MSG_REFRESH_RECORD_COUNT has a case there, so any other
	 * code is ignored.
	 */
	private static final int UI_MSG_REFRESH_RECORD_COUNT = 0;
	private static final int UI_MSG_END_RECORDING = 1;
	/**
	 * The record counter starts at 300 s and drops by one every 1000 ms. When it reaches zero
	 * uiHandler stops the recording, so one clip lasts about five minutes.
	 */
	private static final int REFRESH_RECORDING_VIDEO_PERIOD = 1000; // in ms
	private static final int RECORDING_VIDEO_TIMEOUT_IN_S = 5 * 60; // 5 minutes
	private static final int RECORDING_VIDEO_TIMEOUT_IN_MS = RECORDING_VIDEO_TIMEOUT_IN_S*1000;
	
	/**
	 * Item ids returned by MenuItem.getItemId and matched in onOptionsItemSelected. The *_INDEX
	 * values below are the order arguments passed to Menu.add.
	 */
	private static final int ITEM_ID_DEVICE_LIST = 0;
	private static final int ITEM_ID_SCREENSHOT = 1;
	private static final int ITEM_ID_RESET_PTZ = 2;
	private static final int ITEM_ID_SETTING = 3;
	private static final int ITEM_ID_RECORD_VIDEO = 4;
	
	/**
	 * arg1 codes that AddCameraThread and RemoveCameraThread post to messageHandler. Each code
	 * picks a toast or an alert there.
	 */
	private static final int ADD_REMOVE_RESULT_SUCCESS = 0;
	private static final int ADD_REMOVE_RESULT_NETWORK_BUSY = 1;
	private static final int ADD_REMOVE_RESULT_NETWORK_FAIL = 2;
	private static final int ADD_REMOVE_RESULT_AUTHEN_FAIL = 3;
	private static final int ADD_REMOVE_RESULT_FAIL_INT = 4;
	private static final int ADD_REMOVE_RESULT_FAIL = 5;
	private static final int ADD_REMOVE_RESULT_REFRESH_LIST_FAIL = 6;
	
	/**
	 * operationType tells onCameraClosed and onReceiveError what a pending close or error belongs
	 * to. LOGOUT logs out and ends the process, CHANGE_CAMERA opens nextIndex, and any other value
	 * uninitialises the manager and ends the process.
	 */
	private static final int OPERATION_TYPE_NONE = 0;
	private static final int OPERATION_TYPE_LOGOUT = 1;
	private static final int OPERATION_TYPE_CHANGE_CAMERA = 2;
	private static final int OPERATION_TYPE_REGISTER = 3;
	private static final int OPERATION_TYPE_INVITE = 4;
	private static final int OPERATION_TYPE_VIDEO = 5;
	
	/**
	 * Delay used by startTimer. When no callback stops the timer within 10 s of an open, close,
	 * pan or preset request, MESSAGE_TYPE_TIMEOUT is posted.
	 */
	private static final int TIMEOUT_IN_MS = 10000;
	private final static int timeoutOfCameraInMSeconds = 10000;
	
	/**
	 * Ids given to views created in code so that RelativeLayout rules such as BELOW, RIGHT_OF and
	 * ABOVE can refer to them. They need to stay distinct within viewLayout.
	 */
	private static final int RECORD_IMAGE_ID = 1;
	private static final int UPTOOLBAR_ID = 3;
	
	private static final int RECORD_TEXT_ID = 2;
	
	private static final int SCREENSHOT_INDEX = 1;
	private static final int RESET_PTZ_INDEX = 2;
	private static final int SETTING_INDEX = 4;
	private static final int RECORD_VIDEO_INDEX = 3;
	private static final int DEVICE_LIST_INDEX = 0;
	private static final int TOOLBAR_VIEW_ID = 4;
	
	/**
	 * Result codes expected from the presetting screen. presettingOper sends 1–4 as SetAsPreset
	 * with the same number, and 5–8 as GoToPreset with 4 subtracted, so 6 becomes GoToPreset 2.
	 */
	public static final int MOVE_TO_LOCATION_1 = 5;
	public static final int MOVE_TO_LOCATION_2 = 6;
	public static final int MOVE_TO_LOCATION_3 = 7;
	public static final int MOVE_TO_LOCATION_4 = 8;

	/**
	 * These share messageHandler's arg1 with the ADD_REMOVE codes 0–6, so they are kept at 7 and
	 * above to avoid clashing.
	 */
	private static final int MESSAGE_TYPE_TIMEOUT = 7;
	private static final int MESSAGE_REFRESH_SIGNAL = 8;
	private static final int MESSAGE_CLOSE_TIMEOUT = 9;

	public static final int SET_AS_LOCATION_1 = 1;
	public static final int SET_AS_LOCATION_2 = 2;
	public static final int SET_AS_LOCATION_3 = 3;
	public static final int SET_AS_LOCATION_4 = 4;

	private static final int DIT_IMAGE_ID = 5;
	private static final int DIT_TEXT_ID = 6;
	
	
	/**
	 * MediaPlayer.create hands back a player that is already prepared. stop followed by prepare
	 * resets and re-prepares it before start. The completion listener releases the player once the
	 * sound ends, and errors are swallowed so a screenshot goes ahead without the sound. Called
	 * from the screenshot worker threads.
	 */
	private void playScreenshotSound()
	{
    	MediaPlayer player = MediaPlayer.create(getApplicationContext(), R.raw.screenshot);
    	if (player != null)
    	{
    		try
    		{
    			player.stop();
    			player.setLooping(false);
    			player.prepare();
    			player.start();
    			player.setOnCompletionListener(new OnCompletionListener(){
    				public void onCompletion (MediaPlayer mp)
    				{
    					mp.release();
    				}});
    		}
    		catch (IllegalStateException e)
    		{
    		}
    		catch (IOException e)
    		{
    		}
    	}

	}
	
	
	
	/**
	 * Shows the red dit indicator and text built in onCreate. It needs those views to exist, so it
	 * can only run after onCreate has finished its full build.
	 */
	private void showDitUI()
	{
		ditImage.setVisibility(View.VISIBLE);
		ditText.setVisibility(View.VISIBLE);
	}
	
	private void hideDitUI()
	{
		ditImage.setVisibility(View.INVISIBLE);
		ditText.setVisibility(View.INVISIBLE);
	}
	

	/**
	 * Wires the ten buttons in the inflated sensitivity bar. Each handler does the same steps with
	 * its own level: it shows the matching number image on the sensitivity button, hides the bar,
	 * stores the level and sends it to the camera with dit switched on. It must run after
	 * ditBarView is inflated. The manager field is only read when a click happens, after onCreate
	 * has assigned it.
	 */
	private void ditBarClickListener()
	{
		ImageButton sensitivity1 = (ImageButton) ditBarView.findViewById(R.id.sensitivity1);
		sensitivity1.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				btnDitSensitivity.setBackgroundResource(R.drawable.number_1);
				ditBarView.setVisibility(View.GONE);
				isDitBarVisible = false;
				// SipOperation.ditSensitivity is a static field shared with other code.
				// onUpdateDitState reads it to choose the number image, and the dit switch resends
				// it when toggling.
				SipOperation.ditSensitivity = 1;
				manager.setDitConfig("yes", SipOperation.ditSensitivity );
			}
		});
		
		ImageButton sensitivity2 = (ImageButton) ditBarView.findViewById(R.id.sensitivity2);
		sensitivity2.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				btnDitSensitivity.setBackgroundResource(R.drawable.number_2);
				ditBarView.setVisibility(View.GONE);
				isDitBarVisible = false;
				SipOperation.ditSensitivity = 2;
				manager.setDitConfig("yes", SipOperation.ditSensitivity );
			}
		});
		
		ImageButton sensitivity3 = (ImageButton) ditBarView.findViewById(R.id.sensitivity3);
		sensitivity3.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				btnDitSensitivity.setBackgroundResource(R.drawable.number_3);
				ditBarView.setVisibility(View.GONE);
				isDitBarVisible = false;
				SipOperation.ditSensitivity = 3;
				manager.setDitConfig("yes", SipOperation.ditSensitivity );
			}
		});
		
		ImageButton sensitivity4 = (ImageButton) ditBarView.findViewById(R.id.sensitivity4);
		sensitivity4.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				btnDitSensitivity.setBackgroundResource(R.drawable.number_4);
				ditBarView.setVisibility(View.GONE);
				isDitBarVisible = false;
				SipOperation.ditSensitivity = 4;
				manager.setDitConfig("yes", SipOperation.ditSensitivity );
			}
		});
		
		ImageButton sensitivity5 = (ImageButton) ditBarView.findViewById(R.id.sensitivity5);
		sensitivity5.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				btnDitSensitivity.setBackgroundResource(R.drawable.number_5);
				ditBarView.setVisibility(View.GONE);
				isDitBarVisible = false;
				SipOperation.ditSensitivity = 5;
				manager.setDitConfig("yes", SipOperation.ditSensitivity );
			}
		});
		
		ImageButton sensitivity6 = (ImageButton) ditBarView.findViewById(R.id.sensitivity6);
		sensitivity6.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				btnDitSensitivity.setBackgroundResource(R.drawable.number_6);
				ditBarView.setVisibility(View.GONE);
				isDitBarVisible = false;
				SipOperation.ditSensitivity = 6;
				manager.setDitConfig("yes", SipOperation.ditSensitivity );
			}
		});
		ImageButton sensitivity7 = (ImageButton) ditBarView.findViewById(R.id.sensitivity7);
		sensitivity7.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				btnDitSensitivity.setBackgroundResource(R.drawable.number_7);
				ditBarView.setVisibility(View.GONE);
				isDitBarVisible = false;
				SipOperation.ditSensitivity = 7;
				manager.setDitConfig("yes", SipOperation.ditSensitivity );
			}
		});
		ImageButton sensitivity8 = (ImageButton) ditBarView.findViewById(R.id.sensitivity8);
		sensitivity8.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				btnDitSensitivity.setBackgroundResource(R.drawable.number_8);
				ditBarView.setVisibility(View.GONE);
				isDitBarVisible = false;
				SipOperation.ditSensitivity = 8;
				manager.setDitConfig("yes", SipOperation.ditSensitivity );
			}
		});
		ImageButton sensitivity9 = (ImageButton) ditBarView.findViewById(R.id.sensitivity9);
		sensitivity9.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				btnDitSensitivity.setBackgroundResource(R.drawable.number_9);
				ditBarView.setVisibility(View.GONE);
				isDitBarVisible = false;
				SipOperation.ditSensitivity = 9;
				manager.setDitConfig("yes", SipOperation.ditSensitivity );
			}
		});
		ImageButton sensitivity10 = (ImageButton) ditBarView.findViewById(R.id.sensitivity10);
		sensitivity10.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				btnDitSensitivity.setBackgroundResource(R.drawable.number_10);
				ditBarView.setVisibility(View.GONE);
				isDitBarVisible = false;
				SipOperation.ditSensitivity = 10;
				manager.setDitConfig("yes", SipOperation.ditSensitivity );
			}
		});
	}
	
	
	/**
	 * Assigned in onCreate from PlayerAdapter.matchPlayer. Each teardown path sets it to null just
	 * before finish and killProcess.
	 */
	private static RtpPlayer rtpPlayer = null;
	
	/**
	 * Refreshed from manager.getActiveCameraIndex before each use; -1 means no camera is active.
	 */
	private int currentCameraIndex = -1; // no camera selected, need to open one
	/**
	 * Row picked in the device list, or -1 when nothing has been tapped since the list opened.
	 * RemoveCameraThread reads it to find the serial number to remove.
	 */
	private int selectedIndex = -1;
	/**
	 * Camera to open once the current one reports closed during a camera change. onCameraClosed
	 * resets it to -1.
	 */
	private int nextIndex = -1;
	
	private String serialNo;
	private String verifyNo;
    private ProgressDialog promptDialog;

	/**
	 * Parallel arrays indexed by device position in the manager's list. The add and remove threads
	 * replace all four together after refreshing the list.
	 */
	private String[] deviceNames;
	private String[] deviceNumbers;
	private String[] devicePlatforms;
	private String[] deviceFirmwares;

	private CameraSetting thisSetting;
	/**
	 * True from onCameraOpened until a close or exit starts. The toolbar's screenshot, audio, talk
	 * and record buttons do nothing while it is false.
	 */
	private boolean videoIsOn = false;
	private int operationType;
	/**
	 * Start and end points of a one-finger touch, with isMoved set by ACTION_MOVE. onTouchEvent
	 * uses them to turn a drag into a pan command.
	 */
	private float startX = 0.0f;
	private float startY = 0.0f;
	private float endX = 0.0f;
	private float endY = 0.0f;
	private boolean isMoved = false;
	private EditText serialNoEdit;
	private EditText verifyNoEdit;
	private ConnectionManager manager;
	private int screenWidth;
	private int screenHeight;
	private EditText videoPasswordEdit;
	/**
	 * Wrong decrypt-key attempts for the current camera. verifyVideoPassword closes the camera
	 * when the count reaches 3 and resets it on success.
	 */
	private int passwordFailCount = 0;

	ImageButton audioPlayButton;
	ImageButton audioSpeakButton;
	ImageButton presettingButton;
	ImageButton btnDitSwitch;
	ImageButton btnDitSensitivity;

	
	private RelativeLayout viewLayout = null;
	private RelativeLayout.LayoutParams recordImageParam = null;
	private RelativeLayout.LayoutParams recordTextParam = null;
	private RelativeLayout.LayoutParams ditImageParam = null;
	private RelativeLayout.LayoutParams ditTextParam = null;
	
	private ImageView signalView = null;
	private TextView timeText;
	/**
	 * Ticks once a second to refresh the clock. enableToolbar creates it, and disableToolbar or
	 * onOptionsMenuClosed cancels it.
	 */
	private Timer timeTimer; // just for displaying time
	
	/**
	 * The one request-timeout timer shared by open, close, pan and preset requests. startTimer
	 * replaces it and stopTimer cancels it.
	 */
	private Timer timer = null;
	private Timer openTimer;
	/**
	 * Polls network quality every 2 s while video is playing.
	 */
	private Timer refreshSignalTimer = null;
	private final String defaultUrl = "https://www.shopadmin.example/admin/login/shop";
	/**
	 * Drives the recording countdown. It is cancelled wherever recording stops.
	 */
	private Timer refreshRecordUITimer = null;
	private Timer recordingTimer = null;
	/**
	 * Fallback timer for exits. byeMessagehandler runs if onCameraClosed does not arrive within 5
	 * s.
	 */
	private Timer exitTimer = null;
	private TextView recordText = null;
	private ImageView recordImage = null;
	private int recordVideoCount = 0;
	
	private TextView ditText = null;
	private ImageView ditImage = null;
	
	
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	private int currentFramerate = 0;
	
	private View toolbarView;
	private View upToolbarView;
	private View ditBarView;


	/** For multi touch events */
    private ScaleGestureDetector scaleDetector;
    private GestureDetector detector;
    /**
     * Cleared while an audio-input request is in flight, and cleared again by resetUI.
     * onMessageSuccess sets it back, so a second toggle waits for the camera's reply.
     */
    boolean audioMonitoringOpEnabled = true;
    /**
     * onStop exits the session only while this is true. The exit dialogs clear it so leaving the
     * screen while a dialog is open does not trigger a second exit, and Cancel sets it back.
     */
    boolean homeClickFlag = true;
    
    /**
     * Set at the end of the full onCreate build. onStop checks it so it does not tear down a
     * screen that was never fully set up.
     */
    boolean activityCreated = false;
	
	/**
	 * Accumulated pinch zoom, kept between 1 and 2 by the scale listener.
	 */
	float scaleRate = 1.0f;
	/**
	 * Set by onConfigurationChanged. onCreate then reuses viewLayout instead of building
	 * everything again.
	 */
	boolean isSlip = false;
	/**
	 * Holds the serial number and verification code across a QR scan, keyed by GlobalConfig names,
	 * so the add dialog can be refilled on return.
	 */
	Map<String, String> addCameraInfoMap;
	
	

	
	/** For frame rate overflow handling */
	boolean popFrameAlertEnabled = false;
	/**
	 * isFrameAlertShown keeps only one overflow alert on screen. frameAlertTimer sets
	 * popFrameAlertEnabled back after a quiet period.
	 */
	boolean isFrameAlertShown = false;
	Timer frameAlertTimer;

	/** For return from sleep */
	boolean shouldRecoverFromSleep = false;

	/** For dit bar on/off */
	private boolean isDitBarVisible = false;

	/******************** Media resolution related ***********************/
	private int currentResolution = 0;
	ImageButton btnHD;
	ImageButton btnVGA;
	ImageButton btnQVGA;
	

	/** For broadcast screenoff receiver on/off */
	BroadcastReceiver screenoff = new BroadcastReceiver()
	{    
		public static final String Screenoff = "android.intent.action.SCREEN_OFF";
		
		@Override    
		public void onReceive(Context context, final Intent intent)
		{ 
			if (intent.getAction().equals(Screenoff))
			{    
				exitActivity();
			}
		}    
	};    

	

	/**
	 * Runs on the main thread for the recording countdown. recordVideoCount starts at 300 and the
	 * timer fires at once, so the first tick shows 04:59. The tick that finds 0 cancels the timer,
	 * stops the recording and hides the indicator, which is about 301 ticks after the start.
	 */
	private Handler uiHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.arg1)
			{
			case UI_MSG_REFRESH_RECORD_COUNT:
			{
				if (recordVideoCount <= 0)
				{
					if (refreshRecordUITimer != null)
					{
						refreshRecordUITimer.cancel();
						refreshRecordUITimer = null;
					}
					if (VideoView.rtpPlayer.videoIsRecording())
					{
						if (!VideoView.rtpPlayer.stopRecordingVideo())
							Toast.makeText(getApplicationContext(), R.string.RECORD_VIDEO_FAIL, Toast.LENGTH_SHORT).show();
					}
					setRecordVideoUI(false);
				}
				else
					updateRecordUI();
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Last step of an exit when the camera does not confirm the close within
	 * EXIT_BYE_TIMEOUT_IN_MS. Logout errors are ignored so the manager is still uninitialised and
	 * the process still ends.
	 */
	private Handler byeMessagehandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				manager.logout();
			}
			catch (org.apache.http.client.ClientProtocolException e)
			{

			}
			catch (IOException e)
			{

			}
			manager.unInit();
			rtpPlayer = null;
			operationType = -1;
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	};
	
	
	/**
	 * Receives one message per second from timeTimer and rewrites the clock on the main thread.
	 */
	private Handler timeHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			updateDateUI();
		}
	};
	

	/**
	 * Main-thread dispatcher keyed on arg1. Results from the add/remove threads become toasts or
	 * alerts, timeouts reset the state, and signal updates swap the signal icon. Codes without a
	 * case fall to the default alert.
	 */
	private Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.arg1)
			{
			case ADD_REMOVE_RESULT_SUCCESS:
			{
				Toast.makeText(getApplicationContext(), getString(R.string.OPERATION_SUCCESS), Toast.LENGTH_SHORT).show();
				break;
			}
			case ADD_REMOVE_RESULT_NETWORK_BUSY:
			{
				android.app.AlertDialog.Builder builder = new AlertDialog.Builder(VideoView.this);
				builder.setMessage(VideoView.this.getString(R.string.ERROR_NETWORK_BUSY));
				builder.setPositiveButton(VideoView.this.getString(R.string.OK), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				break;
			}
			case ADD_REMOVE_RESULT_NETWORK_FAIL:
			{
				android.app.AlertDialog.Builder builder = new AlertDialog.Builder(VideoView.this);
				builder.setMessage(VideoView.this.getString(R.string.ERROR_NETWORK_FAIL));
				builder.setPositiveButton(VideoView.this.getString(R.string.OK), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				break;
			}
			case ADD_REMOVE_RESULT_AUTHEN_FAIL:
			{
				android.app.AlertDialog.Builder builder = new AlertDialog.Builder(VideoView.this);
				builder.setMessage(VideoView.this.getString(R.string.ERROR_INVALID_NAME_OR_PASSWORD));
				builder.setPositiveButton(VideoView.this.getString(R.string.OK), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				break;
			}
			case ADD_REMOVE_RESULT_FAIL_INT:
			{
				android.app.AlertDialog.Builder builder = new AlertDialog.Builder(VideoView.this);
				builder.setMessage(VideoView.this.getString(R.string.ERROR_INVALID_NAME_OR_PASSWORD));
				builder.setPositiveButton(VideoView.this.getString(R.string.OK), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				break;
			}
			case ADD_REMOVE_RESULT_FAIL:
			{
				android.app.AlertDialog.Builder builder = new AlertDialog.Builder(VideoView.this);
				builder.setMessage(VideoView.this.getString(R.string.OPERATION_FAIL));
				builder.setPositiveButton(VideoView.this.getString(R.string.OK), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				break;
			}
			
			case MESSAGE_TYPE_TIMEOUT:
			{
				// A timeout while a request is pending (in open, in close or closed) reopens the
				// device list so the user can pick again. The state then returns to blank in every
				// case.
				if(currentState != STATE_OPENED && currentState!=STATE_BLANK)
				{
					popDeviceList();
				}
				currentState = STATE_BLANK;
				Toast.makeText(getApplicationContext(), getString(R.string.TIMEOUT), Toast.LENGTH_SHORT).show();
				stopTimer();
				break;
			}
			case MESSAGE_REFRESH_SIGNAL:
				// arg2 comes from RefreshSignalTask, which has already clamped it to 0–3. Value 0
				// shows signal1 and 3 shows signal4.
				int quality = msg.arg2;
				switch(quality)
				{
				case 0:
					signalView.setBackgroundResource(R.drawable.signal1);
					break;
				case 1:
					signalView.setBackgroundResource(R.drawable.signal2);
					break;
				case 2:
					signalView.setBackgroundResource(R.drawable.signal3);
					break;
				case 3:
					signalView.setBackgroundResource(R.drawable.signal4);
					break;
				default:
					signalView.setBackgroundResource(R.drawable.signal4);
					break;
				}
				break;
			
			default:
			{
				android.app.AlertDialog.Builder builder = new AlertDialog.Builder(VideoView.this);
				builder.setMessage(VideoView.this.getString(R.string.ERROR_INVALID_NAME_OR_PASSWORD));
				builder.setPositiveButton(VideoView.this.getString(R.string.OK), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				break;
			}
			}
		}
	};

	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        // Built with the activity as its listener, so taps reach onSingleTapUp and toggle the
        // toolbars.
        detector = new GestureDetector(this);
        
		// Each pinch step multiplies scaleRate by the factor and clamps it to [1, 2]. For example,
		// 1.5 times 1.5 gives 2.25, which is cut to 2 and zooms around the focus point. Any result
		// below 1 snaps back to 1 and resets the player's scale.
		scaleDetector = new ScaleGestureDetector (this, new ScaleGestureDetector.OnScaleGestureListener ()
		{
			@Override
			public boolean onScale(ScaleGestureDetector scaleGestureDetector)
			{
				scaleRate *= scaleGestureDetector.getScaleFactor();
				float x = scaleGestureDetector.getFocusX();
				float y = scaleGestureDetector.getFocusY();
				if (scaleRate < 1)
				{
					scaleRate = 1;
					VideoView.rtpPlayer.resetScreenScale();
				}
				else if (scaleRate > 2)
				{
					scaleRate = 2;
					VideoView.rtpPlayer.scaleScreen ((int) x, (int) y, scaleRate);
				}
				else
					VideoView.rtpPlayer.scaleScreen ((int) x, (int) y, scaleRate);
				
				return true;
			}
			
			@Override
			public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector)
			{
				return true;
			}
			
			@Override
			public void onScaleEnd(ScaleGestureDetector scaleGestureDetector)
			{
				
			}
		});

		// After a configuration change the existing layout is set again. The receiver, player and
		// listeners from the first build stay as they are.
		if (isSlip)
		{
			setContentView(viewLayout);
			isSlip = false;
		}
		else
		{
			// Only SCREEN_OFF is delivered, so the receiver's action check matches each delivered
			// intent.
			IntentFilter filter = new IntentFilter("android.intent.action.SCREEN_OFF");
			registerReceiver(screenoff, filter);
			
			// The window flags and requestWindowFeature are set before setContentView, because
			// Android rejects window features requested after content is set.
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			IPCData exchangeData = (IPCData) getApplication();
			// rtpPlayer is static and shared by every use in this class. The teardown paths set it
			// back to null.
			rtpPlayer = PlayerAdapter.matchPlayer(this);
			// The player's view is added first, so the toolbars and indicators added later draw on
			// top of the video.
			View displayView = rtpPlayer.getView();
			viewLayout = new RelativeLayout(this);
			RelativeLayout.LayoutParams displayViewParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			viewLayout.addView(displayView, displayViewParam);
			
			LayoutInflater fact = LayoutInflater.from(VideoView.this);
			upToolbarView = fact.inflate(R.layout.uptoolbar, null);
			// Needs its id before the record indicator's BELOW rule refers to UPTOOLBAR_ID.
			upToolbarView.setId(UPTOOLBAR_ID);
			RelativeLayout.LayoutParams upToolbarParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			upToolbarParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			
			viewLayout.addView(upToolbarView, upToolbarParam);
			
			signalView = (ImageView)upToolbarView.findViewById(R.id.signalview);
			timeText = (TextView)upToolbarView.findViewById(R.id.timetext);
			
			recordText = new TextView(this);
			recordText.setId(RECORD_TEXT_ID);
			recordText.setTextColor(0xFFFF0000); // red text
			
			recordImage = new ImageView(this);
			recordImage.setId(RECORD_IMAGE_ID);
			recordImage.setBackgroundResource(R.drawable.redpoint);
			
			// The record dot sits at the left under the top bar, and the countdown text is aligned
			// to its right with matching top and bottom edges.
			recordImageParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			recordImageParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			recordImageParam.addRule(RelativeLayout.BELOW, UPTOOLBAR_ID);
			
			recordTextParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			recordTextParam.addRule(RelativeLayout.ALIGN_TOP, RECORD_IMAGE_ID);
			recordTextParam.addRule(RelativeLayout.ALIGN_BOTTOM, RECORD_IMAGE_ID);
			recordTextParam.addRule(RelativeLayout.RIGHT_OF, RECORD_IMAGE_ID);
			
			RelativeLayout.LayoutParams timeParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			timeParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			timeParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
			
			viewLayout.addView(recordImage, recordImageParam);
			viewLayout.addView(recordText, recordTextParam);
			recordImage.setVisibility(View.INVISIBLE);
			recordText.setVisibility(View.INVISIBLE);
			
			// Created here so the QR-scan buttons can store the typed values before
			// CaptureActivity starts.
			addCameraInfoMap = new HashMap<String, String>();  //for add Camera information

			LayoutInflater factory = LayoutInflater.from(VideoView.this);
			toolbarView = factory.inflate(R.layout.videotoolbar, null);
			// The id lets the dit bar's ABOVE rule place the bar just over this toolbar.
			toolbarView.setId(TOOLBAR_VIEW_ID);
			RelativeLayout.LayoutParams toolbarParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			toolbarParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			
			viewLayout.addView(toolbarView, toolbarParam);
			
			// dit bar
			LayoutInflater factoryDit = LayoutInflater.from(VideoView.this);
			ditBarView = factoryDit.inflate(R.layout.dit_sensitivity_bar, null);
			RelativeLayout.LayoutParams ditbarParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			ditbarParam.addRule(RelativeLayout.ABOVE, TOOLBAR_VIEW_ID);
			
			// Listeners are wired before the bar is hidden and added, so they are ready by the
			// time the sensitivity button first shows it.
			ditBarClickListener();

			ditBarView.setVisibility(View.GONE);
			viewLayout.addView(ditBarView, ditbarParam);
			
			ditImage = new ImageView(this);
			ditImage.setId(DIT_IMAGE_ID);
			ditImage.setBackgroundResource(R.drawable.redpoint);
			
			ditImageParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			ditImageParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// Places the dit indicator under the record indicator, so the two never overlap.
			ditImageParam.addRule(RelativeLayout.BELOW, RECORD_IMAGE_ID);
			
			ditText = new TextView(this);
			ditText.setId(DIT_TEXT_ID);
			ditText.setTextColor(0xFFFF0000); // red text
			ditText.setText(getString(R.string.DIT_ON));
			
			ditTextParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			ditTextParam.addRule(RelativeLayout.ALIGN_TOP, DIT_IMAGE_ID);
			ditTextParam.addRule(RelativeLayout.ALIGN_BOTTOM, DIT_IMAGE_ID);
			ditTextParam.addRule(RelativeLayout.RIGHT_OF, DIT_IMAGE_ID);
			
			viewLayout.addView(ditImage, ditImageParam);
			viewLayout.addView(ditText, ditTextParam);
			ditImage.setVisibility(View.INVISIBLE);
			ditText.setVisibility(View.INVISIBLE);

			// Set after every child is added. enableToolbar and the findViewById calls below need
			// the inflated toolbars.
			setContentView(viewLayout);
			
			enableToolbar();
			btnHD = (ImageButton) upToolbarView.findViewById(R.id.imgBtnHD);
			btnVGA = (ImageButton) upToolbarView.findViewById(R.id.imgBtnVGA);
			btnQVGA = (ImageButton) upToolbarView.findViewById(R.id.imgBtnQVGA);
			
			// The camera commands run on a worker thread so the click returns at once. The
			// one-second sleep separates the visual-effect request from the framerate request. The
			// button images change right away, without waiting for a reply.
			btnHD.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							VideoView.this.manager.changeCameraParameter("set", "visual effect", "", "R=1#Q=4#B=256");
							
							// delay
							try
							{
								Thread.sleep(1000);
								VideoView.this.manager.changeCameraParameter("set", "framerate", "", "15");
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
					}).start();
					
					
					currentResolution = RESOLUTION_720P;
					btnHD.setBackgroundResource(R.drawable.hd_selected);
					btnVGA.setBackgroundResource(R.drawable.vga_default);
					btnQVGA.setBackgroundResource(R.drawable.qvga_default);
				}
			});
			
			// Clears the player's cached video before sending the same two requests as the HD
			// button.
			btnVGA.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							VideoView.rtpPlayer.clearVideoCache();
							VideoView.this.manager.changeCameraParameter("set", "visual effect", "", "R=1#Q=4#B=256");
							
							// delay
							try
							{
								Thread.sleep(1000);
								VideoView.this.manager.changeCameraParameter("set", "framerate", "", "15");
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
					}).start();
					
					currentResolution = RESOLUTION_VGA;
					btnHD.setBackgroundResource(R.drawable.hd_default);
					btnVGA.setBackgroundResource(R.drawable.vga_selected);
					btnQVGA.setBackgroundResource(R.drawable.qvga_default);
				}
			});
			
			// Clears the cache and sends its own visual-effect string, then the same 15 framerate
			// after one second.
			btnQVGA.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							VideoView.rtpPlayer.clearVideoCache();
							VideoView.this.manager.changeCameraParameter("set", "visual effect", "", "R=2#Q=4#B=0");
							
							// delay
							try
							{
								Thread.sleep(1000);
								VideoView.this.manager.changeCameraParameter("set", "framerate", "", "15");
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
					}).start();
					
					currentResolution = RESOLUTION_QVGA;
					btnHD.setBackgroundResource(R.drawable.hd_default);
					btnVGA.setBackgroundResource(R.drawable.vga_default);
					btnQVGA.setBackgroundResource(R.drawable.qvga_selected);
				}
			});
			
			ImageButton deviceListButton = (ImageButton) toolbarView.findViewById(R.id.devlst);
			deviceListButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					popDeviceList();
				}
			});

			// A snapshot needs video on, external storage mounted and frames playing. The worker
			// thread grabs the frame, encodes it as JPEG at quality 100, and writes
			// DCIM/IMG-date-time.jpg. A file with the same name from the same second is deleted
			// first.
			ImageButton screenShotButton = (ImageButton) toolbarView.findViewById(R.id.scrshot);
			screenShotButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (VideoView.this.videoIsOn)
					{
						if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
						{
							if (!VideoView.rtpPlayer.videoIsPlaying())
								Toast.makeText(getApplicationContext(), R.string.VIDEO_NOT_READY, Toast.LENGTH_SHORT).show();
							else
							{
								new Thread(new Runnable()
								{
									@Override
									public void run()
									{
										playScreenshotSound();
										byte[] screenData = rtpPlayer.catchBMPScreen();
										Bitmap bm = BitmapFactory.decodeByteArray(screenData, 0, screenData.length);
										ByteArrayOutputStream bytes = new ByteArrayOutputStream();  
										bm.compress(Bitmap.CompressFormat.JPEG, 100, bytes);  
										
										String imageDirStr = genImageDir();
										File imgDir = new File(imageDirStr);
										if (!imgDir.exists())
											imgDir.mkdir();
										File f = new File(imageDirStr + File.separator + genImageName());
										
										if (f.exists())
											f.delete();
										try
										{
											f.createNewFile();
											FileOutputStream fo = new FileOutputStream(f);       
											try
											{
												fo.write(bytes.toByteArray());
											}
											finally
											{
												fo.close();
											}
										}
										catch (IOException e)
										{
											// This runs on a worker thread, and a toast needs the main one.
											runOnUiThread(new Runnable()
											{
												@Override
												public void run()
												{
													Toast.makeText(getApplicationContext(), R.string.SCREENSHOT_FAIL, Toast.LENGTH_SHORT).show();
												}
											});
										}
									}
								}).start();
							}
						}
						else
						{
							Toast.makeText(getApplicationContext(), R.string.SD_CARD_NO_READY, Toast.LENGTH_SHORT).show();
						}
					}
				}
			});

			audioPlayButton = (ImageButton) toolbarView.findViewById(R.id.audioplay);
			audioPlayButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{

					// Flips the stored audio state and sends the new value in an "audio input" set
					// request. For example, with audio on it sends "0", stops local playback and
					// shows the off icon. The button then stays disabled until onMessageSuccess. A
					// send failure re-enables it and shows a toast.
					if (VideoView.this.audioMonitoringOpEnabled && VideoView.this.videoIsOn) // ignore click
																	// when video is
																	// off or previous op
																	// not completed
					{
						IPCData data = (IPCData) VideoView.this.getApplication();// votre class Application
						CameraSetting setting = data.getCameraSetting();
						boolean audioOn = setting.getAudioState();
						setting.setAudioState(!audioOn);
						
						String settingStr = "0";
						if (audioOn)
							settingStr = "0";
						else
							settingStr = "1";

						String msgData ="<?xml version=\"1.0\" encoding=\"utf-8\"?>"
								+ "<ipcam>"
								+ "<operation>"
								+ "<method>set</method>"
								+ "<name>audio input</name>"
								+ "<params>"
								+ "<value>" + settingStr + "</value>"
								+ "</params>"
								+ "</operation>"
								+ "</ipcam>";
						try
						{
							VideoView.this.manager.sendMessage("text/xml", msgData);
							VideoView.this.audioMonitoringOpEnabled = false;
							if (audioOn)
							{
								VideoView.rtpPlayer.stopPlayAudio();
								VideoView.this.audioPlayButton.setBackgroundResource(R.drawable.audioplayoff);
							}
							else
							{
								VideoView.rtpPlayer.startPlayAudio();
								VideoView.this.audioPlayButton.setBackgroundResource(R.drawable.audioplayon);
							}
						}
						catch (SipRunningException e)
						{
							VideoView.this.audioMonitoringOpEnabled = true;
							Toast.makeText(getApplicationContext(), getString(R.string.SETTING_FAIL), Toast.LENGTH_SHORT).show();
						}
					}
				}
			});

			audioSpeakButton = (ImageButton) toolbarView.findViewById(R.id.audiospeak);
			// Toggles sending microphone audio to the camera, and the icon, based on what the
			// player reports.
			audioSpeakButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (VideoView.this.videoIsOn)
					{
						if (VideoView.rtpPlayer.audioIsTransferring())
						{
							VideoView.this.audioSpeakButton.setBackgroundResource(R.drawable.audiooff);
							VideoView.rtpPlayer.stopTransferringAudio();
						}
						else
						{
							VideoView.this.audioSpeakButton.setBackgroundResource(R.drawable.audioon);
							VideoView.rtpPlayer.startTransferringAudio();
						}
					}
				}
			});
			
			// While recording, a click cancels the countdown, hides the indicator and stops the
			// file. Otherwise it sets up a new file with the camera's framerate, original size and
			// codec, and starts the one-second countdown only if that setup succeeds.
			final ImageButton recordButton = (ImageButton) toolbarView.findViewById(R.id.recordvideo);
			recordButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (VideoView.this.videoIsOn)
					{
						if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
						{
							int codecType = VideoView.rtpPlayer.getCodecType();
							if (VideoView.rtpPlayer.videoIsRecording())
							{
								if (refreshRecordUITimer != null)
								{
									refreshRecordUITimer.cancel();
									refreshRecordUITimer = null;
								}
								setRecordVideoUI(false);
								recordButton.setBackgroundResource(R.drawable.record);
								if (!VideoView.rtpPlayer.stopRecordingVideo())
									Toast.makeText(getApplicationContext(), R.string.RECORD_VIDEO_FAIL, Toast.LENGTH_SHORT).show();
							}
							else
							{
								String path = genVideoPath();
								int framerate = manager.getFramerate();
								CameraSetting setting = manager.getCurrentSetting();
								if (!VideoView.rtpPlayer.setVideoRecordingVideo(path, framerate,
										setting.getVideoOriginWidth(),
										setting.getVideoOriginHeight(), codecType))
									Toast.makeText(getApplicationContext(), R.string.RECORD_VIDEO_FAIL, Toast.LENGTH_SHORT).show();
								else
								{
									setRecordVideoUI(true);
									recordButton.setBackgroundResource(R.drawable.recording);
									VideoView.rtpPlayer.startRecordingVideo();
									refreshRecordUITimer = new Timer();
									refreshRecordUITimer.schedule(new TimerTask(){
										@Override
										public void run()
										{
											Message msg = new Message();
											msg.arg1 = UI_MSG_REFRESH_RECORD_COUNT;
											uiHandler.sendMessage(msg);
										}}, 0, REFRESH_RECORDING_VIDEO_PERIOD);
								}
							}
						}
					}
				}
			});
			
			presettingButton= (ImageButton)toolbarView.findViewById(R.id.presetting);
			presettingButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Presets open only for the MODEL_SUPPORT_PRESET platform. The request code
					// brings the choice back in onActivityResult.
					currentCameraIndex = manager.getActiveCameraIndex();
					if(currentCameraIndex<0)return;
					if ((devicePlatforms[currentCameraIndex]!= null)&&(devicePlatforms[currentCameraIndex].compareTo(MODEL_SUPPORT_PRESET)==0))
					    startActivityForResult(new Intent(VideoView.this, PresettingActivity.class), GlobalConfig.kRequestCodePresetting);
				}				
			});
			
			// Runs only while a camera is active. Turning dit off hides the bar and indicator and
			// sends "no" with the current sensitivity. Turning it on sends "yes" and shows the
			// indicator.
			btnDitSwitch = (ImageButton)toolbarView.findViewById(R.id.dit_switch);
			btnDitSwitch.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					currentCameraIndex = manager.getActiveCameraIndex();
					if (currentCameraIndex >= 0)
					{
						if (SipOperation.ditOn)
						{
							btnDitSwitch.setBackgroundResource(R.drawable.dit_off);
							SipOperation.ditOn = false;
							ditBarView.setVisibility(View.GONE);
							isDitBarVisible = false;
							
							manager.setDitConfig("no", SipOperation.ditSensitivity );
							
							hideDitUI();
						}
						else
						{
							btnDitSwitch.setBackgroundResource(R.drawable.dit_on);
							SipOperation.ditOn = true;
							
							manager.setDitConfig("yes", SipOperation.ditSensitivity );
							showDitUI();
						}
					}
				}				
			});
			
			// Opens or closes the sensitivity bar, but only while dit is on for an active camera.
			btnDitSensitivity= (ImageButton)toolbarView.findViewById(R.id.dit_sensitivity);
			btnDitSensitivity.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					currentCameraIndex = manager.getActiveCameraIndex();
					if (currentCameraIndex >= 0)
					{
						if (SipOperation.ditOn == true)
						{
							if (isDitBarVisible)
							{
								ditBarView.setVisibility(View.GONE);
								isDitBarVisible = false;
							}
							else
							{
								ditBarView.setVisibility(View.VISIBLE);
								isDitBarVisible = true;
							}
						}
					}
				}				
			});

			// Confirms, then stops recording, playback, audio and talk-back, marks a logout close
			// and asks the camera to close. onCameraClosed finishes the exit and cancels
			// exitTimer. If that reply is missing, the timer fires after 5 s. If the close request
			// throws, the app is torn down at once.
			ImageButton exitButton = (ImageButton) toolbarView.findViewById(R.id.exitvideo);
			exitButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					VideoView.this.homeClickFlag = false;

					if (VideoView.this.currentState != STATE_IN_CLOSE)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(VideoView.this);
						builder.setMessage(VideoView.this.getString(R.string.SURE_TO_EXIT));
						builder.setPositiveButton(VideoView.this.getString(R.string.OK), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								try
								{
									if (refreshRecordUITimer != null)
									{
										refreshRecordUITimer.cancel();
										refreshRecordUITimer = null;
									}
									if (VideoView.rtpPlayer.videoIsRecording())
									{
										if (!VideoView.rtpPlayer.stopRecordingVideo())
											Toast.makeText(getApplicationContext(), R.string.RECORD_VIDEO_FAIL, Toast.LENGTH_SHORT).show();
									}
									setRecordVideoUI(false);
									
									VideoView.this.videoIsOn = false;
									VideoView.this.stopRefreshSignal();
									VideoView.this.resetUI();
									
									if (VideoView.rtpPlayer.videoIsPlaying())
										VideoView.rtpPlayer.stopPlayVideo();
									if (VideoView.rtpPlayer.audioIsPlaying())
										VideoView.rtpPlayer.stopPlayAudio();
									if (VideoView.rtpPlayer.audioIsTransferring())
										VideoView.rtpPlayer.stopTransferringAudio();
									VideoView.this.operationType = OPERATION_TYPE_LOGOUT;
									VideoView.this.currentState = STATE_IN_CLOSE;
									VideoView.this.manager.closeCurrentCamera();
	
									exitTimer = new Timer();
									exitTimer.schedule(new TimerTask(){
										@Override
										public void run()
										{
											Message msg = new Message();
											byeMessagehandler.sendMessage(msg);
										}
									}, EXIT_BYE_TIMEOUT_IN_MS);

								}
								catch (SipRunningException e)
								{
									Toast.makeText(getApplicationContext(), R.string.CLOSE_CAMERA_FAIL, Toast.LENGTH_SHORT).show();
									manager.unInit();
									rtpPlayer = null;
									finish();
									android.os.Process.killProcess(android.os.Process.myPid());
								}
								catch (SipSettingException e)
								{
									Toast.makeText(getApplicationContext(), R.string.CLOSE_CAMERA_FAIL, Toast.LENGTH_SHORT).show();
									manager.unInit();
									rtpPlayer = null;
									finish();
									android.os.Process.killProcess(android.os.Process.myPid());
								}
							}
						});
						builder.setNegativeButton(VideoView.this.getString(R.string.CANCEL), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								VideoView.this.homeClickFlag = true;
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
	
				}
			});
			// Player events reach this activity, and other screens can get the same player from
			// the application object.
			rtpPlayer.setUIController(this);
			exchangeData.setCurrentPlayer(rtpPlayer);
			
			DisplayMetrics metric = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metric);
			screenWidth = metric.widthPixels;
			screenHeight = metric.heightPixels;
			
			// The player's static size fields take the full display size in pixels.
			RtpPlayer.width = screenWidth;
			RtpPlayer.height = screenHeight;
	
			// setController routes the manager's callbacks, such as onCameraOpened, to this
			// activity.
			this.manager = exchangeData.getConnectionManager();
			this.manager.setController(this);
	
			this.deviceNames = this.manager.getDeviceNames();
			this.deviceNumbers = this.manager.getDeviceNumbers();
			this.devicePlatforms = this.manager.getDevicePlatforms();
			this.deviceFirmwares = this.manager.getDeviceFirmwares();
			
			Resources res = getResources();
			// Image the player shows when no video is drawn.
			Bitmap bmp = ((BitmapDrawable) res.getDrawable(R.drawable.bg2)).getBitmap();
			rtpPlayer.setBackgroundBitMap(bmp);
			
			// With no devices nothing opens. With exactly one device it opens directly if online
			// and its OEM check passes. With more than one device the list is shown.
			if (deviceNumbers.length != 0)
			{
				if (deviceNumbers.length == 1)
				{
					if (this.manager.deviceIsOnline(0))
					{
						if (!this.manager.deviceOEMIsOK(0))
						{
							Toast.makeText(getApplicationContext(), R.string.WRONG_OEMID, Toast.LENGTH_SHORT).show();
							return;
						}
						try
						{
							// The waiting dialog goes up before openCamera. onCameraOpened or
							// onReceiveError later dismisses it.
							displayPromptDialog();
							selectedIndex = 0;
							this.manager.openCamera(0);
						}
						catch (SipSettingException | SipRunningException | SoapException e)
						{
							Toast.makeText(getApplicationContext(), getString(R.string.Open_camera_fail), Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						Toast.makeText(getApplicationContext(), getString(R.string.Device_not_online), Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					popDeviceList();
				}
			}
			activityCreated = true;
			
			// A bulletin from the manager is shown once in a plain dialog with no buttons.
			String bulletinMsg = this.manager.getBulletinMessage();
			if(bulletinMsg!=null)
			{
				android.app.AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
			    dlgBuilder.setMessage(bulletinMsg);
			    dlgBuilder.create().show();
			}
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, ITEM_ID_DEVICE_LIST, DEVICE_LIST_INDEX, R.string.DEVICE_LIST);
		menu.add(Menu.NONE, ITEM_ID_SCREENSHOT, SCREENSHOT_INDEX, R.string.SCREENSHOT);
		menu.add(Menu.NONE, ITEM_ID_RECORD_VIDEO, RECORD_VIDEO_INDEX, R.string.RECORDING_VIDEO);
		menu.add(Menu.NONE, ITEM_ID_SETTING, SETTING_INDEX, R.string.SETTING);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return true;
	}
	
	
	/**
	 * Date.getYear counts from 1900 and getMonth from 0, hence the +1900 and +1. The result looks
	 * like DCIM/REC-YYYYMMDD-HHMMSS.mp4 on external storage, so two recordings started in the same
	 * second get the same path.
	 */
	private String genVideoPath()
	{
		Date date = new Date();
		String yearStr = "" + (date.getYear() + 1900);
		String monthStr = String.format("%02d", date.getMonth()+1);
		String dayStr = String.format("%02d", date.getDate());
		String hourStr = String.format("%02d", date.getHours());
		String minuteStr = String.format("%02d", date.getMinutes());
		String secondStr = String.format("%02d", date.getSeconds());
		String path = Environment.getExternalStorageDirectory() + "/DCIM/REC-" + yearStr + monthStr + dayStr + "-" + hourStr + minuteStr + secondStr + ".mp4";
		return path;
	}
	
	/**
	 * Directory for snapshots; the snapshot code creates it if it does not exist.
	 */
	private String genImageDir()
	{
		String path = Environment.getExternalStorageDirectory() + "/DCIM";
		return path;
	}
	
	/**
	 * Same timestamp scheme as genVideoPath with an IMG- prefix and .jpg, which makes the name
	 * unique only to the second.
	 */
	private String genImageName()
	{
		Date date = new Date();
		String yearStr = "" + (date.getYear() + 1900);
		String monthStr = String.format("%02d", date.getMonth()+1);
		String dayStr = String.format("%02d", date.getDate());
		String hourStr = String.format("%02d", date.getHours());
		String minuteStr = String.format("%02d", date.getMinutes());
		String secondStr = String.format("%02d", date.getSeconds());
		String name = "IMG-" + yearStr + monthStr + dayStr + "-" + hourStr + minuteStr + secondStr + ".jpg";
		return name;
	}
	
	/**
	 * Turning the indicator on resets the countdown to 300 s and shows "05:00". Turning it off
	 * only hides the views and leaves the count unchanged.
	 */
	private void setRecordVideoUI(boolean enabled)
	{
		if (enabled)
		{
			recordVideoCount = RECORDING_VIDEO_TIMEOUT_IN_S;
			String countStr = String.format("%02d:%02d", recordVideoCount/60, recordVideoCount%60);
			recordText.setText(countStr);
			
			recordImage.setVisibility(View.VISIBLE);
			recordText.setVisibility(View.VISIBLE);
		}
		else
		{
			recordImage.setVisibility(View.INVISIBLE);
			recordText.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Decrements first, then formats minutes:seconds, so a count of 125 becomes 124 and shows
	 * "02:04".
	 */
	private void updateRecordUI()
	{
		recordVideoCount--;
		String countStr = String.format("%02d:%02d", recordVideoCount/60, recordVideoCount%60);
		recordText.setText(countStr);
	}
	
	private void enableTimeText()
	{
	}
	
	private void disableTimeText()
	{
	}
	
	/**
	 * Starts a new clock timer each call (delay 0, period 1 s) and posts to timeHandler, because
	 * TimerTask threads cannot touch views. It then shows both toolbars.
	 */
	private void enableToolbar()
	{
		timeTimer = new Timer();
		timeTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				Message msg = new Message();
				timeHandler.sendMessage(msg);
			}}, 0, 1000);
		toolbarView.setVisibility(View.VISIBLE);
		upToolbarView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Cancels the clock and hides both toolbars and the dit bar. The record and dit indicators
	 * stay as they are.
	 */
	private void disableToolbar()
	{
		if (timeTimer != null)
		{
			timeTimer.cancel();
			timeTimer = null;
		}
		toolbarView.setVisibility(View.INVISIBLE);
		upToolbarView.setVisibility(View.INVISIBLE);
		ditBarView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * The bottom toolbar's visibility stands for both bars, since enable and disable change them
	 * together.
	 */
	private boolean toolbarEnabled()
	{
		int state = toolbarView.getVisibility();
		return (state == View.VISIBLE);
	}
	
	private void updateDateUI()
	{
		Date date = new Date();
		String dateStr = String.format("%02d:%02d:%02d", date.getHours(), date.getMinutes(), date.getSeconds());
		timeText.setText(dateStr);
	}
	/**
	 * Menu copies of the toolbar actions. The screenshot entry checks only storage and playback,
	 * and recording checks for an active camera and a non-negative codec type in place of
	 * videoIsOn.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		switch (itemId)
		{
		case ITEM_ID_DEVICE_LIST:
		{
			popDeviceList();
			break;
		}
		case ITEM_ID_SCREENSHOT:
		{
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				if (!rtpPlayer.videoIsPlaying())
					Toast.makeText(getApplicationContext(), R.string.VIDEO_NOT_READY, Toast.LENGTH_SHORT).show();
				else
				{
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							playScreenshotSound();
							byte[] screenData = rtpPlayer.catchBMPScreen();
							Bitmap bm = BitmapFactory.decodeByteArray(screenData, 0, screenData.length);
							ByteArrayOutputStream bytes = new ByteArrayOutputStream();  
							bm.compress(Bitmap.CompressFormat.JPEG, 100, bytes);  
							
							String imageDirStr = genImageDir();
							File imgDir = new File(imageDirStr);
							if (!imgDir.exists())
								imgDir.mkdir();
							File f = new File(imageDirStr + File.separator + genImageName());
							
							if (f.exists())
								f.delete();
							try
							{
								f.createNewFile();
								FileOutputStream fo = new FileOutputStream(f);       
								try
								{
									fo.write(bytes.toByteArray());
								}
								finally
								{
									fo.close();
								}
							}
							catch (IOException e)
							{
								// This runs on a worker thread, and a toast needs the main one.
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										Toast.makeText(getApplicationContext(), R.string.SCREENSHOT_FAIL, Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}).start();
				}
			}
			else
			{
				Toast.makeText(getApplicationContext(), R.string.SD_CARD_NO_READY, Toast.LENGTH_SHORT).show();
			}
			break;
		}
		case ITEM_ID_SETTING:
		{
			popSettingView();
			break;
		}
		case ITEM_ID_RECORD_VIDEO:
		{
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				int camIndex = manager.getActiveCameraIndex();
				int codecType = VideoView.rtpPlayer.getCodecType();
				if (camIndex < 0 || codecType < 0)
					Toast.makeText(getApplicationContext(), R.string.VIDEO_NOT_READY, Toast.LENGTH_SHORT).show();
				else if (VideoView.rtpPlayer.videoIsRecording())
				{
					if (refreshRecordUITimer != null)
					{
						refreshRecordUITimer.cancel();
						refreshRecordUITimer = null;
					}
					setRecordVideoUI(false);
					if (!VideoView.rtpPlayer.stopRecordingVideo())
						Toast.makeText(getApplicationContext(), R.string.RECORD_VIDEO_FAIL, Toast.LENGTH_SHORT).show();
				}
				else
				{
					String path = genVideoPath();
					int framerate = manager.getFramerate();
					CameraSetting setting = manager.getCurrentSetting();
					if (!VideoView.rtpPlayer.setVideoRecordingVideo(path, framerate,
							setting.getVideoOriginWidth(),
							setting.getVideoOriginHeight(), codecType))
						Toast.makeText(getApplicationContext(), R.string.RECORD_VIDEO_FAIL, Toast.LENGTH_SHORT).show();
					else
					{
						setRecordVideoUI(true);
						VideoView.rtpPlayer.startRecordingVideo();
						refreshRecordUITimer = new Timer();
						refreshRecordUITimer.schedule(new TimerTask(){
							@Override
							public void run()
							{
								Message msg = new Message();
								msg.arg1 = UI_MSG_REFRESH_RECORD_COUNT;
								uiHandler.sendMessage(msg);
							}}, 0, REFRESH_RECORDING_VIDEO_PERIOD);
					}
				}
			}
			else
			{
				Toast.makeText(getApplicationContext(), R.string.SD_CARD_NO_READY, Toast.LENGTH_SHORT).show();
			}
			break;
		}
		default:
			break;
		}
		return true;
	}

	
	@Override
	public void onOptionsMenuClosed(Menu menu)
	{
		super.onOptionsMenuClosed(menu);
		// Closing the options menu cancels the clock timer, so the time text stops updating until
		// enableToolbar runs again.
		if (timeTimer != null)
		{
			timeTimer.cancel();
			timeTimer = null;
		}
		disableTimeText();
	}
	
	 
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
			switch (event.getAction())
			{
			// Only the one-finger up event is treated as a pan. Multi-finger ends are left to the
			// scale detector.
			case MotionEvent.ACTION_DOWN:
				startX = event.getX();
				startY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
			{
				endX = event.getX();
				endY = event.getY();
				
				int nPoints = event.getPointerCount();

				if(nPoints == 1)
				{
					double disOffset = Math.sqrt((endX - startX) * (endX - startX) + (endY - startY) * (endY - startY));
					String actionString, valueString;
					// Movement under 10 px counts as a tap even if ACTION_MOVE events arrived.
					if (disOffset < 10) // to allow some offset
						isMoved = false;
					if (isMoved)
					{
						if (videoIsOn)
						{
							float xOffset = endX - startX;
							float yOffset = endY - startY;
							float xDiff;
							float yDiff;
							xDiff = (xOffset < 0) ? (xOffset * -1) : xOffset;
							yDiff = (yOffset < 0) ? (yOffset * -1) : yOffset;
							// one step per fifth of the longer screen side
							float normalizationLength = ((this.screenWidth > this.screenHeight) ? this.screenWidth : this.screenHeight) / 5.0f;
							
							if (xDiff > yDiff) // horizontal move
							{
								if (xOffset < 0) // move right
									actionString = "right";
								else
									actionString = "left";
								valueString = (int) ((xDiff / normalizationLength) + 1) + "";
							}
							else
							// vertical move
							{
								if (yOffset < 0) // move bottom
									actionString = "bottom";
								else
									actionString = "top";
								valueString = (int) ((yDiff / normalizationLength) + 1) + "";
							}
							this.isMoved = false;
							// When the request is accepted, the waiting dialog and timeout start.
							// onCameraParameterChanged or onReceiveError ends them.
							boolean success = this.manager.changeCameraParameter("set", "pan", actionString, valueString);
							if (success)
							{
								displayPromptDialog();
								startTimer();
							}
						}
					}
				}
				break;
			}
			case MotionEvent.ACTION_MOVE:
				this.isMoved = true;
				break;
			default:
				this.isMoved = false;
			}
	        
	        // The gesture result is computed in its own statement so the scale detector also sees
	        // every event. A plain || would skip it whenever the first detector returned true.
	        boolean gesture = detector.onTouchEvent(event);
	        return scaleDetector.onTouchEvent(event) || gesture;
	}

	/**
	 * Settings dialog with two checkboxes bound to the shared player. Audio monitoring sends an
	 * "audio input" request like the toolbar button, and talk-back starts or stops microphone
	 * transfer. Both boxes undo a change when video is not playing.
	 */
	private void popSettingView()
	{
		LayoutInflater factory = LayoutInflater.from(VideoView.this);
		View dlgView = factory.inflate(R.layout.setting, null);
	    android.app.AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
	    dlgBuilder.setView(dlgView);
	    dlgBuilder.setTitle(R.string.SETTING);
	    dlgBuilder.setPositiveButton(R.string.BACK, new DialogInterface.OnClickListener()
	    {

			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				

			}
	    }	
	    );
	    
	    final CheckBox audioCheckBox = (CheckBox) dlgView.findViewById(R.id.audioCheckBox);
	    final CheckBox speakingBox = (CheckBox) dlgView.findViewById(R.id.speakingBox);

		IPCData data = (IPCData) getApplication();// votre class Application
		CameraSetting setting = data.getCameraSetting();
		
		// With no stored setting, a new CameraSetting supplies the initial checkbox state.
		if (setting == null)
			setting = new CameraSetting();
		boolean audioState = (setting.getAudioState());
		audioCheckBox.setChecked(audioState);
		audioCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (VideoView.this.audioMonitoringOpEnabled)
				{
					if (!rtpPlayer.videoIsPlaying())
						audioCheckBox.setChecked(!isChecked);
					else
					{
						IPCData exData = (IPCData) getApplication();// votre class Application
						RtpPlayer player = exData.getCurrentPlayer();
						CameraSetting setting = exData.getCameraSetting();
	
						VideoView.this.audioMonitoringOpEnabled = false;
						setting.setAudioState(isChecked);
						if (player != null)
						{
							if (isChecked)
							{
								if (!player.audioIsPlaying())
									player.startPlayAudio();
							}
							else
							{
								if (player.audioIsPlaying())
									player.stopPlayAudio();
							}
						}
						String data = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
								"<ipcam>" +
								"<operation>" +
								"<method>set</method>" +
								"<name>audio input</name>" +
								"<params>" +
								"<value>" +
								(isChecked ? "1" : "0") +
								"</value>" +
								"</params>" +
								"</operation>" +
								"</ipcam>";
						try
						{
							VideoView.this.manager.sendMessage("text/xml", data);
						}
						catch (SipRunningException e)
						{
							VideoView.this.audioMonitoringOpEnabled = true;
							Toast.makeText(getApplicationContext(), getString(R.string.SETTING_FAIL), Toast.LENGTH_SHORT).show();
						}
					}
				}
				else
					audioCheckBox.setChecked(!isChecked);
			}
		});
		
		speakingBox.setChecked(VideoView.rtpPlayer.audioIsTransferring());
		speakingBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				IPCData data = (IPCData) getApplication();// votre class Application
				RtpPlayer player = data.getCurrentPlayer();
				
				if (!player.videoIsPlaying())
					speakingBox.setChecked(!isChecked);
				else if (isChecked)
				{
					if (!player.audioIsTransferring())
					{
						if(!player.startTransferringAudio())
							Toast.makeText(getApplicationContext(), R.string.AUDIO_INIT_FAIL, Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					if (player.audioIsTransferring())
						player.stopTransferringAudio();
				}
			}
	    }	
	    );
	    
	    AlertDialog dialog =  dlgBuilder.create();
	    dialog.show();
	    // The dialog is sized to a square 62.5% of the screen width, for example 450×450 px on a
	    // 720 px wide screen.
	    dialog.getWindow().setLayout((int) (screenWidth * 0.625), (int) (screenWidth * 0.625));

	}
	/**
	 * Lists each device by name, or by number when the name is null or empty, with "(Off)  " in
	 * front of offline ones. The active camera is pre-checked, but selectedIndex starts at −1 and
	 * changes only on a tap, so OK without a tap shows Select_a_device.
	 */
	private void popDeviceList()
	{
		this.selectedIndex = -1;
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(VideoView.this);
		builder.setTitle(getString(R.string.USER_LIST_TITLE));

		String[] displayArray = new String[deviceNumbers.length];
		for (int i = 0; i < deviceNumbers.length; i++)
		{
			if (deviceNames[i] == null || deviceNames[i].equals(""))
			{
				displayArray[i] = deviceNumbers[i];
				if(!this.manager.deviceIsOnline(i))
					displayArray[i] = "(Off)  " + displayArray[i];
			}
			else
			{
				displayArray[i] = deviceNames[i];
				if(!this.manager.deviceIsOnline(i))
					displayArray[i] = "(Off)  " + displayArray[i];
			}
		}
		int checkedIndex = this.manager.getActiveCameraIndex();
		builder.setSingleChoiceItems(displayArray, checkedIndex, new DialogInterface.OnClickListener()
		{
	        public void onClick(DialogInterface dialog, int item)
	        {
	        	VideoView.this.selectedIndex = item;
	        }
	    });
		builder.setPositiveButton(this.getString(R.string.OK), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// OK does nothing while an open or close is already pending.
				if (VideoView.this.currentState == STATE_IN_OPEN || VideoView.this.currentState == STATE_IN_CLOSE)
					return;
				
				if (selectedIndex < 0)
				{
					Toast.makeText(VideoView.this, getString(R.string.Select_a_device), Toast.LENGTH_SHORT).show();
					return;
				}
				else if (!VideoView.this.manager.deviceIsOnline(selectedIndex))
			    {
					Toast.makeText(VideoView.this, getString(R.string.Device_not_online), Toast.LENGTH_SHORT).show();
					return;
			    }
				else if (!VideoView.this.manager.deviceOEMIsOK(selectedIndex))
				{
					Toast.makeText(getApplicationContext(), R.string.WRONG_OEMID, Toast.LENGTH_SHORT).show();
					return;
				}
				// Picking the active camera again does nothing. With no active camera the choice
				// opens directly with the waiting dialog and timeout.
				int activeCamera = VideoView.this.manager.getActiveCameraIndex();
				if (activeCamera == selectedIndex)
				{
					if (activeCamera < 0)
					{
						Toast.makeText(VideoView.this, getString(R.string.Select_a_device), Toast.LENGTH_SHORT).show();
					}
					return;
				}
				else if (selectedIndex < 0)
				{
					Toast.makeText(VideoView.this, getString(R.string.Select_a_device), Toast.LENGTH_SHORT).show();
					return;
				}
				else if (activeCamera < 0)
				{
					displayPromptDialog();
					currentState = STATE_IN_OPEN; 

					try
					{
						VideoView.this.manager.openCamera(selectedIndex);
					}
					catch (SipSettingException | SipRunningException | SoapException e)
					{
						dismissPromptDialog();
						Toast.makeText(getApplicationContext(), R.string.Open_camera_fail, Toast.LENGTH_SHORT).show();
					}
					startTimer();
					return;
				}
				// To switch cameras, playback and recording stop and the UI resets. nextIndex
				// remembers the new choice, and the current camera is closed as CHANGE_CAMERA, so
				// onCameraClosed opens nextIndex.
				rtpPlayer.stopPlayVideo();
				rtpPlayer.stopPlayAudio();
				nextIndex = selectedIndex;
				resetUI();
				
				if (refreshRecordUITimer != null)
				{
					refreshRecordUITimer.cancel();
					refreshRecordUITimer = null;
				}
				if (rtpPlayer.videoIsRecording())
				{
					if (!rtpPlayer.stopRecordingVideo())
						Toast.makeText(getApplicationContext(), R.string.RECORD_VIDEO_FAIL, Toast.LENGTH_SHORT).show();
				}
				setRecordVideoUI(false);
				
				operationType = OPERATION_TYPE_CHANGE_CAMERA;
				try
				{
					displayPromptDialog();
					VideoView.this.currentState = STATE_IN_CLOSE;
					VideoView.this.manager.closeCurrentCamera();
					startTimer();
				}
				catch (SipRunningException e)
				{
					VideoView.this.currentState = STATE_IN_CLOSE;
					VideoView.this.operationType = -1;
					stopTimer();
					startTimer();
					
					Toast.makeText(getApplicationContext(), R.string.Open_camera_fail, Toast.LENGTH_SHORT).show();
					try
					{
						manager.logout();
					}
					catch (org.apache.http.client.ClientProtocolException e1)
					{

					}
					catch (IOException e1)
					{

					}
					manager.unInit();
					finish();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
				catch (SipSettingException e)
				{
					VideoView.this.currentState = STATE_IN_CLOSE;
					VideoView.this.operationType = -1;
					stopTimer();
					startTimer();
					
					Toast.makeText(getApplicationContext(), R.string.Open_camera_fail, Toast.LENGTH_SHORT).show();
					try
					{
						manager.logout();
					}
					catch (org.apache.http.client.ClientProtocolException e1)
					{

					}
					catch (IOException e1)
					{

					}
					manager.unInit();
					finish();
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		});
		
		// Asks for confirmation, then refuses to remove the active camera or the only device.
		// Otherwise RemoveCameraThread runs behind a waiting dialog and reports through
		// messageHandler.
		builder.setNeutralButton(R.string.DELETE_CAMERA, new DialogInterface.OnClickListener()
		{
			@Override
	        public void onClick(DialogInterface dialog, int which)
	        {
		    	android.app.AlertDialog.Builder builder = new AlertDialog.Builder(VideoView.this);
				builder.setMessage(VideoView.this.getString(R.string.CONFIRM_REMOVE_CAMERA));
				builder.setPositiveButton(VideoView.this.getString(R.string.OK), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (selectedIndex >= 0)
						{
							if (manager.getActiveCameraIndex() == selectedIndex)
							{
								Toast.makeText(getApplicationContext(), R.string.CANNOT_REMOVE_CURRENT_DEVICE, Toast.LENGTH_SHORT).show();
							}
							else if (deviceNumbers.length == 1)
							{
								Toast.makeText(getApplicationContext(), R.string.CANNOT_REMOVE_THE_ONLY_DEVICE, Toast.LENGTH_SHORT).show();
							}
							else
							{
								promptDialog = ProgressDialog.show(VideoView.this, "", VideoView.this.getString(R.string.WAITING), true);
								Thread thread = new Thread(new RemoveCameraThread());
								thread.start();
							}
						}
						else
						{
							Toast.makeText(getApplicationContext(), R.string.Select_a_device, Toast.LENGTH_SHORT).show();
						}
					}

				});
				builder.setNegativeButton(VideoView.this.getString(R.string.CANCEL), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						selectedIndex = -1;
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
	        }
	    });
		
		// Add-camera dialog. OK rejects an empty serial or code before AddCameraThread runs. Scan
		// QR keeps the typed values in addCameraInfoMap and sets shouldRecoverFromSleep, and
		// onActivityResult reopens the dialog.
		builder.setNegativeButton(R.string.ADD_CAMERA, new DialogInterface.OnClickListener()
		{
			@Override
	        public void onClick(DialogInterface dialog, int which)
	        {
				LayoutInflater factory = LayoutInflater.from(VideoView.this);
				View dlgView = factory.inflate(R.layout.addcameraview, null);
			    android.app.AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(VideoView.this);
				serialNoEdit = (EditText) dlgView.findViewById(R.id.ADD_CAMERA_SERIAL_NUMBER_EDITOR);
				verifyNoEdit = (EditText) dlgView.findViewById(R.id.ADD_CAMERA_VERIFY_CODE);
			    dlgBuilder.setView(dlgView);
			    dlgBuilder.setTitle(R.string.ENTER_VERIFY_CODE);
			    dlgBuilder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener()
			    {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						serialNo = serialNoEdit.getText().toString();
						verifyNo = verifyNoEdit.getText().toString();
						if (serialNo == null || serialNo.length() < 1)
						{
							Toast.makeText(getApplicationContext(), R.string.EMPTY_DEVICE_NUMBER, Toast.LENGTH_SHORT).show();
						}
						else if (verifyNo == null || verifyNo.length() < 1)
						{
							Toast.makeText(getApplicationContext(), R.string.EMPTY_VERIFICATION_CODE, Toast.LENGTH_SHORT).show();
						}
						else
						{
							promptDialog = ProgressDialog.show(VideoView.this, "", VideoView.this.getString(R.string.WAITING), true);
							Thread thread = new Thread(new AddCameraThread());
							thread.start();
						}
					}

			    }	
			    );
			    dlgBuilder.setNegativeButton(R.string.SCAN_QR_CODE, new DialogInterface.OnClickListener()
			    {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						serialNo = serialNoEdit.getText().toString();
						verifyNo = verifyNoEdit.getText().toString();
						VideoView.this.shouldRecoverFromSleep = true;
						
						VideoView.this.addCameraInfoMap.put(GlobalConfig.kEquipNo, serialNo);
						VideoView.this.addCameraInfoMap.put(GlobalConfig.kVerCode, verifyNo);
						Intent intent = new Intent();
						intent.setClass(getApplicationContext(), CaptureActivity.class);	
						startActivityForResult(intent, GlobalConfig.kRequestCodeScanQR);
					}
			    }
			    );
			    AlertDialog alert = dlgBuilder.create();
			    alert.show();
	        }
	    });
		
		AlertDialog alert = builder.create();
	    alert.show();
	    alert.getWindow().setLayout((int) (screenWidth * 0.625), (int) (screenWidth * 0.625));
	}
	
	
	/**
	 * Asks for the video decrypt key and recurses on each wrong key. For example, with 0 failures,
	 * three wrong keys bring the count to 3, and the next call resets it and closes the camera. An
	 * accepted key feeds the returned key bytes and the session details into the player and starts
	 * playback.
	 */
	private void verifyVideoPassword()
	{
		if (this.passwordFailCount >= 3)
		{
			this.passwordFailCount = 0;
			try
			{
				stopTimer();
				Toast.makeText(this, getString(R.string.VIDEO_KEY_ENTER_TOO_MANY_TIMES), Toast.LENGTH_LONG).show();
				startTimer();
				this.manager.closeCurrentCamera();
			}
			catch (SipRunningException e1)
			{
				stopTimer();
				VideoView.this.currentState = STATE_BLANK;
			}
			catch (SipSettingException e)
			{
				stopTimer();
				VideoView.this.currentState = STATE_BLANK;
			}
			this.operationType = OPERATION_TYPE_NONE;
		}
		else
		{
			LayoutInflater factory = LayoutInflater.from(VideoView.this);
			View dlgView = factory.inflate(R.layout.enterpasswordview, null);
		    android.app.AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		    videoPasswordEdit = (EditText) dlgView.findViewById(R.id.ENTERED_PASSWORD);
		    dlgBuilder.setView(dlgView);
		    dlgBuilder.setTitle(R.string.ENTER_VIDEO_DECRYPT_KEY);
		    dlgBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
		    {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					String videoPassword = VideoView.this.videoPasswordEdit.getText().toString();
					// A null result means the key was rejected. Otherwise the returned bytes go to
					// setVideoPassword with the manager's encryption type.
					byte[] outPassword = VideoView.this.manager.authenVideoPassword(videoPassword);
					
					if (outPassword != null)
					{
						try
						{
							passwordFailCount = 0;
							String rtpVideoIp = manager.getDstRtpVideoIp();
							int rtpVideoPort = manager.getDstRtpVideoPort();
							String rtpAudioIp = manager.getDstRtpAudioIp();
							int rtpAudioPort = manager.getDstRtpAudioPort();

							VideoView.rtpPlayer.resetConnectonInfo();
							VideoView.rtpPlayer.setAudioIpAndPort(rtpAudioIp, rtpAudioPort);
							VideoView.rtpPlayer.setVideoIpAndPort(rtpVideoIp, rtpVideoPort);
							VideoView.rtpPlayer.setLocalAudioIpAndPort(manager.getLocalIp(), manager.getLocalAudioPort());
							VideoView.rtpPlayer.setLocalVideoIpAndPort(manager.getLocalIp(), manager.getLocalVideoPort());
							currentFramerate = manager.getFramerate();
							VideoView.rtpPlayer.setCallId(manager.getSessionCallId());
							VideoView.rtpPlayer.setVideoPassword(outPassword, manager.getVideoEncryptType());
							VideoView.rtpPlayer.setSessionId(manager.getSessionId());
			   				startRefreshSignal();
							if (!VideoView.rtpPlayer.videoIsPlaying())
								VideoView.rtpPlayer.startPlayVideo();
							if (!VideoView.rtpPlayer.audioIsPlaying())
								VideoView.rtpPlayer.startPlayAudio();
						}
						catch(InvalidNetArgumentException e)
						{
							if (VideoView.rtpPlayer.videoIsPlaying())
								VideoView.rtpPlayer.stopPlayVideo();
							if (VideoView.rtpPlayer.audioIsPlaying())
								VideoView.rtpPlayer.stopPlayAudio();
	
							android.app.AlertDialog.Builder builder = null;
							try
							{
								resetUI();
								stopRefreshSignal();
								VideoView.this.manager.closeCurrentCamera();
								
							}
							catch (SipRunningException e1)
							{
								builder = new AlertDialog.Builder(VideoView.this);
								builder.setMessage(VideoView.this.getString(R.string.OPEN_CAMERA_FAIL));
								builder.setPositiveButton(VideoView.this.getString(R.string.OK), new DialogInterface.OnClickListener()
								{
							
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
							
									}
								});
								AlertDialog alert = builder.create();
								alert.show();
								alert.getWindow().setLayout((int) (screenWidth * 0.625), (int) (screenWidth * 0.625));
							}
							catch (SipSettingException e1)
							{
								builder = new AlertDialog.Builder(VideoView.this);
								builder.setMessage(VideoView.this.getString(R.string.OPEN_CAMERA_FAIL));
								builder.setPositiveButton(VideoView.this.getString(R.string.OK), new DialogInterface.OnClickListener()
								{
							
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
							
									}
								});
								AlertDialog alert = builder.create();
								alert.show();
								alert.getWindow().setLayout((int) (screenWidth * 0.625), (int) (screenWidth * 0.625));
							}
						}
						catch (PlayerSettingException e)
						{
							new AlertDialog.Builder(VideoView.this).setMessage(R.string.OPEN_CAMERA_FAIL)
									.setPositiveButton(R.string.OK, null).show();
						}
					}
					else
					{
						passwordFailCount++;
						verifyVideoPassword();
					}
				}
		    });
		    AlertDialog alert = dlgBuilder.create();
		    alert.show();
		}
	}
    /**
     * Turns "a.b.c" into a*10000 + b*100 + c, so "1.0.5" gives 10005 and "1.1.0" gives 10100. It
     * needs exactly two dots and numeric parts: a missing dot makes substring throw, and
     * non-digits throw NumberFormatException. Parts of 100 or more spill into the next field.
     */
    private int firmwareStrToInt(String firmwareStr)
    {
    	int chStart = 0;
    	int chEnd = firmwareStr.indexOf(".", chStart);
    	int verNum1 = Integer.parseInt(firmwareStr.substring(chStart, chEnd));
    	chStart = chEnd+1;
    	chEnd = firmwareStr.indexOf(".", chStart);
    	int verNum2 = Integer.parseInt(firmwareStr.substring(chStart, chEnd));
    	int verNum3 = Integer.parseInt(firmwareStr.substring(chEnd+1));
    	
    	return verNum1 * 10000 + verNum2 * 100 + verNum3;
    }

	@Override
	public void onCameraOpened()
	{
		// The open succeeded, so the pending timeout is cancelled and video-dependent controls
		// become active.
		stopTimer();
		currentState = STATE_OPENED;

		this.videoIsOn = true;
		this.popFrameAlertEnabled = true; //For frame rate overflow handling 

		dismissPromptDialog();
		thisSetting = this.manager.getCurrentSetting();
		
		IPCData data = (IPCData) getApplication();// votre class Application
        int videoWidth = thisSetting.getVideoWidth();
        int videoHeight = thisSetting.getVideoHeight();

        // A 320-wide stream is shown at double size, so 320×240 is displayed as 640×480.
        if (videoWidth == 320)
        {
        	videoWidth *= 2;
        	videoHeight *= 2;
        }
        rtpPlayer.setDisplayInfo (videoWidth, videoHeight);
		data.setCameraSetting(thisSetting);

		boolean audioEnabled = thisSetting.getAudioState();
		if (audioEnabled)
			this.audioPlayButton.setBackgroundResource(R.drawable.audioplayon);
		else
			this.audioPlayButton.setBackgroundResource(R.drawable.audioplayoff);

		currentCameraIndex = manager.getActiveCameraIndex();
		if(currentCameraIndex>=0)
		{
    		if ((devicePlatforms[currentCameraIndex]!= null)&&(devicePlatforms[currentCameraIndex].compareTo(MODEL_SUPPORT_PRESET)==0))
	    		presettingButton.setBackgroundResource(R.drawable.preset);
		    else
			    presettingButton.setBackgroundResource(R.drawable.preset_disabled);
		}
		
		// determine whether the firmware supports retransmission
		int retransmissionFlag = 0;
		// Retransmission is requested only from the preset platform whose firmware parses to at
		// least 10005. For example, "1.1.0" gives 10100 and a flag of 1.
		if ((devicePlatforms[currentCameraIndex]!= null) && (devicePlatforms[currentCameraIndex].compareTo(MODEL_SUPPORT_PRESET)==0))
		{
			String firmwareStr = deviceFirmwares[currentCameraIndex];
			int firmwareInt = firmwareStrToInt(firmwareStr);
			if (firmwareInt >= firmwareStrToInt(MODEL_SUPPORT_RETRANSMISSION))
				retransmissionFlag = 1;
		}
		System.out.println("***** Retransmission Flag = " + retransmissionFlag);

		// get current resolution
		int oriVideoWidth = thisSetting.getVideoWidth();
		// The selected resolution button follows the stream width. Widths other than 640 and 320
		// leave the buttons and currentResolution unchanged.
		if (oriVideoWidth == 640)
		{
			currentResolution = RESOLUTION_VGA;
			btnHD.setBackgroundResource(R.drawable.hd_default);
			btnVGA.setBackgroundResource(R.drawable.vga_selected);
			btnQVGA.setBackgroundResource(R.drawable.qvga_default);
		}
		else if (oriVideoWidth == 320)
		{
			currentResolution = RESOLUTION_QVGA;
			btnHD.setBackgroundResource(R.drawable.hd_default);
			btnVGA.setBackgroundResource(R.drawable.vga_default);
			btnQVGA.setBackgroundResource(R.drawable.qvga_selected);
		}

		// get dit on/off
		manager.getDitConfig();

		try
		{
	        // An encrypted stream waits for the key dialog, which does the player setup itself.
	        // Otherwise the player is reset, given the remote and local addresses, call and
	        // session ids and the retransmission flag, and then the signal poll and playback
	        // start.
	        if(this.manager.videoIsEncrypted())
	        	verifyVideoPassword();
	        else
	        {
	        	VideoView.rtpPlayer.disableVideoEncrypt();
	        	
				String rtpVideoIp = manager.getDstRtpVideoIp();
				int rtpVideoPort = manager.getDstRtpVideoPort();
				String rtpAudioIp = manager.getDstRtpAudioIp();
				int rtpAudioPort = manager.getDstRtpAudioPort();
				currentFramerate = manager.getFramerate();

				VideoView.rtpPlayer.resetConnectonInfo();

				VideoView.rtpPlayer.setAudioIpAndPort(rtpAudioIp, rtpAudioPort);
				VideoView.rtpPlayer.setVideoIpAndPort(rtpVideoIp, rtpVideoPort);
				
				String localIp = manager.getLocalIp();
				int rtpLocalAudioPort = manager.getLocalAudioPort();
				int rtpLocalVideoPort = manager.getLocalVideoPort();
				VideoView.rtpPlayer.setLocalAudioIpAndPort(localIp, rtpLocalAudioPort);
				VideoView.rtpPlayer.setLocalVideoIpAndPort(localIp, rtpLocalVideoPort);
				
				operationType = OPERATION_TYPE_NONE;
				VideoView.rtpPlayer.setCallId(manager.getSessionCallId());
				VideoView.rtpPlayer.setSessionId(manager.getSessionId());
    			VideoView.rtpPlayer.setReTransmissionFlag(retransmissionFlag);
    			
				startRefreshSignal();
				if (!VideoView.rtpPlayer.videoIsPlaying())
					VideoView.rtpPlayer.startPlayVideo();
				if (!VideoView.rtpPlayer.audioIsPlaying())
					VideoView.rtpPlayer.startPlayAudio();
	        }
			
		}
		catch(InvalidNetArgumentException e)
		{
			// If the addresses are rejected, playback stops and the camera is closed. An error
			// dialog is shown only when the close request itself fails.
			if (VideoView.rtpPlayer.videoIsPlaying())
				VideoView.rtpPlayer.stopPlayVideo();
			if (VideoView.rtpPlayer.audioIsPlaying())
				VideoView.rtpPlayer.stopPlayAudio();

			android.app.AlertDialog.Builder builder = null;
			try
			{
				this.manager.closeCurrentCamera();
			}
			catch (SipRunningException e1)
			{
				builder  = new AlertDialog.Builder(this);
				builder.setMessage(this.getString(R.string.OPEN_CAMERA_FAIL));
				builder.setPositiveButton(this.getString(R.string.OK), new DialogInterface.OnClickListener()
				{	
					public void onClick(DialogInterface dialog, int which)
					{
					}
				}).show();
			}
			catch (SipSettingException e1)
			{
				builder  = new AlertDialog.Builder(this);
				builder.setMessage(this.getString(R.string.OPEN_CAMERA_FAIL));
				builder.setPositiveButton(this.getString(R.string.OK), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}
				}).show();
			}
		}
		catch (PlayerSettingException e)
		{
			android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(this.getString(R.string.OPEN_CAMERA_FAIL));
	        builder.setPositiveButton(this.getString(R.string.OK), new DialogInterface.OnClickListener()
	        {
            	public void onClick(DialogInterface dialog, int which)
            	{
            	}
	        }).show();
		}
	}

	@Override
	public void onCameraClosed()
	{
		// Any close reply ends the pending timeout and marks video off before the next step is
		// chosen from operationType.
		stopTimer();
		this.videoIsOn = false;
		currentState = STATE_CLOSED;

		if (this.operationType == OPERATION_TYPE_LOGOUT)
		{
			// The close was confirmed, so the 5 s fallback is cancelled and this branch does the
			// logout and teardown itself.
			if (exitTimer != null)
			{
				exitTimer.cancel();
				exitTimer = null;
			}
			try
			{
				this.manager.logout();
			}
			catch (Exception e)
			{

			}
			this.manager.unInit();
			rtpPlayer = null;
			this.operationType = -1;
			finish();
			// killProcess ends the whole process right after finish, so static state such as
			// rtpPlayer does not carry into a new launch.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		else if (this.operationType == OPERATION_TYPE_CHANGE_CAMERA)
		{	
			// Opens the camera remembered by the device list and starts a new timeout. Both
			// indexes return to −1 afterwards.
			if (nextIndex >= 0)
			{
				try
				{
					this.manager.openCamera(nextIndex);
				}
				catch (SipSettingException | SipRunningException | SoapException e)
				{
					Toast.makeText(getApplicationContext(), R.string.Open_camera_fail, Toast.LENGTH_SHORT).show();
				}
				startTimer();
				nextIndex = -1;
				selectedIndex = nextIndex;
			}
		}
		else
		{
			this.manager.unInit();
			rtpPlayer = null;
			this.operationType = -1;
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}


	@Override
	public void onCameraParameterChanged()
	{
		// The camera accepted a pan or preset command, so the waiting dialog and timeout end.
		dismissPromptDialog();
		stopTimer();
	}

	/**
	 * PRESET_NOT_EXIST means the requested preset does not exist. Other codes are reported
	 * according to the pending operationType.
	 */
	@Override
	public void onReceiveError(int errorCode)
	{
		dismissPromptDialog();
		stopTimer();
		// The error ends a pending open, so the device list takes a choice again.
		if (currentState == STATE_IN_OPEN)
			currentState = STATE_BLANK;
		if (errorCode == GlobalConfig.PRESET_NOT_EXIST)
		{
			Toast.makeText(getApplicationContext(), R.string.PRESET_NOT_EXIST, Toast.LENGTH_SHORT).show();
		}
		else
		{
			switch (this.operationType)
			{
			case OPERATION_TYPE_CHANGE_CAMERA:
			{
				Toast.makeText(getApplicationContext(), this.getString(R.string.OPERATION_FAIL), Toast.LENGTH_SHORT).show();
				break;
			}
			case OPERATION_TYPE_INVITE:
			{
				Toast.makeText(getApplicationContext(), this.getString(R.string.Open_camera_fail), Toast.LENGTH_SHORT).show();
				break;
			}
			case OPERATION_TYPE_REGISTER:
			{
				Toast.makeText(getApplicationContext(), this.getString(R.string.REGISTER_FAIL), Toast.LENGTH_SHORT).show();
				break;
			}
			default:
			{
				Toast.makeText(getApplicationContext(), this.getString(R.string.OPERATION_FAIL), Toast.LENGTH_SHORT).show();
			}
			}
		}
	}

	@Override
	public void onMessageSuccess()
	{
		// Reply to a sent message, used here to re-enable the audio-monitoring toggle.
		dismissPromptDialog();
		this.audioMonitoringOpEnabled = true;
	}

	
    /**
     * Adds a device on a worker thread. arg1 starts at −1, meaning not yet decided, and each catch
     * fills it only if still −1. On success the device list is refreshed and the four arrays
     * replaced. The finally block dismisses the waiting dialog and posts the result either way.
     */
    class AddCameraThread implements Runnable
    {
    	@Override
    	public void run()
    	{
    		Message msg = new Message();
    		msg.arg1 = -1;
    		try
    		{
    			boolean result = VideoView.this.manager.addDevice(serialNo, verifyNo);
    			if (!result)
    			{
    				msg.arg1 = ADD_REMOVE_RESULT_FAIL;
    			}
    			else
    			{
    				try
    				{
    					VideoView.this.manager.refreshDeviceList();
    					currentCameraIndex = manager.getActiveCameraIndex();
    					msg.arg1 = ADD_REMOVE_RESULT_SUCCESS;
    					VideoView.this.deviceNames = manager.getDeviceNames();
    					VideoView.this.deviceNumbers = manager.getDeviceNumbers();
    					VideoView.this.devicePlatforms = manager.getDevicePlatforms();
    					VideoView.this.deviceFirmwares = manager.getDeviceFirmwares();
    				}
    				catch (Exception e)
    				{
    					msg.arg1 = ADD_REMOVE_RESULT_REFRESH_LIST_FAIL;
    				}
    			}
    		}
    		catch (ClientProtocolException e)
    		{
    			if (msg.arg1 < 0) // not yet handled
    				msg.arg1 = ADD_REMOVE_RESULT_NETWORK_BUSY;
    		}
    		catch (IOException e)
    		{
    			if (msg.arg1 < 0) // not yet handled
    				msg.arg1 = ADD_REMOVE_RESULT_NETWORK_FAIL;
    		}
			catch (ParserConfigurationException e)
			{
    			if (msg.arg1 < 0) // not yet handled
    				msg.arg1 = ADD_REMOVE_RESULT_AUTHEN_FAIL;
			}
			catch (SAXException e)
			{
    			if (msg.arg1 < 0) // not yet handled
    				msg.arg1 = ADD_REMOVE_RESULT_AUTHEN_FAIL;
			}
			catch (SoapParseException e)
			{
    			if (msg.arg1 < 0) // not yet handled
    				msg.arg1 = ADD_REMOVE_RESULT_AUTHEN_FAIL;
			}
    		finally
    		{
    			dismissPromptDialog();
    			messageHandler.sendMessage(msg);
    		}
    	}
    }
	    
    /**
     * Runs on the timer thread. Any quality outside 0–3 is reported as 0, the no-link icon.
     */
    class RefreshSignalTask extends TimerTask
    {
		@Override
		public void run()
		{
			int quality = rtpPlayer.getNetworkQuality();
			switch (quality)
			{
			case 0:
			case 1:
			case 2:
			case 3:
				break;
			default:
				quality = 0;
			}
			Message msg = new Message();
			msg.arg1 = MESSAGE_REFRESH_SIGNAL;
			msg.arg2 = quality; // 0 - no link, 1 - poor link, 2 - medium link,
								// 3 - strong link
			messageHandler.sendMessage(msg);
		}
    }

    /**
     * Returns zoom to 1, disables the audio toggle until the next message success, and puts the
     * signal, audio and talk icons and the dit indicator back to their off look.
     */
    private void resetUI()
    {
    	scaleRate = 1;
    	audioMonitoringOpEnabled = false;
    	rtpPlayer.resetScreenScale();
    	
		signalView.setBackgroundResource(R.drawable.signal1);
		audioPlayButton.setBackgroundResource(R.drawable.audioplayoff);
		audioSpeakButton.setBackgroundResource(R.drawable.audiooff);
		
		hideDitUI();
    }
    
    /**
     * The same teardown as the exit dialog, without asking: it stops recording, playback and
     * audio, then closes the camera as a logout with the 5 s fallback. If the close request
     * throws, the app ends at once.
     */
    private void exitActivity()
    {
    	try
    	{
    		if (refreshRecordUITimer != null)
    		{
    			refreshRecordUITimer.cancel();
    			refreshRecordUITimer = null;
    		}
    		if (rtpPlayer.videoIsRecording())
    		{
    			if (!rtpPlayer.stopRecordingVideo())
    				Toast.makeText(getApplicationContext(), R.string.RECORD_VIDEO_FAIL, Toast.LENGTH_SHORT).show();
    		}
    		setRecordVideoUI(false);
    		videoIsOn = false;
    		stopRefreshSignal();
    		resetUI();
    		
    		if (rtpPlayer.videoIsPlaying())
    			rtpPlayer.stopPlayVideo();
    		if (rtpPlayer.audioIsPlaying())
    			rtpPlayer.stopPlayAudio();
    		if (rtpPlayer.audioIsTransferring())
    			rtpPlayer.stopTransferringAudio();
    		operationType = OPERATION_TYPE_LOGOUT;
    		currentState = STATE_IN_CLOSE;
    		manager.closeCurrentCamera();

    		exitTimer = new Timer();
    		exitTimer.schedule(new TimerTask(){
    			@Override
    			public void run()
    			{
    				Message msg = new Message();
    				byeMessagehandler.sendMessage(msg);
    			}
    		}, EXIT_BYE_TIMEOUT_IN_MS);
    	}
    	catch (SipRunningException e)
    	{
    		Toast.makeText(getApplicationContext(), R.string.CLOSE_CAMERA_FAIL, Toast.LENGTH_SHORT).show();
    		manager.unInit();
    		rtpPlayer = null;
    		finish();
    		android.os.Process.killProcess(android.os.Process.myPid());
    	}
    	catch (SipSettingException e)
    	{
    		Toast.makeText(getApplicationContext(), R.string.CLOSE_CAMERA_FAIL, Toast.LENGTH_SHORT).show();
    		manager.unInit();
    		rtpPlayer = null;
    		finish();
    		android.os.Process.killProcess(android.os.Process.myPid());
    	}
    }
    
    /**
     * Leaving the screen ends the session unless an exit dialog has cleared homeClickFlag, setup
     * did not complete, or the QR scanner is in front.
     */
    @Override
    protected void onStop()
    {
    	if(homeClickFlag && activityCreated && !shouldRecoverFromSleep)
    		exitActivity();
    	super.onStop();
    }
    
    /**
     * Back asks for the same confirmation and teardown as the exit button. Returning false leaves
     * the key for the default handling as well.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_BACK:
        {
        	homeClickFlag = false;

			if (VideoView.this.currentState != STATE_IN_CLOSE)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(VideoView.this);
				builder.setMessage(VideoView.this.getString(R.string.SURE_TO_EXIT));
				builder.setPositiveButton(VideoView.this.getString(R.string.OK), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						try
						{
							if (refreshRecordUITimer != null)
							{
								refreshRecordUITimer.cancel();
								refreshRecordUITimer = null;
							}
							if (VideoView.rtpPlayer.videoIsRecording())
							{
								if (!VideoView.rtpPlayer.stopRecordingVideo())
									Toast.makeText(getApplicationContext(), R.string.RECORD_VIDEO_FAIL, Toast.LENGTH_SHORT).show();
							}
							setRecordVideoUI(false);
							
							VideoView.this.videoIsOn = false;
							VideoView.this.stopRefreshSignal();
							VideoView.this.resetUI();
							
							if (VideoView.rtpPlayer.videoIsPlaying())
								VideoView.rtpPlayer.stopPlayVideo();
							if (VideoView.rtpPlayer.audioIsPlaying())
								VideoView.rtpPlayer.stopPlayAudio();
							if (VideoView.rtpPlayer.audioIsTransferring())
								VideoView.rtpPlayer.stopTransferringAudio();
							VideoView.this.operationType = OPERATION_TYPE_LOGOUT;
							VideoView.this.currentState = STATE_IN_CLOSE;
							VideoView.this.manager.closeCurrentCamera();

							exitTimer = new Timer();
							exitTimer.schedule(new TimerTask(){
								@Override
								public void run()
								{
									Message msg = new Message();
									byeMessagehandler.sendMessage(msg);
								}
							}, EXIT_BYE_TIMEOUT_IN_MS);

						}
						catch (SipRunningException e)
						{
							Toast.makeText(getApplicationContext(), R.string.CLOSE_CAMERA_FAIL, Toast.LENGTH_SHORT).show();
							manager.unInit();
							rtpPlayer = null;
							finish();
							android.os.Process.killProcess(android.os.Process.myPid());
						}
						catch (SipSettingException e)
						{
							Toast.makeText(getApplicationContext(), R.string.CLOSE_CAMERA_FAIL, Toast.LENGTH_SHORT).show();
							manager.unInit();
							rtpPlayer = null;
							finish();
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					}
				});
				builder.setNegativeButton(VideoView.this.getString(R.string.CANCEL), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						homeClickFlag = true;
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
        	break;
        }
        default:
        	break;
        }
		return false;
    }
    
    
	/**
	 * Replaces any running timeout with a one-shot 10 s timer. If nothing cancels it, it dismisses
	 * the waiting dialog and posts MESSAGE_TYPE_TIMEOUT.
	 */
	private void startTimer()
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
		timer = new Timer();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				dismissPromptDialog();
				Message msg = new Message();
				msg.arg1 = MESSAGE_TYPE_TIMEOUT;
				messageHandler.sendMessage(msg);
			}
		}, TIMEOUT_IN_MS);
	}
	
	private void stopTimer()
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}
    
	/**
	 * Restarts the poll so only one runs. The first check comes 2 s after start, then every 2 s.
	 */
	private void startRefreshSignal()
	{
		if (refreshSignalTimer != null)
		{
			refreshSignalTimer.cancel();
			refreshSignalTimer = null;
		}
		refreshSignalTimer = new Timer();
		refreshSignalTimer.schedule(new RefreshSignalTask(), REFRESH_SIGNAL_PERIOD_IN_MS, REFRESH_SIGNAL_PERIOD_IN_MS);
	}
	
	private void stopRefreshSignal()
	{
		if (refreshSignalTimer != null)
		{
			refreshSignalTimer.cancel();
			refreshSignalTimer = null;
		}
	}
	
    @Override
    public void onPause()
    {
	super.onPause();
    	// Puts the keyguard back only when a lock object was kept in mKeyguardLock.
    	if (mKeyguardLock != null)
    		mKeyguardLock.reenableKeyguard();
    }

    /**
     * Any earlier waiting dialog is dismissed first, so at most one is on screen.
     */
    private void displayPromptDialog()
    {
		if (promptDialog != null)
		{
			promptDialog.dismiss();
			promptDialog = null;
		}
		promptDialog = ProgressDialog.show(VideoView.this, "", VideoView.this.getString(R.string.WAITING), true);
    }
    
    private void dismissPromptDialog()
    {
		if (promptDialog != null)
		{
			promptDialog.dismiss();
			promptDialog = null;
		}
    }
    
    /**
     * Removes the device at selectedIndex on a worker thread, with the same arg1 rules as
     * AddCameraThread. The serial number is read from deviceNumbers when the thread starts.
     */
    class RemoveCameraThread implements Runnable
    {
    	@Override
    	public void run()
    	{
    		String serialNo = deviceNumbers[selectedIndex];
    		Message msg = new Message();
    		msg.arg1 = -1;
    		try
    		{
    			boolean result = VideoView.this.manager.removeDevice(serialNo);
    			if (!result)
    			{
    				msg.arg1 = ADD_REMOVE_RESULT_FAIL;
    			}
    			else
    			{
    				try
    				{
    					VideoView.this.manager.refreshDeviceList();
    					currentCameraIndex = manager.getActiveCameraIndex();
    					msg.arg1 = ADD_REMOVE_RESULT_SUCCESS;
    					VideoView.this.deviceNames = manager.getDeviceNames();
    					VideoView.this.deviceNumbers = manager.getDeviceNumbers();
    					VideoView.this.devicePlatforms = manager.getDevicePlatforms();
    					VideoView.this.deviceFirmwares = manager.getDeviceFirmwares();
    				}
    				catch (Exception e)
    				{
    					msg.arg1 = ADD_REMOVE_RESULT_REFRESH_LIST_FAIL;
    				}
    			}
    		}
    		catch (ClientProtocolException e)
    		{
    			if (msg.arg1 < 0) // not yet handled
    				msg.arg1 = ADD_REMOVE_RESULT_NETWORK_BUSY;
    		}
    		catch (IOException e)
    		{
    			if (msg.arg1 < 0) // not yet handled
    				msg.arg1 = ADD_REMOVE_RESULT_NETWORK_FAIL;
    		}
			catch (ParserConfigurationException e)
			{
    			if (msg.arg1 < 0) // not yet handled
    				msg.arg1 = ADD_REMOVE_RESULT_AUTHEN_FAIL;
			}
			catch (SAXException e)
			{
    			if (msg.arg1 < 0) // not yet handled
    				msg.arg1 = ADD_REMOVE_RESULT_AUTHEN_FAIL;
			}
			catch (SoapParseException e)
			{
    			if (msg.arg1 < 0) // not yet handled
    				msg.arg1 = ADD_REMOVE_RESULT_AUTHEN_FAIL;
			}
    		finally
    		{
    			dismissPromptDialog();
    			messageHandler.sendMessage(msg);
    		}
    	}
    }
	 
    /**
     * The player stopped getting packets, so the state returns to in-open and the manager
     * reconnects. SIP errors are ignored, and the timeout then resets the state and reopens the
     * device list.
     */
    @Override
    public void onReceiveRtpTimeout()
    {
	VideoView.this.startTimer();
	VideoView.this.currentState = STATE_IN_OPEN;
	try
	{
	    VideoView.this.manager.reConnect();
	    startTimer();
	}
	catch (SipSettingException e)
	{

	}
	catch (SipRunningException e)
	{

	}
    }
    
    /**\brief Start frame alert*/
    private void startFrameAlertTimer()
    {
    	if (this.frameAlertTimer != null)
    	{
    		this.frameAlertTimer.cancel();
    		this.frameAlertTimer = null;
    	}
		this.frameAlertTimer = new Timer();
		this.frameAlertTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				VideoView.this.popFrameAlertEnabled = true;
			}
		}, 3000*5);
    }
    
    /**\brief Handle frame rate overflow*/
    @Override
    public void onReceiveBufferOverflow()
    {
    	if (popFrameAlertEnabled)
    	{
    		if (!isFrameAlertShown)
    		{
    			AlertDialog.Builder builder = new AlertDialog.Builder(VideoView.this);
    			builder.setMessage(R.string.VIDEO_BUFFER_OVERFLOW);
    			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
    			{
    				@Override
    				public void onClick(DialogInterface dialog, int which)
    				{
    					if (currentResolution == RESOLUTION_VGA)
    					{
    						currentResolution = RESOLUTION_QVGA;
    						btnVGA.setBackgroundResource(R.drawable.vga_default);
	    					btnQVGA.setBackgroundResource(R.drawable.qvga_selected);
	    					
	    					new Thread(new Runnable()
	    					{
	    						@Override
	    						public void run()
	    						{
	    							VideoView.rtpPlayer.clearVideoCache();
	    							VideoView.this.manager.changeCameraParameter("set", "visual effect", "", "R=2#Q=4#B=0");
	    							
	    							// delay
	    							try
	    							{
	    								Thread.sleep(1000);
	    								VideoView.this.manager.changeCameraParameter("set", "framerate", "", "5");
	    							}
	    							catch (InterruptedException e)
	    							{
	    								e.printStackTrace();
	    							}
	    						}
	    					}).start();
    					}
    					isFrameAlertShown = false;
    				}
    			});
    			builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener()
    			{
    				@Override
    				public void onClick(DialogInterface dialog, int which)
    				{
    					VideoView.rtpPlayer.disableMonitoringBuffer();
    					isFrameAlertShown = false;
    				}
    			});
    			AlertDialog alert = builder.create();
    			alert.show();
    			isFrameAlertShown = true;
    			popFrameAlertEnabled = false;
    			startFrameAlertTimer();
    		}
    	}
    }

    /**\brief Marks that the existing layout is reused on the next onCreate*/
    @Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		isSlip = true;
	}

	/////////////////////////////////////////////////////////////////////////////
	// Popup add camera view for verification code
	private void popAddCameraView()
	{
		LayoutInflater factory = LayoutInflater.from(VideoView.this);
		View dlgView = factory.inflate(R.layout.addcameraview, null);
		android.app.AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		serialNoEdit = (EditText) dlgView.findViewById(R.id.ADD_CAMERA_SERIAL_NUMBER_EDITOR);
		verifyNoEdit = (EditText) dlgView.findViewById(R.id.ADD_CAMERA_VERIFY_CODE);
		dlgBuilder.setView(dlgView);
		dlgBuilder.setTitle(R.string.ENTER_VERIFY_CODE);
		dlgBuilder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				serialNo = serialNoEdit.getText().toString();
				verifyNo = verifyNoEdit.getText().toString();
				if (serialNo == null || serialNo.length() < 1)
				{
					Toast.makeText(getApplicationContext(), R.string.EMPTY_DEVICE_NUMBER, Toast.LENGTH_SHORT).show();
				}
				else if (verifyNo == null || verifyNo.length() < 1)
				{
					Toast.makeText(getApplicationContext(), R.string.EMPTY_VERIFICATION_CODE, Toast.LENGTH_SHORT).show();
				}
				else
				{
					promptDialog = ProgressDialog.show(VideoView.this, "", VideoView.this.getString(R.string.WAITING), true);
					Thread thread = new Thread(new AddCameraThread());
					thread.start();
				}
			}

		}	
		);
		dlgBuilder.setNegativeButton(R.string.SCAN_QR_CODE, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				serialNo = serialNoEdit.getText().toString();
				verifyNo = verifyNoEdit.getText().toString();
				VideoView.this.shouldRecoverFromSleep = true;
				
				VideoView.this.addCameraInfoMap.put(GlobalConfig.kEquipNo, serialNo);
				VideoView.this.addCameraInfoMap.put(GlobalConfig.kVerCode, verifyNo);
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), CaptureActivity.class);
				startActivityForResult(intent, GlobalConfig.kRequestCodeScanQR);
			}
		}
		);
		AlertDialog alert = dlgBuilder.create();
		alert.show();
	}
	

	/**
	 * Codes below MOVE_TO_LOCATION_1 store the current position as that preset. Higher codes move
	 * to preset code − 4. For example, 3 sends SetAsPreset 3 and 8 sends GoToPreset 4. The waiting
	 * dialog and timeout start only if the command was accepted.
	 */
	private void presettingOper(int operType)
    {
		String actionString, valueString;
        if (operType < MOVE_TO_LOCATION_1)
        	actionString = "SetAsPreset";
        else
        {
        	actionString = "GoToPreset";
        	operType -= 4;
        }
        valueString = operType + "";
       
        boolean success = this.manager.changeCameraParameter("set", "pan", actionString, valueString);
		if (success)
		{
			displayPromptDialog();
			startTimer();
		}
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
        // The presetting screen opened from the toolbar. RESULT_CANCELED means nothing was chosen,
        // and no command is sent.
        if (requestCode == GlobalConfig.kRequestCodePresetting)
        {
        	System.out.println("Activity Result ="+resultCode);
        	if(resultCode!=Activity.RESULT_CANCELED)
        	    presettingOper(resultCode);
        }
        if (requestCode == GlobalConfig.kRequestCodeScanQR)
        {
        	// Returning from the scanner clears the sleep guard and reopens the add dialog before
        	// its fields are filled below.
        	this.shouldRecoverFromSleep = false;
    		this.popAddCameraView();
			if (resultCode == Activity.RESULT_CANCELED &&  intent != null)
			{
				String dataStr = intent.getExtras().getString(GlobalConfig.kBarcodeString);
				Map<String, String> readMap = new HashMap<String, String>();
				
				// String array for separating parameters
				String[] arr1 = dataStr.split("&");
				for (int i = 0; i < arr1.length; i++)
				{
					String[] arr2 = arr1[i].split("=");
					if (arr2.length == 2)
						readMap.put(arr2[0], arr2[1]);
					else if (arr2.length == 1 && !arr2[0].equals(GlobalConfig.kVersion) && !arr2[0].equals(GlobalConfig.kOemid) && !arr2[0].equals(GlobalConfig.kOemidNew))
						readMap.put(arr2[0], "");
				}
				
				// Version 1: devicenumber & verificationcode & oemid
				// Version 2: d & v & o
				if (readMap.containsKey(GlobalConfig.kVersion))
				{
					String s = readMap.get(GlobalConfig.kVersion);
					int intVer = -1;
					try
					{
						intVer = Integer.valueOf(s);
					}
					catch (NumberFormatException e)
					{
						intVer = -1;
					}
					// A version above the supported maximum asks the user to update. A version
					// that is not a number becomes −1 and falls through to INVALID_BARCODE.
					if (intVer > GlobalConfig.kMaxQrVersion)
					{
						Toast.makeText(getApplicationContext(), R.string.UPDATE_PROMPT, Toast.LENGTH_SHORT).show();
						return;
					}
					else if (intVer == 2)
					{
						// Version 2 uses the short keys and requires an OEM match or the universal
						// OEM id on either side. The short device and code keys are renamed to the
						// long ones, so the fields read from the same map entries as version 1.
						if (readMap.containsKey(GlobalConfig.kOemidNew) && readMap.containsKey(GlobalConfig.kEquipNoNew) && readMap.containsKey(GlobalConfig.kVerCodeNew) &&
								(readMap.get(GlobalConfig.kOemidNew).equals(GlobalConfig.clientOEMID) || GlobalConfig.clientOEMID.equals(GlobalConfig.universalOEMID) || readMap.get(GlobalConfig.kOemidNew).equals(GlobalConfig.universalOEMID)))
						{
							Set<String> keySet = readMap.keySet();
							for (Iterator<String> itr = keySet.iterator(); itr.hasNext();)
							{
								String key = itr.next();
								String addKey = key;
								if (key.equals(GlobalConfig.kEquipNoNew))
									addKey = GlobalConfig.kEquipNo;
								else if  (key.equals(GlobalConfig.kVerCodeNew))
									addKey = GlobalConfig.kVerCode;
								addCameraInfoMap.put(addKey, readMap.get(key));
							}
							serialNoEdit.setText(addCameraInfoMap.get(GlobalConfig.kEquipNo));
							verifyNoEdit.setText(addCameraInfoMap.get(GlobalConfig.kVerCode));
							return;
						}
						else
						{
							Toast.makeText(getApplicationContext(), R.string.INVALID_BARCODE, Toast.LENGTH_SHORT).show();
							return;
						}
					}
					else if (intVer == 1)
					{
						// Version 1 uses the long keys and the same OEM rule, and copies every
						// full pair from the barcode into addCameraInfoMap.
						if (readMap.containsKey(GlobalConfig.kOemid) && readMap.containsKey(GlobalConfig.kEquipNo) && readMap.containsKey(GlobalConfig.kVerCode) &&
								(readMap.get(GlobalConfig.kOemid).equals(GlobalConfig.clientOEMID) || GlobalConfig.clientOEMID.equals(GlobalConfig.universalOEMID) || readMap.get(GlobalConfig.kOemid).equals(GlobalConfig.universalOEMID)))
						{
							for (int i = 0; i < arr1.length; i++)
							{
								String[] arr2 = arr1[i].split("=");
								if (arr2.length == 2)
									addCameraInfoMap.put(arr2[0], arr2[1]);
							}
							serialNoEdit.setText(addCameraInfoMap.get(GlobalConfig.kEquipNo));
							verifyNoEdit.setText(addCameraInfoMap.get(GlobalConfig.kVerCode));
							return;
						}
						else
						{
							Toast.makeText(getApplicationContext(), R.string.INVALID_BARCODE, Toast.LENGTH_SHORT).show();
							return;
						}
					}
					else
					{
						Toast.makeText(getApplicationContext(), R.string.INVALID_BARCODE, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				else
				{
					Toast.makeText(getApplicationContext(), R.string.INVALID_BARCODE, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			else
			{
				// Without scan data, the fields get back the values typed before the scanner
				// opened.
				serialNoEdit.setText(addCameraInfoMap.get(GlobalConfig.kEquipNo));
				verifyNoEdit.setText(addCameraInfoMap.get(GlobalConfig.kVerCode));
			}
        }
	}
	
	
	/**
	 * Returning true from onDown lets GestureDetector keep tracking the touch, which it needs to
	 * report onSingleTapUp.
	 */
	@Override
	public boolean onDown(MotionEvent e)
	{
		return true;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY)
	{
		return true;
	}
	
	@Override
	public void onLongPress(MotionEvent e)
	{
		
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY)
	{
		return true;
	}
	
	@Override
	public void onShowPress(MotionEvent e)
	{
		
	}
	
	/**
	 * A single tap shows or hides both toolbars together. Showing them also restarts the clock
	 * timer.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		if (toolbarEnabled())
			disableToolbar();
		else
			enableToolbar();
		return true;
	}
	
	@Override
	public boolean onScale(ScaleGestureDetector scaleGestureDetector)
	{
		
		return true;
	}
	
	@Override
	public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector)
	{
		return true;
	}
	
	@Override
	public void onScaleEnd(ScaleGestureDetector scaleGestureDetector)
	{
		
	}

	/**
	 * A dit-on state with sensitivity 0 shows the off image without the indicator. Sensitivity
	 * 1–10 picks the matching number image, and any other value shows number_5.
	 */
	@Override
	public void onUpdateDitState()
	{
		if (SipOperation.ditOn == true)
		{
			if (SipOperation.ditSensitivity == 0)
				btnDitSwitch.setBackgroundResource(R.drawable.dit_off);
			else
			{
				btnDitSwitch.setBackgroundResource(R.drawable.dit_on);
				showDitUI();
			}
		}
		else
			btnDitSwitch.setBackgroundResource(R.drawable.dit_off);

		switch (SipOperation.ditSensitivity)
		{
		case 1:
			btnDitSensitivity.setBackgroundResource(R.drawable.number_1);
			break;
			
		case 2:
			btnDitSensitivity.setBackgroundResource(R.drawable.number_2);
			break;
			
		case 3:
			btnDitSensitivity.setBackgroundResource(R.drawable.number_3);
			break;
			
		case 4:
			btnDitSensitivity.setBackgroundResource(R.drawable.number_4);
			break;
			
		case 5:
			btnDitSensitivity.setBackgroundResource(R.drawable.number_5);
			break;
			
		case 6:
			btnDitSensitivity.setBackgroundResource(R.drawable.number_6);
			break;
			
		case 7:
			btnDitSensitivity.setBackgroundResource(R.drawable.number_7);
			break;
			
		case 8:
			btnDitSensitivity.setBackgroundResource(R.drawable.number_8);
			break;
			
		case 9:
			btnDitSensitivity.setBackgroundResource(R.drawable.number_9);
			break;
			
		case 10:
			btnDitSensitivity.setBackgroundResource(R.drawable.number_10);
			break;
			
		default:
			btnDitSensitivity.setBackgroundResource(R.drawable.number_5);
			break;
		}

	}
}
