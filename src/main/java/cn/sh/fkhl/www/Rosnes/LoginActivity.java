/*
 * Checks that neither field is empty, then shows a progress dialog and calls
 * ConnectionManager.login on a new thread. The thread reports back in a Message: arg1 holds
 * success or failure, and arg2 holds the string resource to show on failure. On the main thread,
 * messageHandler dismisses the dialog, then either starts VideoView and finishes this screen or
 * shows that string.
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
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import sOAP.SoapException;

/**
 * The start: signs in with a user name and password on a worker thread, then opens VideoView.
 */
public class LoginActivity extends Activity {
	/**
	 * Values for a result Message's arg1.
	 */
	private static final int LOGIN_SUCCESS = 0;
	private static final int LOGIN_FAIL = 1;

	private EditText userNameText;
	private EditText passwordText;
	/**
	 * Non-null only while a login is under way; the handler clears it after dismissing it.
	 */
	private ProgressDialog promptDialog;

	/**
	 * Created on the main thread, so the worker's result is handled there.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (promptDialog != null) {
				promptDialog.dismiss();
				promptDialog = null;
			}
			if (msg.arg1 == LOGIN_SUCCESS) {
				startActivity(new Intent(LoginActivity.this, VideoView.class));
				finish();
			} else {
				// arg2 holds a string resource id, so this toast shows that string.
				Toast.makeText(LoginActivity.this, msg.arg2, Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		userNameText = (EditText) findViewById(R.id.user_name_text);
		passwordText = (EditText) findViewById(R.id.password_text);
		Button loginButton = (Button) findViewById(R.id.login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String userName = userNameText.getText().toString();
				final String password = passwordText.getText().toString();
				// The user name is checked first, so when both fields are empty only its message
				// shows.
				if (userName.length() < 1) {
					Toast.makeText(LoginActivity.this, R.string.EMPTY_USERNAME, Toast.LENGTH_SHORT).show();
				} else if (password.length() < 1) {
					Toast.makeText(LoginActivity.this, R.string.EMPTY_PASSWORD, Toast.LENGTH_SHORT).show();
				} else {
					promptDialog = ProgressDialog.show(LoginActivity.this, "", getString(R.string.WAITING), true);
					new Thread(new LoginThread(userName, password)).start();
				}
			}
		});
	}

	class LoginThread implements Runnable {
		private String userName;
		private String password;

		LoginThread(String userName, String password) {
			this.userName = userName;
			this.password = password;
		}

		public void run() {
			Message msg = new Message();
			// Starts as failure, so every path that leaves login by an exception reports failure.
			// It becomes success only when login returns.
			msg.arg1 = LOGIN_FAIL;
			try {
				((IPCData) getApplication()).getConnectionManager().login(userName, password);
				msg.arg1 = LOGIN_SUCCESS;
			} catch (SoapException e) {
				msg.arg2 = R.string.ERROR_INVALID_NAME_OR_PASSWORD;
			} catch (IOException e) {
				msg.arg2 = R.string.ERROR_NETWORK_FAIL;
			} catch (Exception e) {
				msg.arg2 = R.string.OPERATION_FAIL;
			} finally {
				// Sent from finally, so the dialog is dismissed whatever the outcome.
				messageHandler.sendMessage(msg);
			}
		}
	}
}
