/*
 * Receives taps and long presses on notification rows from the notification adapter.
 */
package notifications;

import com.telraren.eitvplay.notification.firebase.NotificationMessage;

public interface NotificationListener {
    void onNotificationClick(NotificationMessage notificationMessage);
    void onNotificationLongPress(NotificationMessage notificationMessage);
}
