// Stand-in for the Facebook SDK's access token. Issued by the stand-in login screen
// (FacebookActivity); it knows the account it was granted for, known here by its e-mail.
package com.facebook;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class AccessToken {

    private static final Map<String, AccessToken> issued = new HashMap<>();

    private final String token = UUID.randomUUID().toString();
    private final String userId;
    private final Set<String> permissions;

    AccessToken(String userId, Collection<String> permissions) {
        this.userId = userId;
        this.permissions = new HashSet<>(permissions);
        synchronized (issued) {
            issued.put(token, this);
        }
    }

    /** The token Facebook issued under this string, or null (what Facebook answers a service that holds it). */
    public static AccessToken lookUp(String token) {
        synchronized (issued) {
            return issued.get(token);
        }
    }

    public String getToken() {
        return token;
    }

    /** The account's e-mail. */
    public String getUserId() {
        // Facebook's SDK gives a numeric user ID here, not an e-mail.
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
