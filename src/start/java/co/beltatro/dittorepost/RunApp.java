package co.beltatro.dittorepost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.InstagramServer;

/**
 * The start: runs the app as Android would, under Robolectric, beside the Instagram stand-in.
 * Not one of the tests (Surefire runs it only when named):
 * mvn -q test -Dtest=RunApp [-Dshare=TEXT] [-Dtaps="STEP;STEP..."]
 * Without share, the launcher activity starts; with it, the text is shared to the app. Each step
 * is one of AndroidHost.tap's. The screen is printed after the start and after each step, and the
 * last one is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        InstagramServer instagram = InstagramServer.serving(new File("stubs/instagram/posts")).start();
        try {
            AndroidHost host = new AndroidHost();
            String share = System.getProperty("share");
            if (share == null) {
                host.launch();
            } else {
                host.share(share);
            }
            System.out.println(host.screen());
            for (String step : System.getProperty("taps", "").split(";")) {
                if (!step.isEmpty()) {
                    host.tap(step);
                    System.out.println("> " + step + "\n" + host.screen());
                }
            }
            if (host.top() != null) {
                host.screenshot(new File("target/screen.png"));
            }
        } finally {
            instagram.stop();
        }
    }
}
