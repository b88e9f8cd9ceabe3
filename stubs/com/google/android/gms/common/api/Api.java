// Stand-in for Google Play services' API token (com.google.android.gms.common.api.Api): Play services are not
// available here. It only names the API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
