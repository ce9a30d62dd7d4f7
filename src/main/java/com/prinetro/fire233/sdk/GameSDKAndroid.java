package com.prinetro.fire233.sdk;

/**
 * The game the micro client opened, as game.json names it.
 */
public class GameSDKAndroid {
    private static String sGameMicroClientGameId;

    public static String getGameMicroClientGameId() {
        return sGameMicroClientGameId;
    }

    public static void setGameMicroClientGameId(String gameId) {
        sGameMicroClientGameId = gameId;
    }
}
