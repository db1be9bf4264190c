// Stand-in for the sign-in stack (no network, no password check): Facebook login graph request (compile only).
package com.facebook;

public class GraphRequest {
    public interface d_2 {
    }
}
