/*
 * Enum with a single constant, so any switch over it has one case.
 */
package com.mivorio.dev540217.app739743;

/**
 * Kind of player; the app has only the stream player.
 */
public enum PlayerType {
    STREAM
}
