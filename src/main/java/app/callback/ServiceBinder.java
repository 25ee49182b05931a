package app.callback;

import android.content.ServiceConnection;

public interface ServiceBinder {
	/**
	 * Binds the given connection; pair each call with unbindService2 on the same connection.
	 */
	void bindService2(ServiceConnection mConnection);
	void unbindService2(ServiceConnection mConnection);
	void onServiceReady();
	void clearServiceState();
}
