/*
 * Runs QCircleActivity under Robolectric against a local HTTP server that serves a listing written
 * into a temporary folder, and checks the post title, the arrows, the cover events, the back
 * button and the circle's layout. Before each test, the server starts on a free port, reddit.base
 * points RedditUtils at it, a three-post listing is written, and a recording downloader is put
 * ahead of UrlImageViewHelper's others. After each test, both are undone. Thumbnail addresses are
 * only recorded, never fetched, so the tests check which images were asked for rather than what is
 * drawn.
 */
package com.quarobex.quickcirclereddit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlDownloader;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import phone.Phone;
import reddit.RedditServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.SCREEN)
public class QCircleActivityTest {

    /**
     * Thumbnail address the activity is expected to ask for when a post's thumbnail is the word
     * self, as the listing's second post's is.
     */
    private static final String SELF_IMAGE = "http://www.reddit.com/static/self_default2.png";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String base;
    /** The addresses asked of UrlImageViewHelper; nothing is downloaded. */
    private final List<String> asked = new ArrayList<>();
    /**
     * Put first in UrlImageViewHelper's downloader list, it claims each address, records it and
     * completes at once, so no file is fetched or cached.
     */
    private final UrlDownloader recorder = new UrlDownloader() {
        public void download(Context context, String url, String filename, UrlDownloaderCallback callback,
                Runnable completion) {
            completion.run();
        }

        public boolean allowCache() {
            return false;
        }

        public boolean canDownloadUrl(String url) {
            // ArrayList.add always returns true, so every address is claimed, and a repeated
            // address is recorded again.
            return asked.add(url);
        }
    };

    @Before
    public void serveListing() throws Exception {
        server = RedditServer.start(folder.getRoot().toPath(), 0);
        // Port 0 took a free port, so base is known only once the server is running.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Set before any activity is launched, because RedditUtils reads reddit.base in its
        // constructor; listing() below also needs base for its addresses.
        System.setProperty("reddit.base", base);
        listing("first", "second", "third");
        // Index 0 puts the recorder ahead of the downloaders already in the list.
        UrlImageViewHelper.getDownloaders().add(0, recorder);
    }

    @After
    public void stop() {
        // The downloader list is reached through the class and outlives a test, so without this
        // each test would leave another recorder in it.
        UrlImageViewHelper.getDownloaders().remove(recorder);
        server.stop(0);
    }

    /** Writes a listing of posts with these titles; the second is a self post. */
    private void listing(String... titles) throws Exception {
        StringBuilder posts = new StringBuilder();
        for (int i = 0; i < titles.length; i++) {
            // For the titles first, second and third, this gives base/first.png, self and
            // base/third.png.
            String thumb = i == 1 ? "self" : base + "/" + titles[i] + ".png";
            // Post i becomes {"data": {...}} with subreddit s0, s1 and so on, url base/post/i and
            // its thumbnail, with a comma before every post but the first.
            posts.append(i == 0 ? "" : ",").append("{\"data\": {\"subreddit\": \"s").append(i)
                    .append("\", \"title\": \"").append(titles[i]).append("\", \"url\": \"").append(base)
                    .append("/post/").append(i).append("\", \"thumbnail\": \"").append(thumb).append("\"}}");
        }
        // Named .json at the folder root, since the server maps /.json to it and a RedditUtils
        // made for the front page asks for base + /.json; with no titles, children is an empty
        // array.
        Files.writeString(folder.getRoot().toPath().resolve(".json"), "{\"data\": {\"children\": [" + posts + "]}}");
    }

    private static String title(QCircleActivity activity) {
        return ((TextView) activity.findViewById(R.id.post_title)).getText().toString();
    }

    private static boolean shown(QCircleActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void showsTheFirstPostAndAsksForEachThumbnail() {
        QCircleActivity activity = Phone.launch().get();

        assertEquals("first", title(activity));
        assertFalse(shown(activity, R.id.left_btn));
        assertTrue(asked.contains(base + "/first.png"));
        // The second post's thumbnail is self, so stepping to it must ask for SELF_IMAGE instead.
        activity.findViewById(R.id.right_btn).performClick();
        assertTrue(asked.contains(SELF_IMAGE));
    }

    @Test
    public void aFailedDownloadIsLoggedAndPublishesAnEmptyListingWhichShowsNoPost() throws Exception {
        // Asks for base/r/missing/.json, which the server answers with 404, so the download throws
        // and the catch in fetchJSON runs.
        RedditUtils missing = new RedditUtils("missing");
        missing.fetchJSON();
        // fetchJSON returns at once, so this polls every 10 ms, for at most 5 s, until the
        // thumbnails are published.
        for (int i = 0; i < 500 && missing.getSubThumbs() == null; i++) Thread.sleep(10);
        assertFalse(ShadowLog.getLogsForTag("RedditUtils").isEmpty());
        assertEquals(0, missing.getSubThumbs().length);

        // Rewrites the listing with no posts before launching, so the activity gets an empty
        // listing.
        listing();
        assertEquals("", title(Phone.launch().get()));
    }

    @Test
    public void arrowsStepThroughThePostsAndHideAtEachEnd() {
        QCircleActivity activity = Phone.launch().get();
        View left = activity.findViewById(R.id.left_btn);
        View right = activity.findViewById(R.id.right_btn);

        // Left on the first post, like right on the last, must leave the post unchanged.
        left.performClick();
        assertEquals("first", title(activity));
        right.performClick();
        assertEquals("second", title(activity));
        assertTrue(shown(activity, R.id.left_btn) && shown(activity, R.id.right_btn));
        right.performClick();
        assertEquals("third", title(activity));
        assertFalse(shown(activity, R.id.right_btn));
        right.performClick();
        assertEquals("third", title(activity));
        left.performClick();
        left.performClick();
        assertEquals("first", title(activity));
        assertFalse(shown(activity, R.id.left_btn));
        assertTrue(shown(activity, R.id.right_btn));
    }

    @Test
    public void openingTheCoverOpensThePostOnScreenAndClosingSetsTheWindowFlags() {
        int flags = LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_FULLSCREEN
                | LayoutParams.FLAG_KEEP_SCREEN_ON;
        QCircleActivity activity = Phone.launch().get();
        // Cleared first, so that the assert shows that the closed-cover event sets all three
        // flags.
        activity.getWindow().clearFlags(flags);
        Phone.cover(activity, QCircleUtils.EXTRA_ACCESSORY_COVER_CLOSED);
        assertEquals(flags, activity.getWindow().getAttributes().flags & flags);
        // An intent with neither the cover action nor a state must leave the activity running.
        Phone.deliver(activity, new Intent());
        assertFalse(activity.isFinishing());

        // Steps to the second post, so opening the cover must show base/post/1, the post on
        // screen.
        activity.findViewById(R.id.right_btn).performClick();
        Phone.cover(activity, QCircleUtils.EXTRA_ACCESSORY_COVER_OPENED);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(base + "/post/1"), started.getData());
        assertTrue(activity.isFinishing());

        QCircleActivity other = Phone.launch().get();
        // A cover event with no state extra is expected to act as opening: it shows the first post
        // and finishes.
        Phone.deliver(other, new Intent(QCircleUtils.ACTION_ACCESSORY_COVER_EVENT));
        assertEquals(Uri.parse(base + "/post/0"), shadowOf(other).getNextStartedActivity().getData());
        assertTrue(other.isFinishing());
    }

    @Test
    public void backButtonFinishesAndDestroyUnregistersTheReceiver() {
        ActivityController<QCircleActivity> controller = Phone.launch();
        Phone.tapBack(controller.get());
        assertTrue(controller.get().isFinishing());

        Application application = RuntimeEnvironment.getApplication();
        // The launched activity registers exactly one receiver, and destroy must remove it.
        assertEquals(1, shadowOf(application).getRegisteredReceivers().size());
        controller.destroy();
        assertTrue(shadowOf(application).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void circleViewTakesTheCoverSizeAndPosition() {
        RelativeLayout.LayoutParams circle = (RelativeLayout.LayoutParams) Phone.launch().get()
                .findViewById(R.id.cover_main_view).getLayoutParams();
        assertEquals(1046, circle.width);
        assertEquals(1046, circle.height);
        assertEquals(67, circle.topMargin);
        for (String device : new String[] {"g3", "tiger6"}) {
            // Changes Build.DEVICE; for these device names, the circle's top margin is expected to
            // be 40 rather than 67.
            ShadowBuild.setDevice(device);
            circle = (RelativeLayout.LayoutParams) Phone.launch().get()
                    .findViewById(R.id.cover_main_view).getLayoutParams();
            assertEquals(40, circle.topMargin);
        }
        // A smaller circle, kept because the cover is not read again: the image and overlay still fill it.
        ReflectionHelpers.setStaticField(QCircleUtils.class, "mDiameter", 523);
        // Quick view off keeps the cover from being read, so the diameter set just above stays.
        QCircleActivity small = Phone.launch(0, 3).get();
        for (int id : new int[] {R.id.qr_imageview, R.id.overlayView}) {
            View view = small.findViewById(id);
            assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
        }
    }

    @Test
    public void coverDimensionsAreNotReadWithoutTheCircleCover() {
        ReflectionHelpers.setStaticField(QCircleUtils.class, "mDiameter", 0);
        // With mDiameter 0 and quick view off, or below with cover type 2 instead of 3, the circle
        // must get no width.
        assertEquals(0, Phone.launch(0, 3).get().findViewById(R.id.cover_main_view).getLayoutParams().width);
        assertEquals(0, Phone.launch(1, 2).get().findViewById(R.id.cover_main_view).getLayoutParams().width);
    }
}
