/*
 * Starts the app under the box runner and checks that the application object is MGApp. It then
 * sets up the main activity and checks that its tab layout shows five tabs.
 */
package cn.soldalix.vbox.main;

import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.soldalix.groups.MGApp;
import cn.soldalix.vbox.R;
import cn.soldalix.vbox.host.BoxRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(BoxRunner.class)
public class VBoxActivityTest {

    @Test
    public void theAppStartsAndShowsFiveTabs() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MGApp);

        // setup runs create, start and resume, so the tabs exist before they are counted.
        VBoxActivity activity = Robolectric.buildActivity(VBoxActivity.class).setup().get();

        TabLayout tabs = activity.findViewById(R.id.tab);
        assertEquals(5, tabs.getTabCount());
    }
}
