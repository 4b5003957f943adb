package dk.torrodex.android.babymonitor.fragments;

public interface OnAudioMonitorSetupInterface
{
	/**
	 * delay and delayRepeat are passed with the sensitivity and phone number when the monitor
	 * service starts.
	 */
	void onStartAudioMonitorService(boolean initStartRecordNow, String phoneNumber, int sensitivity, boolean weeklyReport, int delay, boolean delayRepeat, boolean isSimulator, boolean hasSpambotNumber);

	void onConsumePremium();

	void onUpgradeToPremium();

	void onShowDialog(int dialogId, String title, String text, boolean showOkOnly);

	void onSelectPhoneNumber();
}
