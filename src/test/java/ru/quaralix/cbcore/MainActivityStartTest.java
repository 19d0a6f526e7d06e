/*
 * Checks that the app's launch intent names MainActivity, and that starting the activity from that
 * intent reaches the resumed stage with exactly one Timber tree planted, a DebugTree. uprootAll
 * first removes trees planted earlier in the process, so the count of one comes from this start
 * alone.
 */
package ru.quaralix.cbcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void launcherStartsMainActivityResumedWithDebugTree() {
        Timber.uprootAll();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
        assertEquals(1, Timber.treeCount());
        assertTrue(Timber.forest().get(0) instanceof Timber.DebugTree);
    }
}
