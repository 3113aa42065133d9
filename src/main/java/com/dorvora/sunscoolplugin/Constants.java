/*
 * Shared constants for the plugin: command names for the play modes, media-session command buttons
 * built from those names, and the names of two text files.
 */
package com.dorvora.sunscoolplugin;

import android.os.Bundle;

import androidx.media3.session.CommandButton;
import androidx.media3.session.SessionCommand;

public class Constants {
    /*
        Const for ovveride Play Mode like a (shuffle/repeat)
     */
    public interface PLAY_MODE {
        /**
         * Fields of an interface are implicitly public, static and final, so these strings cannot
         * be reassigned even though they are not marked final.
         */
        public static String SHUFFLE_MODE = "SHUFFLE_ON";
        public static String REPEAT_ALL_MODE = "REPEAT_ALL";
        public static String REPEAT_ONE_MODE = "REPEAT_ONE";
        public static int sdkVersFoNatif = 34;

        /**
         * The button labelled Repeat One sends the REPEAT_ALL command, Repeat All sends
         * SHUFFLE_ON, and Shuffle sends REPEAT_ONE. Each command carries an empty Bundle.
         */
        final static CommandButton repeatOneBtn = new CommandButton.Builder(57409).
                setDisplayName("Repeat One").
                setSessionCommand(new SessionCommand(REPEAT_ALL_MODE, new Bundle())).build();

        final static CommandButton repeatAllBtn = new CommandButton.Builder(57408).
                setDisplayName("Repeat All").
                setSessionCommand(new SessionCommand(SHUFFLE_MODE, new Bundle())).build();

        final static CommandButton shuffleEnableBtn = new CommandButton.Builder(57411).
                setDisplayName("Shuffle").
                setSessionCommand(new SessionCommand(REPEAT_ONE_MODE, new Bundle())).build();
    }

    public interface FILES {
        public static String audioUrlDirFileName = "audioUrlDir.txt";
        public static String lastPlayedFileName = "lastPlayedFileName.txt";
    }
}
