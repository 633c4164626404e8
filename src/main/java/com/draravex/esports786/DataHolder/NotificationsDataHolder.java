package com.draravex.esports786.DataHolder;

/**
 * One entry of the "Notifications" node. The date is text and is sorted as a string.
 */
public class NotificationsDataHolder {
    String notificationTitle;
    String notificationMessage;
    /**
     * Sorted as text, so the order follows characters, not the calendar: "10 Jan" comes before "9
     * Jan".
     */
    String notificationDate;

    /**
     * The empty constructor leaves every field null until Firebase fills them in.
     */
    public NotificationsDataHolder() {
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public String getNotificationMessage() {
        return notificationMessage;
    }

    public String getNotificationDate() {
        return notificationDate;
    }
}
