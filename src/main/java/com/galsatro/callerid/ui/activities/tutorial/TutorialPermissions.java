/*
 * Tutorial step that requests the runtime permissions the app still lacks and guides the user when
 * they are refused. PermissionUtils.getMissingPermissions returns a status code and, when given a
 * list, fills it with the missing permissions. onStart keeps the screen only when that code is 2,
 * and the action button requests whatever is missing. onRequestPermissionsResult either advances
 * or shows a dialog that asks again or opens the app settings.
 */
package com.galsatro.callerid.ui.activities.tutorial;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import app.tutorial.TutorialUtils;
import app.ui.feedback.ThemedActivity;
import app.util.PermissionUtils;

import com.galsatro.callerid.R;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import app.solver.AuthErrorMapper;

import java.util.ArrayList;
import java.util.Objects;

public class TutorialPermissions extends ThemedActivity {
    /**
     * Request code matched in onRequestPermissionsResult to pick out replies to this screen's
     * request.
     */
    public static final int requestCode = 10;

    public static void requestPermissions(TutorialPermissions activity) {
        Objects.requireNonNull(activity);
        ArrayList<String> permissions = new ArrayList<>();

        // The list is filled here, and only its entries are passed to the system request.
        int missingPermissions = PermissionUtils.getMissingPermissions(activity, permissions);

        // 1 means nothing is missing
        if (missingPermissions != 1) {
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), requestCode);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial_permissions);

        findViewById(R.id.action_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermissions(TutorialPermissions.this);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Any result other than 2 advances, so the screen also skips forward when the user comes
        // back with nothing missing.
        int missingPermissions = PermissionUtils.getMissingPermissions(this, null);
        if (missingPermissions != 2)
            TutorialUtils.showNextTutorial(TutorialPermissions.this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Re-queried after the reply instead of relying on grantResults alone.
        int missingPermissions = PermissionUtils.getMissingPermissions(this, null);
        switch (requestCode) {
            case TutorialPermissions.requestCode:
                boolean shouldShowMessage = false;

                // Asking again only helps if the system still shows a rationale for a denied permission
                for (int i = 0; i < grantResults.length; ++i) {
                    // Only denied entries are checked, and the flag stays true once set. Example:
                    // results GRANTED and DENIED, with a rationale for the second, give true.
                    // Below M the flag is always false.
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        if (!shouldShowMessage)
                            shouldShowMessage = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? TutorialPermissions.this.shouldShowRequestPermissionRationale(permissions[i]) : false;
                    }
                }

                if (missingPermissions != 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // Not cancelable, so back or an outside tap does not dismiss it.
                    builder.setCancelable(false);

                    if (AuthErrorMapper.ordinal(missingPermissions) == 1) {
                        builder.setMessage(R.string.enable_permissions_rationale_required);
                        // A final copy is needed because the anonymous listener may capture only
                        // effectively final locals, and shouldShowMessage is reassigned above.
                        final boolean runtimePermissionsOperational = shouldShowMessage;
                        builder.setPositiveButton(R.string.btn_grant_permissions, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // With a rationale, the missing permissions are requested again.
                                // Otherwise the app settings screen is opened so the user can
                                // grant them there.
                                if (runtimePermissionsOperational) {
                                    requestPermissions(TutorialPermissions.this);
                                } else {
                                    PermissionUtils.openAppSettings(TutorialPermissions.this);
                                }
                            }
                        });
                    }

                    builder.create().show();
                } else {
                    // Nothing is missing any more, so the tutorial moves on.
                    TutorialUtils.showNextTutorial(this);
                }

                break;
        }
    }
}
