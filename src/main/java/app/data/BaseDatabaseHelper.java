package app.data;

import android.content.Context;

public abstract class BaseDatabaseHelper extends k.a.a.e.a {
    /**
     * Every subclass opens its database at schema version 1.
     */
    public BaseDatabaseHelper(Context context, String name) {
        super(context, name, 1);
    }
}
