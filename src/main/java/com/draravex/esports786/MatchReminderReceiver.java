/*
 * Turns a scheduled broadcast into a match notification. The extras carry the match title, date,
 * countdown time, game id, match number and the class name of the activity to open, and the action
 * decides the kind of alert. ACTION_REMINDER posts one of ten random ten-minute reminders with the
 * match details in its expanded text. ACTION_START posts one of five short room-details prompts,
 * and any other action posts nothing. Tapping either alert opens the named activity, or
 * HomeActivity when that class is not found, with the match number attached.
 */
package com.draravex.esports786;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class MatchReminderReceiver extends BroadcastReceiver {

    /**
     * Actions are compared as plain strings, so the broadcast must carry exactly these values.
     */
    private static final String ACTION_REMINDER = "ACTION_REMINDER";
    private static final String ACTION_START = "ACTION_START";
    private static final String CHANNEL_ID = "match_reminder_channel";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String matchTitle = intent.getStringExtra("matchTitle");
        String matchDate = intent.getStringExtra("matchDate");
        String gameId = intent.getStringExtra("gameId");
        String countDownDateStr = intent.getStringExtra("countDownDate");
        intent.getStringExtra("matchType");
        String matchNumber = intent.getStringExtra("matchNumber");
        String targetActivityClassName = intent.getStringExtra("target_activity_class");

        // Parse and format match time
        String matchTime = "Time: N/A";
        try {
            // countDownDate is read as day-month-year with a 24-hour time, and only its time part
            // is kept, so a value ending in 18:30:00 gives 18:30:00.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            Date matchStartDate = sdf.parse(countDownDateStr);
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
            matchTime = timeFormat.format(matchStartDate);
        } catch (ParseException ignored) {}

        // Common match details
        String commonDetails = "\n\nMatch Details:" +
                "\n\u2022 Name: " + matchTitle +
                "\n\u2022 Date: " + matchDate +
                "\n\u2022 Time: " + matchTime +
                "\n\u2022 Game ID: " + gameId;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create notification channel (Android 8.0+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating an existing channel id leaves its importance as first set, so this can
            // run on every broadcast; before Android 8.0 there are no channels and the builder
            // priority sets the urgency.
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Match Notifications",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Reminders and start alerts for matches");
            notificationManager.createNotificationChannel(channel);
        }

        // Dynamically load activity
        Class<?> targetClass;
        try {
            // The class is looked up by name at runtime, so the broadcast decides which screen a
            // tap opens.
            targetClass = Class.forName(targetActivityClassName);
        } catch (ClassNotFoundException e) {
            targetClass = HomeActivity.class; // fallback
        }

        // PendingIntent to open correct activity
        Intent notificationIntent = new Intent(context, targetClass);
        // NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP with
        // SINGLE_TOP delivers this intent to an existing instance of the target instead of
        // stacking a new one.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("from_notification", true);
        // The match number travels with from_notification set, so the opened screen receives both
        // the tap origin and the match it concerns.
        notificationIntent.putExtra("matchNumber", matchNumber);

        // Each notification gets its own request code from the current time, so its extras are
        // kept and tapping it opens with its own matchNumber.
        // FLAG_IMMUTABLE is required from API 31.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                (int) System.currentTimeMillis(),
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // One generator serves whichever branch runs; nextInt(length) picks an index from 0 to
        // length minus one, so any message can be chosen.
        Random random = new Random();

        // 10-minute Reminder Notification with randomized message
        if (ACTION_REMINDER.equals(action)) {
            String[] reminderMessages = {
                    "Your match begins in 10 minutes. Finalize your strategy and get ready to play!",
                    "Just 10 minutes left before the match kicks off. Get your game face on!",
                    "Match starts in 10 minutes — time to prepare and bring your A-game!",
                    "Your match is about to start. Double-check your team and gear up for glory!",
                    "Only 10 minutes left — make your final moves before the game begins.",
                    "The match starts in 10 minutes. Stay sharp and don’t miss the action!",
                    "Your joined match will start soon. Warm up and get in the zone!",
                    "Less than 10 minutes to go — time to get focused and prepared!",
                    "Match begins shortly. Check your lineup and get ready to dominate!",
                    "Your match kicks off in 10 minutes — stay tuned and get ready for the thrill!"
            };

            String randomMessage = reminderMessages[random.nextInt(reminderMessages.length)];
            // The collapsed view shows only the random line, and the expanded BigTextStyle view
            // adds the match details below it.
            String fullText = randomMessage + commonDetails;

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("\uD83C\uDFAE Match Reminder!")
                    .setContentText(randomMessage)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(fullText))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);

            // The id also comes from the clock, so a new notification is added instead of
            // replacing an earlier one, unless two share the same millisecond.
            int notificationId = (int) System.currentTimeMillis();
            notificationManager.notify(notificationId, builder.build());
        }

        // Start Notification with randomized short message
        else if (ACTION_START.equals(action)) {
            // The start alert carries only a short prompt; the match details built above are not
            // part of its text.
            String[] startMessages = {
                    "Tap here for room details",
                    "Get your room info now",
                    "Access room details inside",
                    "Room details await—tap to view",
                    "Join details ready—tap here"
            };

            String simpleMessage = startMessages[random.nextInt(startMessages.length)];

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("\uD83C\uDFAE Match Started Successfully!")
                    .setContentText(simpleMessage)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(simpleMessage))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);

            int notificationId = (int) System.currentTimeMillis();
            notificationManager.notify(notificationId, builder.build());
        }
    }
}
