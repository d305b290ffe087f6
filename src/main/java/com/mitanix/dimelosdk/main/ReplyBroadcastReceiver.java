/*
 * Handles an inline reply typed into a notification. It reads the text from the `RemoteInput`
 * results and rebuilds the `Mitanix` singleton from intent extras when this process has none. It
 * then selects the reply's thread and sends the message with a callback made from the
 * `NotificationManager`.
 */
package com.mitanix.dimelosdk.main;

import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.RequiresApi;

public class ReplyBroadcastReceiver extends BroadcastReceiver {
    private NotificationManager manager;

    @RequiresApi(api = Build.VERSION_CODES.KITKAT_WATCH)
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        // With no `RemoteInput` results the intent is not an inline reply, so nothing is sent.
        if (remoteInput == null) {
            return;
        }
        String message = remoteInput.getString("KEY_INLINE_REPLY");
        // When the process was started just for this broadcast, the SDK state is rebuilt from the
        // credentials and context carried in the intent; a missing thread extra gives a null
        // thread uuid.
        if(!Mitanix.isInstantiated()) {
            Mitanix.setup(context);
            Mitanix.getInstance().fillMitanixWithParameters(intent.getStringExtra("mitanix_device_token"),
                    intent.getStringExtra("mitanix_api_key"),
                    intent.getBooleanExtra("mitanix_debug", false),
                    intent.getStringExtra("mitanix_api_secret"),
                    intent.getStringExtra("mitanix_domain_name"),
                    intent.getStringExtra("mitanix_host_name"),
                    intent.getStringExtra("mitanix_messageContext_info"),
                    intent.getStringExtra("mitanix_authentication_info"),
                    intent.getStringExtra("mitanix_user_identifier"),
                    intent.getStringExtra("mitanix_user_name"),
                    intent.getStringExtra("mitanix_jwt"),
                    intent.hasExtra("rc_threadUuid") ? intent.getStringExtra("rc_threadUuid") : null,
                    intent.getBooleanExtra("rc_threadEnabled", false));
        }

        // The thread is switched only when threads are enabled and the intent names one, whether
        // the instance was rebuilt here or already existed.
        if(Mitanix.getInstance().isThreadsEnabled() && intent.hasExtra("rc_threadUuid")) {
            Mitanix.getInstance().setThreadUuid(intent.getStringExtra("rc_threadUuid"));
        }

        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification manager is handed to the callback that `sendReplyMessage` receives.
        DataManager.AddMessageViewUpdaterCallback<Void> sendMessageCallback = Mitanix.getInstance().addMessageViewUpdaterCallback(manager);
        Mitanix.getInstance().sendReplyMessage(message, sendMessageCallback);

    }
}
