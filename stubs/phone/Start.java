/*
 * The start: runs QCircleActivity on the phone's stand-in, with the reddit stand-in serving the folder
 * -Dreddit.folder (default stubs/reddit/sample), then performs the actions in -Dactions, in order: left and
 * right tap an arrow, back taps the back button, close and open send the cover's state. After the launch and
 * after each action it prints what the phone shows and saves the window as target/step-N-ACTION.png.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.quarobex.quickcirclereddit.QCircleActivity;
import com.quarobex.quickcirclereddit.QCircleUtils;
import com.quarobex.quickcirclereddit.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import reddit.RedditServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private QCircleActivity activity;

    @Test
    public void run() throws Exception {
        HttpServer server = RedditServer.start(Paths.get(System.getProperty("reddit.folder", "stubs/reddit/sample")),
                Integer.getInteger("reddit.port", 8765));
        System.setProperty("reddit.base", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            activity = Phone.launch().get();
            show(0, "launch");
            String[] actions = System.getProperty("actions", "").trim().split("\\s+");
            for (int step = 1; step <= actions.length && !actions[0].isEmpty(); step++) {
                String action = actions[step - 1];
                if (action.equals("left")) {
                    activity.findViewById(R.id.left_btn).performClick();
                } else if (action.equals("right")) {
                    activity.findViewById(R.id.right_btn).performClick();
                } else if (action.equals("back")) {
                    Phone.tapBack(activity);
                } else if (action.equals("close") || action.equals("open")) {
                    Phone.cover(activity, action.equals("open") ? QCircleUtils.EXTRA_ACCESSORY_COVER_OPENED
                            : QCircleUtils.EXTRA_ACCESSORY_COVER_CLOSED);
                } else {
                    throw new IllegalArgumentException("unknown action " + action + ": left right back close open");
                }
                show(step, action);
            }
        } finally {
            server.stop(0);
        }
    }

    private void show(int step, String action) throws Exception {
        // Lets the thumbnail's download land, as the phone's main thread would.
        for (long end = System.currentTimeMillis() + 5000;
                UrlImageViewHelper.getPendingDownloads() > 0 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        int flags = activity.getWindow().getAttributes().flags;
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println(step + " " + action + ": title \""
                + ((TextView) activity.findViewById(R.id.post_title)).getText() + "\""
                + "; arrows" + arrow(R.id.left_btn, " left") + arrow(R.id.right_btn, " right")
                + "; open shows " + ReflectionHelpers.getStaticField(QCircleUtils.class, "url")
                + "; flags" + flag(flags, LayoutParams.FLAG_SHOW_WHEN_LOCKED, " lock-screen")
                + flag(flags, LayoutParams.FLAG_FULLSCREEN, " full-screen")
                + flag(flags, LayoutParams.FLAG_KEEP_SCREEN_ON, " keep-on")
                + "; finished " + activity.isFinishing()
                + "; started " + (started == null ? "nothing" : started.getAction() + " " + started.getData()));
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/step-" + step + "-" + action + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    private String arrow(int id, String name) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? name : "";
    }

    private static String flag(int flags, int flag, String name) {
        return (flags & flag) != 0 ? name : "";
    }
}
