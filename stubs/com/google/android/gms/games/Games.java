// Stand-in for Google Play Games' entry point (com.google.android.gms.games.Games): Play services are not
// available here. The current player's display name is the name of the Google account the client signed in with.
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
    public static final Players Players = new PlayersImpl();

    private Games() {
    }

    private static final class PlayersImpl implements Players {
        @Override
        public Player getCurrentPlayer(GoogleApiClient client) {
            String name = client == null ? null : client.getAccountName();
            if (client == null || !client.isConnected() || name == null) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            return new PlayerEntity(name);
        }
    }
}
