package com.mivorio.dev571588.app662278;

/**
 * How the player gets its audio. The screens send it to AudioService as the PLAYER_TYPE extra by
 * ordinal, so STREAM, the only kind, is 0.
 */
public enum PlayerType {
    STREAM
}
