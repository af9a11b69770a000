// Stand-in for Firebase Auth's FacebookAuthProvider: makes credentials from Facebook access
// tokens and asks Facebook (the stand-in's AccessToken) whose they are.
package com.google.firebase.auth;

import com.facebook.AccessToken;

public class FacebookAuthProvider {

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(accessToken);
    }

    /** The e-mail of the Facebook account the credential's token was issued for, or null. */
    static String emailOf(AuthCredential credential) {
        AccessToken token = AccessToken.lookUp(credential.accessToken);
        return token == null ? null : token.getUserId();
    }
}
