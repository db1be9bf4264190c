/*
 * Base activity that applies AppThemeDark_Activity or AppThemeLight_Activity, chosen by the
 * appThemeIsDark flag in shared preferences, each time it is created.
 */
package app.ui.feedback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.galsatro.callerid.R;

@SuppressLint("Registered")
public class ThemedActivity extends AppCompatActivity {

    public static boolean isDarkTheme(Context context) {
        // The name packageName + "_preferences" is the default preferences file name on Android.
        // An absent flag reads as false, which gives the light style.
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", MODE_PRIVATE);
        return prefs.getBoolean("appThemeIsDark", false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // setTheme must run before super.onCreate so the theme is in place before the base class
        // sets up the window.
        setTheme(getThemeResId(isDarkTheme(this)));
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        setTheme(getThemeResId(isDarkTheme(this)));
        super.onCreate(savedInstanceState, persistentState);
    }

    /**
     * Public and not final, so a subclass can map the flag to other styles.
     */
    public int getThemeResId(boolean darkTheme){
        return darkTheme ? R.style.AppThemeDark_Activity : R.style.AppThemeLight_Activity;
    }
}
