package com.mivorio.dev571588.app662278;

/**
 * The track a list row stands for, handed to the item's click listener. Its callers only pass it
 * on, so it has no members yet.
 */
public class MusicTrack {
}
