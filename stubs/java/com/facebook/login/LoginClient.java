// Stand-in for the sign-in stack (no network, no password check): Facebook login request and result (compile only).
package com.facebook.login;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Set;

public class LoginClient {
    /** The login screen's request code. */
    public static int j() {
        return 0;
    }

    public static class Request implements Parcelable {
        public int l;
        public Set<String> m;
        public b.a.a0.b_2 n;
        public String p;
        public boolean q_2;
        public String u;
        public boolean v;
        public b.a.a0.q w;
        public boolean x;
        public boolean y_2;

        public Request(int loginBehavior, Set<String> permissions, b.a.a0.b_2 audience, String authType,
                       String applicationId, String authId, b.a.a0.q targetApp, String nonce) {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }

    public static class Result {
        public enum b_2 {
            ERROR
        }
    }
}
