/*
 * Checks tab 0 of VBoxActivity in two ways. A frame passed to the BLE service's private
 * broadcastSendSuccess should appear as one row showing its type, byte length and text. Destroying
 * the activity should end the tab's named background thread. Screens prepares the environment
 * before each test, picks the tab and runs pending work.
 */
package cn.soldalix.vbox.screens;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;

import cn.soldalix.groups.MGApp;
import cn.soldalix.vbox.R;
import cn.soldalix.vbox.main.VBoxActivity;
import cn.soldalix.vbox.main.VBoxDataFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import cn.soldalix.vbox.host.BoxRunner;

/**
 * Tab 0 (VBoxDataFragment): the bytes that BLEServices sent, one row each; its background thread
 * ends with the screen.
 */
@RunWith(BoxRunner.class)
public class DataTabTest {

    @Before
    public void setUp() throws Exception {
        Screens.prepare();
    }

    @Test
    public void bytesThatBleServicesSentShowAsARow() throws Exception {
        VBoxActivity activity = Robolectric.buildActivity(VBoxActivity.class).setup().get();
        VBoxDataFragment tab = Screens.tab(activity, 0);
        // The BLE service is created asynchronously, so the test waits for it before calling into
        // it.
        Screens.runUntil(() -> MGApp.getInstance().bleService != null);
        assertNotNull(MGApp.getInstance().bleService);

        // BLEServices announces each frame it wrote to the box's command server.
        byte[] frame = "{BLE&2}[]".getBytes(StandardCharsets.UTF_8);
        // The method is private, so reflection calls it with the frame as its single byte[]
        // argument.
        ReflectionHelpers.callInstanceMethod(MGApp.getInstance().bleService, "broadcastSendSuccess",
                ClassParameter.from(byte[].class, frame));
        // Lets the announcement reach the tab before the list is read.
        Screens.run(200);

        RecyclerView list = tab.getView().findViewById(R.id.recycle_view);
        assertEquals(1, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("请求   ", ((TextView) row.itemView.findViewById(R.id.tv_type)).getText().toString());
        // The length column holds the byte count, 9 for "{BLE&2}[]", followed by two spaces.
        assertEquals(frame.length + "  ", ((TextView) row.itemView.findViewById(R.id.tv_length)).getText().toString());
        assertEquals("{BLE&2}[]", ((TextView) row.itemView.findViewById(R.id.tv_data)).getText().toString());
    }

    @Test
    public void closingTheScreenEndsTheTabsBackgroundThread() throws Exception {
        ActivityController<VBoxActivity> screen = Robolectric.buildActivity(VBoxActivity.class).setup();
        VBoxDataFragment tab = Screens.tab(screen.get(), 0);
        Thread worker = null;
        // The thread is found by its name, AsyncHandler# plus the tab's hash code. If several
        // match, the last one seen is kept.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("AsyncHandler#" + tab.hashCode())) {
                worker = thread;
            }
        }
        assertNotNull(worker);

        screen.pause().stop().destroy();
        // A bounded join makes a thread that never ends fail the assertion after a minute instead
        // of hanging the run.
        worker.join(60000);
        assertFalse(worker.isAlive());
    }
}
