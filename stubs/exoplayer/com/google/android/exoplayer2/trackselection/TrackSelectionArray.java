/*
 * Stand-in for ExoPlayer 2 (not served by any registry here): only the members this app calls.
 * It decodes and renders nothing.
 */
package com.google.android.exoplayer2.trackselection;

public class TrackSelectionArray {
}
