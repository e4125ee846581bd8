/*
 * Stand-in for an LG phone with a Quick Circle cover attached, on Robolectric: the cover's settings, the
 * resource package com.lge.internal with the cover's dimensions (built by aapt as target/lge-internal.apk),
 * and the cover's events, delivered as Android delivers them. The G3's screen is SCREEN, for @Config.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.quarobex.quickcirclereddit.QCircleActivity;
import com.quarobex.quickcirclereddit.QCircleUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;

public class Phone {

    public static final String SCREEN = "w360dp-h640dp-xxxhdpi";

    /** Starts the activity on a phone whose cover is attached and is the circle cover. */
    public static ActivityController<QCircleActivity> launch() {
        return launch(1, 3);
    }

    /** Starts the activity with the given settings quick_view_enable and cover_type. */
    public static ActivityController<QCircleActivity> launch(int quickViewEnable, int coverType) {
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                QCircleUtils.SMARTCASE_ENABLE, quickViewEnable);
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "cover_type", coverType);
        ActivityController<QCircleActivity> controller = Robolectric.buildActivity(QCircleActivity.class);
        ReflectionHelpers.callInstanceMethod(controller.get().getAssets(), "addAssetPath",
                ClassParameter.from(String.class, "target/lge-internal.apk"));
        return controller.setup();
    }

    /** Taps the back button, found, as a user finds it, by its word. */
    public static void tapBack(Activity activity) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, "Back", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Sends the cover's state: QCircleUtils.EXTRA_ACCESSORY_COVER_OPENED or _CLOSED. */
    public static void cover(Activity activity, int state) {
        deliver(activity, new Intent(QCircleUtils.ACTION_ACCESSORY_COVER_EVENT)
                .putExtra(QCircleUtils.EXTRA_ACCESSORY_COVER_STATE, state));
    }

    /** Hands intent to each receiver whose filter matches it, with the activity as the receiver's Context. */
    public static void deliver(Activity activity, Intent intent) {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        for (ShadowApplication.Wrapper receiver : application.getRegisteredReceivers()) {
            if (receiver.intentFilter.match(activity.getContentResolver(), intent, false, "Phone") >= 0) {
                receiver.broadcastReceiver.onReceive(activity, intent);
            }
        }
    }
}
