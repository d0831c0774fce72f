/*
 * Holds one enum whose three constants name the player's stream kind.
 */
package com.lanvezo.player;

/**
 * What the player is showing: an on-demand programme, a live channel or a replay of a live
 * programme.
 */
public enum PlayerStreamMode {
    DEMAND, LIVE, REPLAY
}
