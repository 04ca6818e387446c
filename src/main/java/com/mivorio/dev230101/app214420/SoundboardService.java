/*
 * Inherits all playback from AudioService and overrides only the five action names its commands
 * use, each ACTION_PREFIX followed by the command word, such as "...soundboard.action.PLAY".
 */
package com.mivorio.dev230101.app214420;

/**
 * The soundboard screens' player. It plays as AudioService does, under actions of its own, so
 * its commands never reach another player.
 */
public class SoundboardService extends AudioService {
    /**
     * Because of this prefix, intents meant for other players never match these actions.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev230101.app214420.soundboard.action.";

    @Override
    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    @Override
    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    @Override
    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    @Override
    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    @Override
    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }
}
