/*
 * Checks CategoryNameUtils on names and catalogue lists: label cleaning, normalising, keyword
 * matching, adult and kids detection, and how kids movies and series groups are selected. Every
 * case builds small Category, VodStream and SeriesStream lists in memory, so no Android context is
 * involved.
 */
package com.belbenix.unitvpro

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CategoryNameUtilsTest {

    @Test
    fun labelsAndMatchingIgnoreDecorationInvisiblesAndCase() {
        assertEquals("Filmes 2026", CategoryNameUtils.displayCategoryLabel("\uFEFF> ▶ Filmes 2026 !!"))
        assertEquals("ação aventura", CategoryNameUtils.normalizeForMatch("» Ação/Aventura"))
        assertTrue(CategoryNameUtils.categoryContainsKeyword("| LANÇAMENTOS 2026 |", "Lançamentos"))
        // A keyword made only of punctuation must not match, since nothing is left of it after
        // decoration is ignored.
        assertFalse(CategoryNameUtils.categoryContainsKeyword("Filmes", "!!"))
    }

    @Test
    fun adultAndKidsCategoriesAreRecognised() {
        assertTrue(CategoryNameUtils.isAdultCategoryName("Canais XXX"))
        assertTrue(CategoryNameUtils.isAdultCategoryName("ADULTOS +18"))
        assertFalse(CategoryNameUtils.isAdultCategoryName("Esportes"))
        assertTrue(CategoryNameUtils.isKidsVodCategoryName("Filmes | Infantil"))
    }

    private fun movie(id: Int, name: String, cat: String?) = VodStream(name, id, null, categoryId = cat)

    @Test
    fun kidsMoviesComeFromKidsCategoriesThenTitlesAndNeverFromAdultOnes() {
        val cats = listOf(Category("1", "Infantil"), Category("2", "Ação"), Category("3", "Adultos Infantil"))
        val movies = listOf(movie(1, "Carros", "1"), movie(2, "Pixar Curtas", "2"), movie(3, "X", "3"))
        // Category 3 contains a kids word but also an adult one, so only movie 1 from category 1
        // is picked.
        assertEquals(listOf(1), CategoryNameUtils.selectKidsVodMovies(movies, cats).map { it.streamId })
        val noKidsCat = listOf(Category("2", "Ação"), Category("3", "Adultos"))
        val byTitle = listOf(movie(2, "Pixar Curtas", "2"), movie(3, "Disney XXX", "3"), movie(4, "Duro de Matar", "2"))
        // With no kids category, selection falls back to titles. Movie 3 still drops out because
        // its category or its title is adult, which leaves movie 2.
        assertEquals(listOf(2), CategoryNameUtils.selectKidsVodMovies(byTitle, noKidsCat).map { it.streamId })
        val none = listOf(movie(4, "Duro de Matar", "2"), movie(3, "Z", "3"), movie(5, "Sem categoria", null))
        // When neither categories nor titles match, the expected result keeps movie 4 and drops
        // both the adult-category movie and the one with a null category.
        assertEquals(listOf(4), CategoryNameUtils.selectKidsVodMovies(none, noKidsCat).map { it.streamId })
    }

    @Test
    fun seriesCategoriesAreFoundInKeywordOrder() {
        val cats = listOf(Category("1", "Séries Disney"), Category("2", "Netflix"), Category(" 3 ", "Novelas Turcas"), Category("4", "> ANIMES"))
        // Keywords are tried in list order, so category 2 wins for the first keyword even though
        // category 1 comes first in the list.
        assertEquals("2", CategoryNameUtils.findSeriesCategoryByKeywords(cats, listOf("Netflix", "Disney"))!!.categoryId)
        // The id " 3 " is expected back trimmed as "3".
        assertEquals(setOf("3"), CategoryNameUtils.novelaSeriesCategoryIds(cats))
        assertEquals(setOf("4"), CategoryNameUtils.animeSeriesCategoryIds(cats))
        val anime = SeriesStream("Naruto", 9, null, categoryId = "7", categoryName = "Crunchyroll")
        // The stream counts as anime from its own category name, even with an empty set of anime
        // category ids.
        assertTrue(CategoryNameUtils.isAnimeSeriesStream(anime, emptySet()))
    }
}
