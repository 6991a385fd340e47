/*
 * Starts the app through AppRun against the back-end stub and checks that the server's config
 * decides the tab bar, and that a "pref_tab" extra picks the opening tab. The first test waits for
 * the comm link and fires a trigger. It then waits for the config's state mark, launches the
 * launcher activity, counts the tabs and renders the window to target/screen.png. The second test
 * saves the config straight into the application and needs no back end.
 */
package msc.loctracker.fieldservice.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import msc.loctracker.config.ConfigParser;
import msc.loctracker.config.MenuItemList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h640dp")
public class AppStartTest {

    /**
     * Three menu items give the three tab buttons counted below.
     */
    public static final String CONFIG = "{\"id\":7,\"publicName\":\"Fleet\",\"version\":\"3\",\"config\":"
            + "{\"menuItems\":[\"HOME\",\"ORDERS\",\"MESSAGES\"],\"tasksContextMenuItems\":[]}}";

    /**
     * The README's start command: the app starts from its launcher intent against the back end,
     * takes its tabs from the server's config and draws its first screen into target/screen.png.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startsFromTheLauncherWithTheServersTabs() throws Exception {
        try (AppRun run = new AppRun("{\"config\":" + CONFIG + ",\"disableReboot\":true}")) {
            // The link must be up first, since the trigger below travels over it.
            run.until(() -> run.app.isCommConnected());
            run.backend.sendTrigger(4);
            // The app answers the trigger by pushing "deviceConfig/stateMark" to the stub; only
            // after that push is config id 7 asserted.
            run.until(() -> run.backend.pushed.containsKey("deviceConfig/stateMark"));
            assertEquals(7, run.app.getServiceConfig().getId());

            MainActivityTabbed main = AppRun.launch(null);
            // One step runs the main looper, so the tab buttons built from the config exist before
            // they are counted.
            run.step();
            LinearLayout tabs = (LinearLayout) main.findViewById(R.id.main_tabs);
            assertEquals(3, tabs.getChildCount());
            assertEquals("Home", ((Button) tabs.getChildAt(0)).getText().toString());

            View screen = main.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, which follows the w400dp-h640dp
            // qualifier.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // FileOutputStream throws if the "target" directory does not exist relative to the
            // working directory.
            try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    @Test
    public void opensOnTheTabThatPrefTabNames() throws Exception {
        // Saving the parsed config into the application directly supplies the tabs without a link
        // or back end.
        ApplicationContextHandler.getInstance().saveConfig(ConfigParser.parseServiceConfigString(CONFIG));

        MainActivityTabbed main = AppRun.launch(MenuItemList.MenuItem2.MESSAGES.toString());

        assertTrue(main.getFragmentManager().findFragmentById(R.id.main_tab_content) instanceof MessagesFragment);
        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.main_tabs);
        // MESSAGES is the third tab, at index 2; the open tab's button is disabled while HOME at
        // index 0 stays enabled.
        assertFalse(tabs.getChildAt(2).isEnabled());
        assertTrue(tabs.getChildAt(0).isEnabled());
    }
}
