/*
 * Stand-in for the Qt host's activity. On the terminal, Qt's QtActivity loads the native program
 * and hands it the window; here it is a plain Activity, so MainActivity runs its own code.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
