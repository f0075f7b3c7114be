package com.belbenix.unitvpro

data class SeriesEpisodeRef(val id: String, val ext: String) {
    override fun toString(): String = "SeriesEpisodeRef(id=" + id + ", ext=" + ext + ")"
}
