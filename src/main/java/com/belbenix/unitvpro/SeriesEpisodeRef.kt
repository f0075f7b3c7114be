/*
 * Pairs an episode id with its file extension string.
 */
package com.belbenix.unitvpro

data class SeriesEpisodeRef(val id: String, val ext: String)
