package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Google Play services' sign-in options (not served by any package registry): what the
 * sign-in should ask for.
 */
public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, new ArrayList<Scope>(), null, false);

    private final boolean requestEmail;
    private final List<Scope> scopes;
    private final String serverClientId;
    private final boolean forceCodeForRefreshToken;

    GoogleSignInOptions(boolean requestEmail, List<Scope> scopes, String serverClientId, boolean forceCodeForRefreshToken) {
        this.requestEmail = requestEmail;
        this.scopes = scopes;
        this.serverClientId = serverClientId;
        this.forceCodeForRefreshToken = forceCodeForRefreshToken;
    }

    public boolean isEmailRequested() {
        return requestEmail;
    }

    public List<Scope> getScopes() {
        return scopes;
    }

    public String getServerClientId() {
        return serverClientId;
    }

    public boolean isForceCodeForRefreshToken() {
        return forceCodeForRefreshToken;
    }

    public static final class Builder {
        private boolean requestEmail;
        private final ArrayList<Scope> scopes;
        private String serverClientId;
        private boolean forceCodeForRefreshToken;

        public Builder(GoogleSignInOptions options) {
            requestEmail = options.requestEmail;
            scopes = new ArrayList<Scope>(options.scopes);
            serverClientId = options.serverClientId;
            forceCodeForRefreshToken = options.forceCodeForRefreshToken;
        }

        public Builder requestEmail() {
            requestEmail = true;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            this.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        /**
         * This stub takes any id, including null or empty, and a later call simply replaces an
         * earlier one. Play services' builder rejects an empty id, and also rejects a second call
         * that names a different id.
         */
        public Builder requestServerAuthCode(String serverClientId, boolean forceCodeForRefreshToken) {
            this.serverClientId = serverClientId;
            this.forceCodeForRefreshToken = forceCodeForRefreshToken;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(requestEmail, scopes, serverClientId, forceCodeForRefreshToken);
        }
    }
}
