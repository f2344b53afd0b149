package com.valnera.music;

/**
 * This is an empty interface that declares no methods.
 */
public interface MusicCallback {

}
