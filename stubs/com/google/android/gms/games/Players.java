// Stand-in for Google Play Games' players API (com.google.android.gms.games.Players): Play services are not
// available here.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Players {
    /** The signed-in player; throws IllegalStateException when the client is not connected. */
    Player getCurrentPlayer(GoogleApiClient client);
}
