// Stand-in for the sign-in stack (no network, no password check): the sign-in flow's settings; only the theme is read.
package com.galsatro.callerid.ui.activities.tutorial.signin.data.model;

import com.galsatro.callerid.ui.activities.tutorial.signin.AuthUI;

import java.util.List;

public class FlowParameters {
    public final int themeId;

    public FlowParameters(String appName, List<AuthUI.IdpConfig> providers, AuthUI.IdpConfig defaultProvider,
                          int themeId, int logoId, String text1, String text2,
                          boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
                          String text3, Object extra1, Object extra2) {
        this.themeId = themeId;
    }
}
