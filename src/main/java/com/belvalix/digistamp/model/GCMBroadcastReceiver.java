/*
 * Handles incoming GCM push broadcasts. Send-error and deleted message types are ignored. Other
 * messages need a "message" extra and are shown only while MainActivity.self is set. In that case
 * it wakes the screen with a timed wake lock, posts a status-bar notification with sound and
 * vibration that reopens MainActivity, and starts DialogActivity with the title and message. The
 * result code is set to RESULT_OK on every path, including the ignored ones.
 */
package com.belvalix.digistamp.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.belvalix.digistamp.DialogActivity;
import com.belvalix.digistamp.MainActivity;
import com.belvalix.digistamp.R;

/**
 * Takes its own PowerManager wake lock in onReceive rather than using the service-start helpers of
 * WakefulBroadcastReceiver.
 */
@SuppressLint("Wakelock")
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

    protected PowerManager.WakeLock lock;

    @Override
    public void onReceive(Context context, Intent intent) {

        // メッセージの種類を取得
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String messageType = gcm.getMessageType(intent);

        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                .equals(messageType)
                || GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                .equals(messageType)) {
            // do nothing.
        } else {

            // 受信したメッセージを取得
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");

            // A push without a "message" extra produces nothing; title may be null and is still
            // passed to the dialog.
            if (message != null) {

                // Wakeロックを解除
                if (lock != null) {
                    lock.release();
                }

                // アプリが起動中のとき
                if (MainActivity.self != null) {

                    PowerManager pm = (PowerManager) context
                            .getSystemService(Context.POWER_SERVICE);

                    // Wakeロックを取得 (its 10 s timeout releases it: each broadcast has a new
                    // receiver, whose lock field is null)
                    lock = pm
                            .newWakeLock(
                                    PowerManager.FULL_WAKE_LOCK
                                            | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                                    "LockTag");
                    // The timeout is 10 * 1000 ms, which is 10 seconds.
                    lock.acquire(10 * 1000);

                    // ステータスバーに通知を表示させる
                    Notification notification = new Notification(
                            R.drawable.ic_launcher, message,
                            System.currentTimeMillis());

                    // MainActivityを開くインテント
                    Intent notificationIntent = new Intent(MainActivity.self,
                            MainActivity.class);
                    // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity to the
                    // front and delivers the intent to it, instead of stacking a new copy.
                    notificationIntent
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent contentIntent = PendingIntent.getActivity(
                            MainActivity.self, 0, notificationIntent, 0);

                    // 受信したメッセージを「展開ビュー」にセット
                    notification.setLatestEventInfo(context, message,
                            "", contentIntent);

                    // 通知の種類（音とバイブレーション）
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    notification.defaults |= Notification.DEFAULT_VIBRATE;

                    // ステータスバーに通知を表示させる
                    NotificationManager notificationManager = (NotificationManager) MainActivity.self
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    // With the fixed id 100, each new push replaces the previous notification
                    // instead of adding another.
                    notificationManager.notify(100, notification);

                    // ダイアログを出す
                    Intent dialogIntent = new Intent(context, DialogActivity.class);
                    // NEW_TASK is needed because the activity is started from the receiver's
                    // context, not from an Activity.
                    dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    dialogIntent.putExtra("title", title);
                    dialogIntent.putExtra("message", message);
                    context.startActivity(dialogIntent);

                }
            }
        }
        setResultCode(Activity.RESULT_OK);
    }
}
