/*
 * Builds a resumed MainActivity with Robolectric and installs two packages in the shadow package
 * manager. It then checks the activity's listing of installed applications with their labels and
 * PNG logos, its starting of another app through that app's launch intent, and its merging of
 * toasts shown close together. setUp runs before every test, so each test gets its own activity
 * and the packages org.example.one and org.example.two, labelled One and Two.
 */
package ru.quaralix.cbcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * What the Qt code calls on the running MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityCallsTest {
    private MainActivity activity;
    private ShadowPackageManager pm;

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The shadow package manager lets the tests install packages, set icons and add
        // activities.
        pm = shadowOf(activity.getPackageManager());
        install("org.example.one", "One");
        install("org.example.two", "Two");
    }

    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel gives the label directly, without resources.
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
    }

    private String logoSize(ApplicationInfo info) {
        byte[] png = activity.getAnotherApplicationLogo(info);
        // A PNG signature starts with one byte and then the letters PNG, so bytes 1 to 3 show the
        // logo is PNG-encoded.
        assertEquals("PNG", new String(png, 1, 3));
        Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
        // Gives the decoded size as "WxH", for example "7x5".
        return decoded.getWidth() + "x" + decoded.getHeight();
    }

    @Test
    public void installedAppsTheirLabelsAndLogos() {
        Map<String, ApplicationInfo> apps = new HashMap<>();
        Map<String, String> labels = new HashMap<>();
        // getInstalledPackages is static and returns an untyped list, so each element is cast to
        // ApplicationInfo.
        for (Object o : (List<?>) MainActivity.getInstalledPackages()) {
            ApplicationInfo info = (ApplicationInfo) o;
            apps.put(info.packageName, info);
            labels.put(info.packageName, activity.getAnotherApplicationLabel(info));
        }
        // The app's own package must be listed as well; the label map is the failure message.
        assertTrue(labels.toString(), labels.containsKey(activity.getPackageName()));
        assertEquals("One", labels.get("org.example.one"));
        assertEquals("Two", labels.get("org.example.two"));
        assertNull(activity.getAnotherApplicationLabel(null));

        Bitmap icon = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
        pm.setApplicationIcon("org.example.one", new BitmapDrawable(activity.getResources(), icon));
        byte[] first = activity.getAnotherApplicationLogo(apps.get("org.example.one"));
        assertFalse(icon.isRecycled()); // the package manager's icon stays usable for a second call
        assertEquals("7x5", logoSize(apps.get("org.example.one")));
        // A second call on the same icon must give identical bytes.
        assertArrayEquals(first, activity.getAnotherApplicationLogo(apps.get("org.example.one")));
        ShapeDrawable shape = new ShapeDrawable();
        shape.setIntrinsicWidth(3);
        shape.setIntrinsicHeight(4);
        pm.setApplicationIcon("org.example.two", shape);
        // A drawable that is not a bitmap is expected to be drawn at its intrinsic size, here 3x4.
        assertEquals("3x4", logoSize(apps.get("org.example.two")));
        pm.setApplicationIcon("org.example.two", new ColorDrawable(Color.RED)); // no intrinsic size
        // ColorDrawable reports -1 for its intrinsic size, and the logo is expected to fall back
        // to 1x1.
        assertEquals("1x1", logoSize(apps.get("org.example.two")));
        assertNull(activity.getAnotherApplicationLogo(null));
    }

    @Test
    public void startAppStartsLaunchIntentAndIgnoresUnknownOrEmpty() {
        ComponentName main = new ComponentName("org.example.one", "org.example.one.Main");
        // An activity with a MAIN/LAUNCHER filter is what the package manager returns as the
        // package's launch intent.
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);

        activity.startApp("org.example.one");
        // getNextStartedActivity removes the intent it returns, so the null check below sees only
        // what the later calls start.
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
        // An unknown, empty or null package must start nothing and must not throw.
        activity.startApp("org.example.none");
        activity.startApp("");
        activity.startApp(null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void toastsWithin2sAreMerged() {
        // smLastToastDate is static and outlives a single test, so it is cleared to make the first
        // toast stand alone.
        MainActivity.smLastToastDate = null;
        MainActivity.showToast("first", false);
        assertEquals("first", ShadowToast.getTextOfLatestToast());
        MainActivity.showToast("second", true);
        // The second toast comes within the two-second window, so it is expected to join the first
        // with a blank line between them.
        assertEquals("first\n\nsecond", ShadowToast.getTextOfLatestToast());
        // A last date 3000 ms back lies outside the window, so the third toast is shown on its
        // own.
        MainActivity.smLastToastDate = new Date(System.currentTimeMillis() - 3000);
        MainActivity.showToast("third", false);
        assertEquals("third", ShadowToast.getTextOfLatestToast());
    }
}
