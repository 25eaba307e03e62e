package cn.sh.fkhl.www.Rosnes;

import android.app.Application;

import player.RtpPlayer;

/**
 * The application object: holds the one ConnectionManager, the current camera setting and the
 * current player, so every screen works on the same connection.
 */
public class IPCData extends Application {
	private ConnectionManager connectionManager;
	private CameraSetting cameraSetting;
	private RtpPlayer currentPlayer;

	/**
	 * The manager is made on the main thread, where its SIP events are then reported.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		connectionManager = new ConnectionManager();
	}

	public ConnectionManager getConnectionManager() {
		return connectionManager;
	}

	public CameraSetting getCameraSetting() {
		return cameraSetting;
	}

	public void setCameraSetting(CameraSetting setting) {
		cameraSetting = setting;
	}

	public RtpPlayer getCurrentPlayer() {
		return currentPlayer;
	}

	public void setCurrentPlayer(RtpPlayer player) {
		currentPlayer = player;
	}
}
