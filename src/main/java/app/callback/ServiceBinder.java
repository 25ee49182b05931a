package app.callback;

import android.content.ServiceConnection;

public interface ServiceBinder {
	/**
	 * Binds the given connection; pair each call with unbindPlaybackService on the same connection.
	 */
	void bindPlaybackService(ServiceConnection mConnection);
	void unbindPlaybackService(ServiceConnection mConnection);
	void stopPlaybackService();
	void startLifecycleService();
}
