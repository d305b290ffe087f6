package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mitanix.dimelosdk.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * B1 / F1: a host's setup then openRcActivity starts the chat screen, or the threads list.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensStartTest {

    @After
    public void tearDown() throws Exception {
        Mitanix.getInstance().setThreadsEnabled(false);
        SdkTestSupport.reset();
    }

    @Test
    public void openRcActivityShowsTheChat() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Mitanix.setup(RuntimeEnvironment.getApplication()).openRcActivity(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());

        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        Fragment chat = activity.getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");
        assertTrue(chat instanceof Chat);
        View view = chat.getView();
        assertTrue(view.findViewById(R.id.message_list) instanceof RecyclerView);
        assertTrue(view.findViewById(R.id.mitanix_message_field) instanceof EditText);
        assertEquals(View.VISIBLE, view.findViewById(R.id.mitanix_message_field).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.mitanix_send_button).getVisibility());
    }

    @Test
    public void threadsEnabledShowsTheThreadsList() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Mitanix mitanix = Mitanix.setup(RuntimeEnvironment.getApplication());
        mitanix.setThreadsEnabled(true);
        mitanix.openRcActivity(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(ThreadsListActivity.class.getName(), intent.getComponent().getClassName());

        ThreadsListActivity activity = Robolectric.buildActivity(ThreadsListActivity.class, intent).setup().get();
        View list = activity.findViewById(R.id.threads_list);
        assertTrue(list instanceof RecyclerView);
        assertTrue(activity.findViewById(R.id.swipe_refresh_layout).isShown());
    }
}
