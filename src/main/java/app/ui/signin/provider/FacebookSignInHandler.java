/*
 * Runs a Facebook login for the sign-in flow and routes its activity result back. onCreate settles
 * the permission list, always including email and public_profile, and registers a callback in this
 * handler's callback manager under the request code from AuthErrorMapper.offsetOrdinal(1). a()
 * removes that same entry. startSignIn sets a theme, builds a LoginClient.Request from the
 * permissions, logs a start event, registers a static result callback and launches
 * FacebookActivity for a result. onActivityResult forwards every result to the callback manager.
 * startSignIn reads the permissions that onCreate sets, so onCreate has to run first.
 */
package app.ui.signin.provider;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import app.ui.signin.activity.SignInActivity;

import b.a.a.u;
import b.a.a0.p;
import b.a.a0.q;
import b.a.w;
import b.a.z.a0;
import b.a.z.b0;

import com.galsatro.callerid.R;
import com.galsatro.callerid.ui.activities.tutorial.signin.AuthUI;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;

import app.solver.AuthErrorMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSignInHandler extends ProviderHandler<AuthUI.IdpConfig> {

    public final b.a.i_2<p> loginCallback = new FacebookLoginCallback();
    public final b.a.h_2 callbackManager;

    public List<String> permissions;

    public FacebookSignInHandler(Application application) {
        super(application, "facebook.com");
        callbackManager = new b.a.z.d_2();
    }

    @Override
    public void a() {
        // super.a() runs first, then the entry that onCreate put into managerImpl.c is removed
        // under the same request code, which has to match onCreate's for the removal to hit.
        super.a();
        LoginManager.a();
        b.a.h_2 manager = this.callbackManager;
        // The cast needs the concrete b.a.z.d_2 made in the constructor; any other type fails at
        // once with a FacebookException.
        if (!(manager instanceof b.a.z.d_2)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        b.a.z.d_2 managerImpl = (b.a.z.d_2) manager;
        int requestCode = AuthErrorMapper.offsetOrdinal(1);
        managerImpl.c.remove(Integer.valueOf(requestCode));
    }

    @Override
    public void onCreate() {
        final List<String> requestedPerms = arguments.getParams().getStringArrayList("extra_facebook_permissions");

        // A missing extra becomes an empty list, and the copy keeps the caller's list unchanged
        // when entries are added.
        ArrayList<String> finalPerms = new ArrayList<>(requestedPerms == null ? Collections.<String>emptyList() : requestedPerms);

        // Always request email and public_profile.
        if (!finalPerms.contains("email")) finalPerms.add("email");
        // For example, ["user_friends"] becomes ["user_friends", "email", "public_profile"], while
        // ["email"] gains only public_profile.
        if (!finalPerms.contains("public_profile")) finalPerms.add("public_profile");

        permissions = finalPerms;

        LoginManager loginManager = LoginManager.a();
        b.a.h_2 manager = this.callbackManager;
        b.a.i_2<p> callback = this.loginCallback;
        if (!(manager instanceof b.a.z.d_2)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        b.a.z.d_2 managerImpl = (b.a.z.d_2) manager;
        int requestCode = AuthErrorMapper.offsetOrdinal(1);
        b.a.a0.m loginResultCallback = new b.a.a0.m(loginManager, callback);
        // Map.put replaces any earlier entry for this code, so calling onCreate again still leaves
        // one registration.
        managerImpl.c.put(requestCode, loginResultCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Results are forwarded without any filtering by request code.
        callbackManager.a(requestCode, resultCode, data);
    }

    @Override
    public void startSignIn(FirebaseAuth firebaseAuth, SignInActivity activity, String email) {
        int theme = activity.getFlowParams().themeId;
        // A flow theme id of 0 is replaced with com_facebook_activity_theme, and the chosen id is
        // then stored in b0.l before login starts.
        if (theme == 0) {
            int currentTheme = b0.l;
            theme = R.style.com_facebook_activity_theme;
        }
        b0.l = theme;

        final LoginManager loginManager = LoginManager.a();
        Collection<String> requested = this.permissions;
        boolean started = false;
        if (requested != null) {
            // Any permission for which LoginManager.b returns true makes the whole call throw
            // before a request is built, with a message calling it a publish or manage permission.
            for (String permission : requested) {
                if (LoginManager.b(permission)) {
                    String message = String.format("Cannot pass a publish or manage permission (%s) to a request for read authorization",
                            permission);
                    throw new FacebookException(message);
                }
            }
        }
        b.a.a0.i_2 loginConfig = new b.a.a0.i_2(requested);
        Log.w(LoginManager.b_4,
                "You're calling logging in Facebook with an activity supports androidx activity result APIs. Please follow our document to upgrade to new APIs to avoid overriding onActivityResult().");
        int loginBehavior = loginManager.d;
        HashSet permissionSet;
        // A null set in the config gives an empty set. Either way the request gets an unmodifiable
        // copy, so later changes to the config's set do not reach it.
        if (loginConfig.a_4 != null) {
            Set configPermissions = loginConfig.a_4;
            permissionSet = new HashSet<>(configPermissions);
        } else {
            permissionSet = new HashSet<>();
        }
        Set requestPermissions = Collections.unmodifiableSet(permissionSet);
        b.a.a0.b_2 audience = loginManager.e_4;
        String authType = loginManager.g;
        String applicationId = b.a.b_2.c();
        String authId = UUID.randomUUID().toString();
        q targetApp = loginManager.h;
        String nonce = loginConfig.b_4;
        LoginClient.Request request = new LoginClient.Request(loginBehavior, requestPermissions, audience, authType,
                applicationId, authId, targetApp, nonce);
        request.q_2 = AccessToken.a();
        request.u = null;
        request.v = false;
        request.x = false;
        request.y_2 = false;

        a0.f(activity, "activity");
        b.a.a0.l logger = b.a.x.a.a(activity);
        // The start event is logged only when a logger exists and b.a.z.e0.j.a.b returns false.
        // Any Throwable in that block is passed to b.a.z.e0.j.a.a and does not propagate from it.
        if (logger != null) {
            // request.x was set to false just above, so the name here is always
            // fb_mobile_login_start.
            String eventName = request.x ? "foa_mobile_login_start" : "fb_mobile_login_start";
            if (!b.a.z.e0.j.a.b(logger)) {
                try {
                    Bundle eventParams = b.a.a0.l.b(request.p);
                    try {
                        JSONObject extras = new JSONObject();
                        extras.put("login_behavior", AuthErrorMapper.loginBehaviorName(loginBehavior));
                        extras.put("request_code", LoginClient.j());
                        extras.put("permissions", TextUtils.join(",", request.m));
                        extras.put("default_audience", request.n.toString());
                        extras.put("isReauthorize", request.q_2);
                        String facebookVersion = logger.d;
                        if (facebookVersion != null) {
                            extras.put("facebookVersion", facebookVersion);
                        }
                        q requestTargetApp = request.w;
                        if (requestTargetApp != null) {
                            extras.put("target_app", requestTargetApp.p);
                        }
                        eventParams.putString("6_extras", extras.toString());
                    } catch (JSONException ignored) {}
                    u appEventsLogger = logger.b_4;
                    HashSet<b.a.p> loggingBehaviors = b.a.b_2.a_4;
                    if (w.c()) {
                        appEventsLogger.a_4.f(eventName, null, eventParams);
                    }
                } catch (Throwable error) {
                    b.a.z.e0.j.a.a(error, logger);
                }
            }
        }

        // Same request code as onCreate uses. The containsKey check keeps the first callback
        // stored under it, so later sign-ins do not replace it.
        int requestCode = AuthErrorMapper.offsetOrdinal(1);
        b.a.a0.o resultCallback = new b.a.a0.o(loginManager);
        Map<Integer, b.a.z.d_2.a> staticCallbacks = b.a.z.d_2.a;
        // Both locks are held across the check and the put, so they form a single step for any
        // other code that takes the same locks.
        synchronized (b.a.z.d_2.class) {
            synchronized (b.a.z.d_2.b) {
                Map<Integer, b.a.z.d_2.a> callbacks = b.a.z.d_2.a;
                if (!callbacks.containsKey(requestCode)) {
                    callbacks.put(requestCode, resultCallback);
                }
            }
        }

        Intent intent = new Intent();
        intent.setClass(b.a.b_2.b(), FacebookActivity.class);
        intent.setAction(AuthErrorMapper.loginBehaviorName(request.l));
        Bundle requestBundle = new Bundle();
        requestBundle.putParcelable("request", request);
        intent.putExtra("com.facebook.LoginFragment:Request", requestBundle);
        // If the intent does not resolve, or the launch throws ActivityNotFoundException, started
        // stays false.
        if (b.a.b_2.b().getPackageManager().resolveActivity(intent, 0) != null) {
            try {
                activity.startActivityForResult(intent, LoginClient.j());
                started = true;
            } catch (ActivityNotFoundException ignored) {}
        }
        // The error is first passed to loginManager.c with an ERROR result and the request, then
        // thrown to the caller of startSignIn.
        if (!started) {
            FacebookException failure = new FacebookException("Log in attempt failed: FacebookActivity could not be started. Please make sure you added FacebookActivity to the AndroidManifest.");
            loginManager.c(activity, LoginClient.Result.b_2.ERROR, null, failure, false, request);
            throw failure;
        }
    }

    public class FacebookLoginCallback implements b.a.i_2<p> {

        public FacebookLoginCallback() {
        }
    }

    public class GraphCallback implements GraphRequest.d_2  {

        public final p listener;

        public GraphCallback(p listener) {
            this.listener = listener;
        }
    }
}
