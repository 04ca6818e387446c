/*
 * Names the two ways the audio service plays a track: locally or streamed.
 */
package com.mivorio.dev230101.app214420;

/**
 * How the audio service plays a track. The ordinal is the int sent as the PLAYER_TYPE extra, so
 * keep this order: STREAM is 1.
 */
enum PlayerType {
    LOCAL,
    STREAM
}
