// Stand-in for Google Play Games' player data (com.google.android.gms.games.PlayerEntity): Play services are not
// available here. Public, so that getDisplayName() can be called by reflection on it.
package com.google.android.gms.games;

public class PlayerEntity implements Player {
    private final String displayName;

    public PlayerEntity(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }
}
