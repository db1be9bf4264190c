package app.data;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    public final SharedPreferences preferences;
    public final SharedPreferences sharedPreferences;

    public AppPreferences(Context context) {
        // Matches the name Android uses for default shared preferences: package name plus
        // "_preferences".
        String name = context.getPackageName() + "_preferences";
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        sharedPreferences = preferences;
    }

    /**
     * Ints are stored as longs, so reading narrows the value and a stored long outside int range
     * wraps.
     */
    public int getInt(String key, int defaultValue)
    {
        return (int) preferences.getLong(key, defaultValue);
    }
    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }
}
