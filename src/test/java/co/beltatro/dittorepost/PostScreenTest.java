/*
 * Exercises the post screen's actions against a local Instagram server. These are saving to the
 * gallery, reposting with the caption copied, editing, following and leaving, plus the rating
 * prompt and its session count in MyPrefs. Each test opens a post through a shared link, taps the
 * ad away and then taps through AndroidHost. It checks prefs, saved files, the clipboard and the
 * intents in external. Storage permission is granted in setUp, so a test that needs it withheld
 * denies it itself.
 */
package co.beltatro.dittorepost;

import static co.beltatro.dittorepost.PostLinkTest.POSTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.inputmethod.InputMethodManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import standin.InstagramServer;

@RunWith(RobolectricTestRunner.class)
public class PostScreenTest {

    /**
     * The ad's text, which open() taps to close it; where the rating prompt shows instead, no ad
     * is found.
     */
    private static final String AD = "Ad (stand-in). Tap to close.";
    /**
     * Shared start of the success message; tests append the rest of it.
     */
    private static final String SAVED = "Images/Videos have been saved to your gallery. ";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private InstagramServer instagram;
    private AndroidHost host;
    private SharedPreferences prefs;
    private File broken;

    @Before
    public void setUp() throws Exception {
        File posts = new File("stubs/instagram/posts");
        // Broken copies DittoSample2's owner and both media, so a test can delete one of its files
        // without touching the samples.
        broken = folder.newFolder("Broken");
        for (String file : new String[] {"owner.txt", "1.jpg", "2.mp4"}) {
            Files.copy(new File(posts, "DittoSample2/" + file).toPath(), new File(broken, file).toPath());
        }
        instagram = new InstagramServer(new File(posts, "DittoSample1"), new File(posts, "DittoSample2"),
                broken).start();
        host = new AndroidHost();
        prefs = host.app.getSharedPreferences("MyPrefs", 0);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        instagram.stop();
    }

    /**
     * Shares the post's link, then taps the ad away; the activity returned is the one share() left
     * on top.
     */
    private Activity open(String post) throws Exception {
        Activity activity = host.share(POSTS + post + "/");
        host.tap(AD);
        return activity;
    }

    private String[] saved() {
        // Files the app wrote to the DittoRepost folder, sorted so the .jpg photo comes before the
        // .mp4 video.
        String[] files = new File(Environment.getExternalStorageDirectory(), "DittoRepost").list();
        Arrays.sort(files);
        return files;
    }

    private Intent shared() {
        // The last intent started outside the app must be a chooser; the intent it wraps is the
        // one it would send on.
        Intent chooser = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void saveDownloadsEveryItemToTheGallery() throws Exception {
        prefs.edit().putInt("numberOfUses", 3).commit();
        host.launch();
        open("DittoSample2");
        host.tap("saveButton");
        // Starting from 3 stored uses, one save gives 4.
        assertEquals(4, prefs.getInt("numberOfUses", 0));
        assertEquals(2, saved().length);
        assertTrue(saved()[0].endsWith(".jpg") && saved()[1].endsWith(".mp4"));
        assertNotNull(host.find(SAVED + "Click here to open the photos app."));

        host.tap("Success");
        assertEquals("image/*", host.external.get(0).getType());
    }

    @Test
    public void saveWithoutPermissionAsksAndSavesNothing() throws Exception {
        // Withdraws setUp's grant, so the save asks first, and answering Deny leaves the folder
        // empty.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open("DittoSample2");
        host.tap("saveButton");
        host.tap("Deny");
        assertEquals("Permission is required to save photos to gallery.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, saved().length);
    }

    @Test
    public void oneFailedDownloadFailsTheBatch() throws Exception {
        open("Broken");
        // Deleted after the post opens, so the video's download fails while the photo's succeeds;
        // one saved file plus the Error alert shows that a single failure fails the batch.
        new File(broken, "2.mp4").delete();
        host.tap("saveButton");
        assertNotNull(host.find("Error"));
        assertEquals(1, saved().length);
    }

    @Test
    public void repostSharesThePhotoToInstagramWithTheCaptionCopied() throws Exception {
        // Installing a package by that name makes the share target it directly; the later tests,
        // without it, get an intent with no package.
        PackageInfo instagramApp = new PackageInfo();
        instagramApp.packageName = "com.instagram.android";
        shadowOf(host.app.getPackageManager()).installPackage(instagramApp);
        Activity post = open("DittoSample1");

        host.tap("postButton");
        // Answering the copy question puts the credit line, a blank line and the caption on the
        // clipboard.
        host.tap("Yes, Copy");
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Posted with @DittoRepost #dittorepost • @beltatro.food\n\nOrange cake, fresh out of the oven.",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent send = shared();
        // The photo is served through the app's FileProvider authority from a cached copy under
        // images, and the read grant lets the receiving app open it.
        assertEquals(Uri.parse("content://co.beltatro.dittorepost/images/image.jpg"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/*", send.getType());
        assertEquals("com.instagram.android", send.getPackage());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(new File(post.getCacheDir(), "images/image.jpg").length() > 0);
    }

    @Test
    public void repostCurrentSharesTheVideoOnShow() throws Exception {
        Activity post = open("DittoSample2");
        // Swipes to the second page, the video, so Post current shares that one.
        host.tap("view_pager=2");

        host.tap("postButton");
        host.tap("Post current");
        host.tap("No");
        Intent send = shared();
        assertEquals(Uri.parse("content://co.beltatro.dittorepost/videos/video.mp4"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("video/*", send.getType());
        // No Instagram package is installed in this test, so the share is not aimed at one.
        assertNull(send.getPackage());
        // Broken's 2.mp4 is a copy of DittoSample2's, so matching sizes show that the whole video
        // reached the cache.
        assertEquals(new File(broken, "2.mp4").length(), new File(post.getCacheDir(), "videos/video.mp4").length());
    }

    @Test
    public void postAllSavesEveryItemThenOpensInstagram() throws Exception {
        open("DittoSample2");
        host.tap("postButton");
        host.tap("Post all (save to gallery)");
        host.tap("No");
        assertEquals(2, saved().length);
        // Saving alone starts nothing outside; Instagram opens only from the Success alert,
        // through its web address, since the app is not installed.
        assertTrue(host.external.isEmpty());

        host.tap("Success");
        assertEquals("https://www.instagram.com", host.external.get(0).getDataString());
    }

    @Test
    public void editFollowAndBack() throws Exception {
        Activity post = open("DittoSample1");
        host.tap("editButton");
        // Edit focuses the caption field and raises the soft keyboard.
        assertTrue(post.findViewById(R.id.tv_caption).hasFocus());
        assertTrue(shadowOf((InputMethodManager) post.getSystemService(Context.INPUT_METHOD_SERVICE))
                .isSoftInputVisible());

        host.tap("instagramFollowIV");
        assertEquals("http://instagram.com/_u/dittorepost", host.external.get(0).getDataString());

        host.tap("backButton");
        // From the back button's alert, Cancel keeps the post screen; system back followed by Yes,
        // Leave returns to StartActivity.
        host.tap("Cancel");
        assertTrue(host.top() instanceof MainActivity);
        host.tap("back");
        host.tap("Yes, Leave");
        assertTrue(host.top() instanceof StartActivity);
    }

    @Test
    public void ratingPromptTakesTheAdsPlaceAndStoresTheAnswer() throws Exception {
        // Five sessions meets BaseActivity's SESSIONS_BEFORE_REVIEW, so the rating prompt shows
        // where the ad would.
        prefs.edit().putInt("sessionNumber", 5).commit();
        host.share(POSTS + "DittoSample1/");
        assertNull(host.find(AD));
        host.tap("rating_bar=5");
        // Five stars store 888 and open the store page; three stars store 999 below.
        assertEquals(888, prefs.getInt("sessionNumber", 0));
        assertEquals("market://details?id=co.beltatro.dittorepost", host.external.get(0).getDataString());

        prefs.edit().putInt("sessionNumber", 5).commit();
        host.share(POSTS + "DittoSample1/");
        host.tap("rating_bar=3");
        assertEquals(999, prefs.getInt("sessionNumber", 0));

        prefs.edit().putInt("sessionNumber", 5).commit();
        host.share(POSTS + "DittoSample1/");
        host.tap("Ask Me Later");
        // Ask Me Later resets the count to 0. It is read with a -1 default so that a missing key
        // would fail. The ad then shows and is tapped away.
        assertEquals(0, prefs.getInt("sessionNumber", -1));
        host.tap(AD);

        prefs.edit().putInt("sessionNumber", 5).commit();
        host.tap("saveButton");
        // With the count back at 5 on the open screen, Save brings up the prompt instead of
        // saving, so nothing lands in the folder.
        assertNotNull(host.find("Ask Me Later"));
        assertEquals(0, saved().length);
    }

    @Test
    public void sessionsCountUntilTheUserHasRated() throws Exception {
        prefs.edit().putInt("sessionNumber", 3).commit();
        open("DittoSample1");
        // Each opened post adds one session: 3 becomes 4, then 5.
        assertEquals(4, prefs.getInt("sessionNumber", 0));
        open("DittoSample1");
        assertEquals(5, prefs.getInt("sessionNumber", 0));

        // Both rated markers stay unchanged through an opened post.
        for (int marker : new int[] {888, 999}) {
            prefs.edit().putInt("sessionNumber", marker).commit();
            open("DittoSample1");
            assertEquals(marker, prefs.getInt("sessionNumber", 0));
        }
        // With a rated marker stored, the rating prompt does not show.
        assertFalse(host.screen().contains("Ask Me Later"));
    }
}
