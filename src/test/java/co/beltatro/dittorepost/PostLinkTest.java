/*
 * Checks where a shared link leads. A post link opens MainActivity with the post's caption and
 * media pages. Each link in the failing cases leaves StartActivity on top with an alert title.
 * Before each test a local Instagram server is started from post folders: the two samples plus two
 * built in a temporary folder. The app is driven through AndroidHost.share().
 */
package co.beltatro.dittorepost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import co.beltatro.dittorepost.util.MyViewPager;
import standin.InstagramServer;

@RunWith(RobolectricTestRunner.class)
public class PostLinkTest {

    /**
     * Post links on the local server's port; each test appends a post folder's name and a slash.
     */
    static final String POSTS = "http://www.instagram.com:" + InstagramServer.PORT + "/p/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private InstagramServer instagram;
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        File posts = new File("stubs/instagram/posts");
        // Built per test: PrivatePost holds an owner, one photo and a private marker file, while
        // NoMedia holds only an owner.
        File privatePost = folder.newFolder("PrivatePost");
        File noMedia = folder.newFolder("NoMedia");
        for (File post : new File[] {privatePost, noMedia}) {
            Files.write(new File(post, "owner.txt").toPath(), "someone".getBytes());
        }
        Files.copy(new File(posts, "DittoSample1/1.jpg").toPath(), new File(privatePost, "1.jpg").toPath());
        Files.write(new File(privatePost, "private").toPath(), new byte[0]);
        instagram = new InstagramServer(new File(posts, "DittoSample1"), new File(posts, "DittoSample2"),
                privatePost, noMedia).start();
        host = new AndroidHost();
    }

    @After
    public void tearDown() {
        instagram.stop();
    }

    @Test
    public void sharedLinkOpensThePost() throws Exception {
        // The link sits inside other text and carries a query, so the app has to pick it out of
        // the shared text.
        Activity post = host.share("Look at this " + POSTS + "DittoSample2/?igshid=abc123");

        assertTrue(post instanceof MainActivity);
        assertEquals("Posted with @DittoRepost #dittorepost • @beltatro.travel\n\n"
                        + "Sunrise over the bay, then the harbour in motion. #travel #sea",
                ((EditText) post.findViewById(R.id.tv_caption)).getText().toString());
        // Two media give two pages and visible dots. One medium gives a single page, and the dots
        // turn INVISIBLE, which keeps their layout space.
        assertEquals(2, ((MyViewPager) post.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, post.findViewById(R.id.tab_layout).getVisibility());

        post = host.share(POSTS + "DittoSample1/");
        assertEquals(1, ((MyViewPager) post.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals(View.INVISIBLE, post.findViewById(R.id.tab_layout).getVisibility());
    }

    @Test
    public void linksThatCannotBeRepostedShowAnAlert() throws Exception {
        // A page whose only post script is window.__additionalDataLoaded, with no config in it.
        byte[] laterPage = ("<html><head><script type=\"text/javascript\">window.__additionalDataLoaded("
                + "'/p/Later/',{\"graphql\":{}});</script></head></html>").getBytes();
        // A second server, one port above the main one, answers every path with that page.
        HttpServer later = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), InstagramServer.PORT + 1), 0);
        later.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, laterPage.length);
            exchange.getResponseBody().write(laterPage);
            exchange.close();
        });
        later.start();
        // Each pair is a shared text and the alert title expected for it. A post the server lacks
        // reads as private, as does the page without config.
        String[][] cases = {
                {"no link here, just text", "Invalid Link"},
                {"https://www.instagram.com/stories/someone/123/", "Instagram Story"},
                {POSTS + "PrivatePost/", "Private Post"},
                {POSTS + "Missing/", "Private Post"},
                {POSTS + "NoMedia/", "Invalid Link"},
                {"http://www.instagram.com:" + (InstagramServer.PORT + 1) + "/p/Later/", "Private Post"},
        };
        for (String[] link : cases) {
            // A fresh AndroidHost for each case, so no activity stack from the previous case
            // carries over.
            host = new AndroidHost();
            Activity shown = host.share(link[0]);
            assertTrue(link[0], shown instanceof StartActivity);
            // find matches the title text in any shown window, dialogs before the activity.
            assertNotNull(link[0], host.find(link[1]));
        }
        later.stop(0);
    }
}
