// Stand-in for Firebase Auth (Google's servers are absent here): accounts kept in the process
// by e-mail with their password, and the Facebook accounts linked to them.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {

    private static final String NO_USER = "There is no user record corresponding to this identifier. The user may have been deleted.";
    private static final String BAD_CREDENTIAL = "The supplied auth credential is malformed or has expired.";
    private static FirebaseAuth instance;

    /**
     * Held only in this process, so accounts and the signed-in user vanish when it ends, unlike
     * Firebase, which keeps them on its servers.
     */
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final Map<String, FirebaseUser> facebookAccounts = new HashMap<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        return currentUser == null ? null : currentUser.uid;
    }

    /**
     * Returns tasks already finished, and makes no e-mail format check, where Firebase rejects a
     * badly formed address.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (accounts.containsKey(email)) {
            return fail("The email address is already in use by another account.");
        }
        if (password.length() < 6) {
            return fail("The given password is invalid. [ Password should be at least 6 characters ]");
        }
        FirebaseUser user = new FirebaseUser(email, password);
        accounts.put(email, user);
        return signIn(user);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(email);
        if (user == null) {
            return fail(NO_USER);
        }
        if (!password.equals(user.password)) {
            return fail("The password is invalid or the user does not have a password.");
        }
        return signIn(user);
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        return accounts.containsKey(email) ? Tasks.forResult(null) : fail(NO_USER);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String facebook = FacebookAuthProvider.emailOf(credential);
        if (facebook == null) {
            return fail(BAD_CREDENTIAL);
        }
        FirebaseUser user = facebookAccounts.get(facebook);
        if (user == null) {
            if (accounts.containsKey(facebook)) {
                return fail("An account already exists with the same email address but different sign-in credentials. Sign in using a provider associated with this email address.");
            }
            user = new FirebaseUser(facebook, null);
            accounts.put(facebook, user);
            facebookAccounts.put(facebook, user);
        }
        return signIn(user);
    }

    public void signOut() {
        currentUser = null;
    }

    /** Links the credential's Facebook account to the user (FirebaseUser.linkWithCredential). */
    Task<AuthResult> link(FirebaseUser user, AuthCredential credential) {
        String facebook = FacebookAuthProvider.emailOf(credential);
        if (facebook == null) {
            return fail(BAD_CREDENTIAL);
        }
        if (facebookAccounts.containsKey(facebook)) {
            return fail("This credential is already associated with a different user account.");
        }
        facebookAccounts.put(facebook, user);
        return Tasks.forResult(new AuthResult() {});
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(new AuthResult() {});
    }

    /**
     * Every failure is a plain FirebaseException, where Firebase raises subclasses such as
     * FirebaseAuthUserCollisionException.
     */
    private static <T> Task<T> fail(String message) {
        return Tasks.forException(new FirebaseException(message));
    }
}
