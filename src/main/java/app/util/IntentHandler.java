/*
 * Single-method callback for code that receives an Intent and acts on it.
 */
package app.util;

import android.content.Intent;

public interface IntentHandler {
    void handle(Intent intent);
}
