/*
 * Test helpers that stand in for the host app under Robolectric. install registers its package,
 * and answer takes the activity's latest for-result request and delivers a result to it. waitFor
 * spins the main looper until a condition holds, because background work posts its dialogs there.
 */
package com.dorrotec.sim3g.suportdats;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/** The test's side of the sales app that answers the support app's requests. */
public final class HostApp {

    public static final String PACKAGE = "com.dorrotec.sim3g";

    public static void install() {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Takes the request the activity started last, answers it and returns it. */
    public static ShadowActivity.IntentForResult answer(Activity activity, int resultCode, Intent data) {
        // Idling first runs posted work, so a request started by a click has already been
        // recorded.
        idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        // Idles again so that work the result handler posts, such as a dialog, has run before the
        // caller checks.
        idle();
        return request;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds: background work posts its dialogs there. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 15 seconds. fail throws, which ends the loop, and its message names the
        // last dialog to show what appeared instead.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out; last dialog: " + dialogMessage());
            }
            Thread.sleep(20);
        }
    }

    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown, while a dialog without a message yields the text
        // "null".
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
