// Stand-in for the sign-in stack (no network, no password check): the user cancelled (compile only).
package com.galsatro.callerid.ui.activities.tutorial.signin.data.model;

public class UserCancellationException extends Exception {
}
