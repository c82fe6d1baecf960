/*
 * Static helpers that wrap Android calls for foreground services and notifications. They start a
 * service in the foreground with a given service type, build a notification for a channel id,
 * create a notification channel with an importance level, and start a foreground service from
 * MainActivity. The two methods with no parameters do nothing.
 */
package com.evrenia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final /* synthetic */ class MainActivity$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ void m() {
    }

    public static /* synthetic */ void m(ClashVpnService s, int i, Notification n, int t) {
        s.startForeground(i, n, t);
    }

    public static /* synthetic */ Notification.Builder m(Context context, String str) {
        return new Notification.Builder(context, str);
    }

    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* synthetic */ ComponentName m(MainActivity mainActivity, Intent intent) {
        return mainActivity.startForegroundService(intent);
    }

    public static /* synthetic */ void m$1() {
    }
}
