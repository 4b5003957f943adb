package dk.torrodex.android.babymonitor.fragments;

public interface OnAudioMonitorSetupInterface
{
	/**
	 * The alert options are passed with the sound level and phone number when the monitor
	 * service starts.
	 */
	void onStartAudioMonitorService(boolean testMode, String phoneNumber, int soundLevel, boolean takePicture, int contactMethod, boolean enableFlash, boolean enableVibration, boolean enableLocalNotification);

	void onConsumePremium();

	void onUpgradeToPremium();

	void onShowDialog(int dialogId, String title, String text, boolean showOkOnly);

	void onSelectPhoneNumber();
}
