// Stand-in for Google Play services' OAuth scope (com.google.android.gms.common.api.Scope): Play services are
// not available here.
package com.google.android.gms.common.api;

public final class Scope {
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    public String getScopeUri() {
        return uri;
    }
}
