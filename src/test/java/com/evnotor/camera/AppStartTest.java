/*
 * Drives the splash screen through its timed hand-off to the main screen and through its two
 * links, under Robolectric with external storage reported as mounted. The first test checks what a
 * first start seeds (two camera rows and one preference entry) and that the main screen's tabs
 * move its pager. The second checks that one link opens the in-app web screen and that the other
 * leaves the choice of browser to the system.
 */
package com.evnotor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.evnotor.camera.app.EvnotorApp;
import com.evnotor.camera.bean.Constants;
import com.evnotor.camera.db.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashOpensMainAfterThreeSecondsAndTabsSwitchPages() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advancing the main looper's clock by 3 s runs the splash's delayed hand-off; idling for
        // less would leave no started activity, and next would be null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // First run: the WiFi camera and the USB row are seeded, the WiFi one in the prefs too.
        assertEquals(2, EvnotorApp.dbManager.selector(Camera.class).count());
        assertEquals(Constants.CAMERA_URL, splash.getSharedPreferences("cameras_list", 0)
                .getString(splash.getString(R.string.default_camera_name), ""));

        // Building MainActivity from the splash's own intent gives it the same extras a real start
        // would carry.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ViewPager pager = main.findViewById(R.id.vPager);
        main.findViewById(R.id.tabMore).performClick();
        // Tabs map to pager pages in order, so the last tab is page 3 and the photo tab is page 1.
        assertEquals(3, pager.getCurrentItem());
        main.findViewById(R.id.tabPhoto).performClick();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void splashLinksOpenTheWebScreenAndTheBrowser() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.power_link).performClick();
        Intent web = shadowOf(splash).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").startsWith("https://"));
        // No stock browser on this device, only another browser for web links.
        shadowOf(splash.getApplication()).checkActivities(true);
        ComponentName other = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("http");
        shadowOf(splash.getPackageManager()).addActivityIfNotPresent(other);
        shadowOf(splash.getPackageManager()).addIntentFilterForActivity(other, links);
        splash.findViewById(R.id.company_link).performClick();
        Intent browser = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http", browser.getData().getScheme());
        // A null component means an implicit intent, which the system resolves to whatever handles
        // http links.
        assertNull(browser.getComponent());
    }
}
