/*
 * One value, STREAM; no other playback kind is defined.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

/**
 * How podcast tracks are played.
 */
public enum PlayerType {
    STREAM
}
