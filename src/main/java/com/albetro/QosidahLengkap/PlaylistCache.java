package com.albetro.QosidahLengkap;

/**
 * Type of Audio370017's playlistCache field, which is only ever cleared.
 */
public class PlaylistCache
{
}
