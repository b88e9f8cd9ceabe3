// Stand-in for Google Play Games' player (com.google.android.gms.games.Player): Play services are not available here.
package com.google.android.gms.games;

public interface Player {
    String getDisplayName();
}
