package unnamed;

import android.app.Activity;

/**
 * Base of the app's screens: a plain framework Activity, so the screens use the framework's
 * options menu and android.app.ProgressDialog.
 */
public class BaseActivity extends Activity {
}
