/*
 * Robolectric tests that launch the start screen through an AndroidHost and check what each button
 * does. Each test gets a fresh host from setUp and reads results in two places: the last intent in
 * host.external, which these tests treat as the intents started so far with the newest last, and
 * the MyPrefs shared preferences. Taps and lookups name either a view id or shown text. Order
 * matters within a test, because the help-dialog choice, the pro flag and the new-install flag
 * persist in preferences between taps.
 */
package co.beltatro.dittorepost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
    }

    /**
     * Fails when nothing has been started yet, because the index becomes -1.
     */
    private Intent lastStarted() {
        return host.external.get(host.external.size() - 1);
    }

    @Test
    public void launcherShowsStartScreen() throws Exception {
        assertTrue(host.launch() instanceof StartActivity);
        for (String shown : new String[] {"Repost from Instagram", "Go Pro", "About", "Instagram",
                "Share", "Review", "Feedback", "Tutorial"}) {
            // The label doubles as the failure message, so a failing run names the label that is
            // missing.
            assertNotNull(shown, host.find(shown));
        }
    }

    @Test
    public void uploadShowsHelpUntilDontShowAgain() throws Exception {
        host.launch();
        // The first tap shows the help dialog, and OK goes on to open the web page.
        host.tap("uploadButton");
        host.tap("OK");
        assertEquals("https://www.instagram.com", lastStarted().getDataString());

        // The help still appears because it has not been suppressed yet. Don't Show Again stores
        // false and still opens the link, which is why two intents are counted.
        host.tap("uploadButton");
        host.tap("Don't Show Again");
        // The default of true makes a missing key fail this check as well.
        assertFalse(host.app.getSharedPreferences("MyPrefs", 0).getBoolean("isShowHelpDialog", true));
        assertEquals(2, host.external.size());

        // With the flag stored, the dialog is skipped and the link opens directly, so this is the
        // third intent.
        host.tap("uploadButton");
        assertNull(host.find("Don't Show Again"));
        assertEquals(3, host.external.size());
        assertEquals(Intent.ACTION_VIEW, lastStarted().getAction());
    }

    @Test
    public void proButtonShowsStoredStatus() throws Exception {
        Button pro = (Button) host.launch().findViewById(R.id.proButton);
        assertEquals("Go Pro", pro.getText().toString());
        assertTrue(pro.isEnabled());

        host.app.getSharedPreferences("MyPrefs", 0).edit().putBoolean("isProVersion", true).commit();
        // A second host launches the screen again, so the stored flag is read at start-up rather
        // than changed under a running activity.
        host = new AndroidHost();
        pro = (Button) host.launch().findViewById(R.id.proButton);
        assertEquals("You are a Pro. Nice!", pro.getText().toString());
        assertFalse(pro.isEnabled());
    }

    @Test
    public void bottomBarOpensItsPages() throws Exception {
        host.launch();
        host.tap("About");
        assertTrue(host.screen().contains("App Version: 1.0"));
        host.tap("Email");
        // Mail and share are sent through a chooser, so the real intent sits in EXTRA_INTENT.
        Intent mail = lastStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@appmaker.example", mail.getDataString());
        // Close is gone, which shows that sending mail also dismissed the About page.
        assertNull(host.find("Close"));

        host.tap("instagramBottom");
        assertEquals("http://instagram.com/_u/dittorepost", lastStarted().getDataString());
        assertEquals("com.instagram.android", lastStarted().getPackage());

        host.tap("shareBottom");
        Intent share = lastStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("http://play.google.com/store/apps/details?id=co.beltatro.dittorepost"));

        host.tap("reviewBottom");
        assertEquals("market://details?id=co.beltatro.dittorepost", lastStarted().getDataString());

        host.tap("feedbackBottom");
        mail = lastStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());

        host.tap("tutorialBottom");
        assertEquals("vnd.youtube:p87KJV2_Z14", lastStarted().getDataString());
        // Opening the tutorial also clears the new-install flag.
        assertFalse(host.app.getSharedPreferences("MyPrefs", 0).getBoolean("isNewInstall", true));
    }

    @Test
    public void withoutTheAppsLinksOpenInTheBrowser() throws Exception {
        // With checkActivities on, starting an intent that no activity resolves fails. Only an
        // http VIEW browser is registered here, so the market, Instagram-package and vnd.youtube
        // links fail and the app's browser fallbacks are exercised.
        shadowOf(host.app).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(browser, web);
        host.launch();

        host.tap("reviewBottom");
        assertEquals("http://play.google.com/store/apps/details?id=co.beltatro.dittorepost",
                lastStarted().getDataString());
        host.tap("instagramBottom");
        assertEquals("http://instagram.com/dittorepost", lastStarted().getDataString());
        host.tap("tutorialBottom");
        assertEquals("http://www.youtube.com/watch?v=p87KJV2_Z14", lastStarted().getDataString());
    }
}
