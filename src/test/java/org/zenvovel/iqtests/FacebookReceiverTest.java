/*
 * Sends two broadcasts straight to the receiver, one with only a call id and one that also carries
 * an error. It then checks that the HelloFacebook log tag holds exactly one success message and
 * one failure message, in that order.
 */
package org.zenvovel.iqtests;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: the manifest's Facebook receiver logs each app call's outcome. */
@RunWith(RobolectricTestRunner.class)
public class FacebookReceiverTest {
    @Test
    public void logsSuccessAndFailureOfCalls() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, iqtFacebookBroadcastReceiver.class).putExtra("call_id", "c1"));
        app.sendBroadcast(new Intent(app, iqtFacebookBroadcastReceiver.class).putExtra("call_id", "c2")
                .putExtra("error", "denied"));
        // Idling the main looper delivers both broadcasts before the log is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HelloFacebook")) logged.add(item.msg);
        List<String> expected = new ArrayList<>();
        expected.add("Photo uploaded by call c1 succeeded.");
        expected.add("Photo uploaded by call c2 failed.");
        // Comparing whole lists also checks the order and that nothing else was logged under the
        // tag.
        assertEquals(expected, logged);
    }
}
