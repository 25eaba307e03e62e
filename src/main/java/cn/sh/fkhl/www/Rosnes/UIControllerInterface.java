/*
 * Callbacks that the connection manager sends to whichever screen currently controls it.
 */
package cn.sh.fkhl.www.Rosnes;

public interface UIControllerInterface {	
	public void onCameraOpened();
	public void onCameraClosed();
	public void onCameraParameterChanged();
	public void onReceiveError(int reason);
	public void onMessageSuccess();
	public void onUpdateDitState();
}
