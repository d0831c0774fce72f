/*
 * Holds one enum whose three constants name the player's frame size.
 */
package com.lanvezo.player;

/** The detail player's frame: full screen, or half screen at 16:9 or 4:3. */
public enum VideoSizeMode {
    SCREEN_FULL, SCREEN_HALF_16_9, SCREEN_HALF_4_3
}
