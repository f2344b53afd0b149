/*
 * Declares an empty class with no fields or methods.
 */
package com.valnera.app.bombay.adapter;

public class MusicItem {
}
