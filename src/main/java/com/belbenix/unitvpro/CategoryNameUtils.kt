package com.belbenix.unitvpro

import java.util.Locale

/**
 * Categorias do XUI podem ter nomes como "Adultos", "Adulto" ou "XXX".
 */
object CategoryNameUtils {

    private val nonLetterDigit = Regex("[^\\p{L}\\p{N}]+")

    /** BOM / zero-width que às vezes vêm da API. */
    private val stripInvisible = Regex("[\\uFEFF\\u200B-\\u200D\\u2060]+")

    /**
     * Prefixos de menu enviados pelo servidor (ex.: «>…», «›…», «▶…»).
     * Não incluir «§» aqui.
     */
    private val leadingCategoryDecor =
        Regex("^([\\s>\u203a\u25b6\u27a4\\uFF1E\\u25B6\\u25BA]|\\u00BB)+")

    /**
     * Each pass removes one leading run of decoration and then any spaces it exposed, so mixed
     * runs such as "> ▶ Filmes" end up as "Filmes".
     */
    private fun stripLeadingCategoryDecorations(s: String): String {
        var t = s.trimStart()
        var i = 0
        // Stops after at most 12 passes, and earlier once a pass removes nothing, so a repeated
        // run of menu marks is peeled off without an unbounded loop.
        while (i++ < 12 && t.isNotEmpty()) {
            val next = leadingCategoryDecor.replaceFirst(t, "").trimStart()
            if (next == t) break
            t = next
        }
        return t
    }

    /**
     * Nome legível para UI: remove caracteres invisíveis e decorações iniciais,
     * mantendo o trecho do primeiro ao último caractere alfanumérico.
     */
    fun displayCategoryLabel(raw: String): String {
        if (raw.isBlank()) return raw
        val cleaned = stripInvisible.replace(raw.trim().removePrefix("\uFEFF"), "")
        val deco = stripLeadingCategoryDecorations(cleaned)
        // Falls back to the text before decoration stripping when stripping leaves nothing, so a
        // label made only of decoration marks still reaches the span search.
        val span = extractLetterDigitSpan(deco.ifEmpty { cleaned })
        // With no letter or digit anywhere, the decorated text is shown trimmed instead of an
        // empty label; blank input was already returned unchanged above.
        return if (span.isEmpty()) deco.trim() else span
    }

    /** Trecho do primeiro ao último code point alfanumérico. */
    private fun extractLetterDigitSpan(s: String): String {
        if (s.isEmpty()) return ""
        var startIdx = -1
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            if (Character.isLetterOrDigit(cp)) {
                startIdx = i
                break
            }
            i += Character.charCount(cp)
        }
        if (startIdx < 0) return ""
        var endExclusive = s.length
        var j = s.length
        while (j > 0) {
            val cp = s.codePointBefore(j)
            val before = Character.charCount(cp)
            j -= before
            if (Character.isLetterOrDigit(cp)) {
                endExclusive = j + before
                break
            }
        }
        // Guards the degenerate case where the scan from the end stops before the start index.
        return if (endExclusive <= startIdx) "" else s.substring(startIdx, endExclusive)
    }

    private val ADULT_CATEGORY_KEYWORDS = listOf(
        "Adulto", "Adultos", "XXX", "Onlyfans", "Erotico"
    )

    /** Categorias de VOD com intenção infantil/famíliar (PT/EN). */
    val KIDS_VOD_CATEGORY_KEYWORDS = listOf(
        "INFANTIL", "INFANTIS", "KIDS", "KIDZ", "CHILDREN", "CHILD",
        "ANIMAÇÃO", "ANIMACAO", "ANIMATION", "DESENHO", "CARTOON",
        "CRIANÇA", "CRIANCA", "FAMILIA", "FAMÍLIA", "FAMILY",
        "PEQUENOS", "BABY", "BEBÊ", "BEBE"
    )

    /** Pistas no título quando nenhum filme está numa categoria infantil. */
    private val KIDS_TITLE_HINTS = listOf(
        "desenho",
        "animacao",
        "animação",
        "infantil",
        "kids",
        "criança",
        "crianca",
        "cartoon",
        "pixar",
        "snoopy",
        "patrulha",
        "turma",
        "bob esponja",
        "disney"
    )

    /** Palavras-chave de categorias de séries de anime. */
    val ANIME_SERIES_CATEGORY_KEYWORDS = listOf(
        "> ANIMES",
        "> ANIMES,",
        "> ANIME",
        "> Animes",
        "> Anime",
        "ANIMES",
        "ANIME",
        "Animes",
        "Anime",
        "Crunchyroll",
    )

    /** Pistas genéricas de **género** em nomes de categoria ou títulos. */
    val BROAD_SERIES_SHOWCASE_KEYWORDS = listOf(
        "drama",
        "suspense",
        "ação",
        "acao",
        "action",
        "aventura",
        "adventure",
        "ficção",
        "ficcao",
        "novela",
        "serie",
        "series",
        "série",
        "temporada",
    )

    /**
     * Normaliza para comparação: remove invisíveis e decorações iniciais, passa a minúsculas
     * e troca sequências não alfanuméricas por um espaço.
     */
    fun normalizeForMatch(name: String): String {
        if (name.isBlank()) return ""
        var s = stripInvisible.replace(name.trim().removePrefix("\uFEFF"), "")
        val unDeco = stripLeadingCategoryDecorations(s)
        // Trims to the first-to-last letter or digit span, so trailing marks like "Animes!!" are
        // dropped before matching.
        val core = extractLetterDigitSpan(if (unDeco.isEmpty()) s else unDeco)
        s = if (core.isNotEmpty()) core else unDeco.ifEmpty { s }
        // Lowercasing uses the device locale, so matching against a keyword depends on both sides
        // being normalized on the same device.
        s = s.lowercase(Locale.getDefault())
        // Punctuation and symbol runs become single spaces, so "Ação/Aventura" normalizes to "ação
        // aventura" and still contains "aventura".
        s = s.replace(nonLetterDigit, " ").trim()
        s = s.replace(Regex("\\s+"), " ")
        return s
    }

    /**
     * Verdadeiro se o nome normalizado contém a palavra-chave normalizada (como substring).
     */
    fun categoryContainsKeyword(categoryName: String, keyword: String): Boolean {
        val hay = normalizeForMatch(categoryName)
        val needle = normalizeForMatch(keyword)
        // A keyword that normalizes to empty never matches; otherwise an empty needle would match
        // every name.
        if (needle.isEmpty()) return false
        // This is a plain substring test, not a word test, so "child" also matches "children".
        return hay.contains(needle)
    }

    fun categoryContainsAnyKeyword(categoryName: String, keywords: Iterable<String>): Boolean {
        return keywords.any { k -> categoryContainsKeyword(categoryName, k) }
    }

    fun isAdultCategoryName(name: String): Boolean =
        categoryContainsAnyKeyword(name, ADULT_CATEGORY_KEYWORDS)

    fun isKidsVodCategoryName(name: String): Boolean =
        categoryContainsAnyKeyword(name, KIDS_VOD_CATEGORY_KEYWORDS)

    /**
     * Filmes infantis: primeiro pelas categorias infantis, depois por pistas no título
     * e, por fim, todos os filmes fora de categorias restritas (embaralhados).
     */
    fun selectKidsVodMovies(
        allMovies: List<VodStream>,
        vodCategories: List<Category>,
        adultPredicate: (String) -> Boolean = { isAdultCategoryName(it) }
    ): List<VodStream> {
        fun catName(movie: VodStream): String =
            vodCategories.firstOrNull { it.categoryId == movie.categoryId }?.categoryName ?: ""

        val kidsIds = vodCategories
            .filter { !adultPredicate(it.categoryName) && isKidsVodCategoryName(it.categoryName) }
            .mapNotNull { it.categoryId }
            .toSet()
        // Movies without a category id never count here, since a null id cannot be in the set.
        val byCategory = allMovies
            .filter { it.categoryId != null && it.categoryId in kidsIds }
        // Kids-category matches win outright; title hints are consulted only when no movie sits in
        // a kids category.
        if (byCategory.isNotEmpty()) return byCategory.distinctBy { it.streamId }

        val byTitle = allMovies.filter { movie ->
            !adultPredicate(catName(movie)) &&
                KIDS_TITLE_HINTS.any { hint -> movie.name?.contains(hint, ignoreCase = true) == true }
        }
        if (byTitle.isNotEmpty()) return byTitle.distinctBy { it.streamId }

        val restricted = vodCategories
            .filter { adultPredicate(it.categoryName) }
            .mapNotNull { it.categoryId }
            .toSet()
        // The last fallback returns every non-restricted movie with a category id in random order,
        // so the result can differ between calls.
        return allMovies
            .filter { it.categoryId != null && it.categoryId !in restricted }
            .distinctBy { it.streamId }
            .shuffled()
    }

    /**
     * Conjunto de [Category.categoryId] (sem espaços nas pontas) das categorias de séries
     * cujo nome corresponde a anime.
     */
    fun animeSeriesCategoryIds(categories: List<Category>): Set<String> =
        categories
            .filter { categoryContainsAnyKeyword(it.categoryName, ANIME_SERIES_CATEGORY_KEYWORDS) }
            .map { it.categoryId.trim() }
            .toSet()

    /**
     * Série de **anime**: pelo id da categoria, pelo nome da categoria ou pelo título do stream.
     */
    fun isAnimeSeriesStream(s: SeriesStream, animeCategoryIds: Set<String>): Boolean {
        // Ids are trimmed before lookup to match the trimmed ids that animeSeriesCategoryIds
        // builds.
        val cid = s.categoryId?.trim()?.takeIf { it.isNotEmpty() }
        if (cid != null && cid in animeCategoryIds) return true
        val cname = s.categoryName
        // Falls back to the stream's own category name when the id is absent or unknown to the
        // set.
        if (!cname.isNullOrBlank() && categoryContainsAnyKeyword(cname, ANIME_SERIES_CATEGORY_KEYWORDS)) {
            return true
        }
        val title = s.name
        // The title is matched against the same anime keywords as category names, so a series
        // titled "Anime X" counts even in another category.
        if (!title.isNullOrBlank() && categoryContainsAnyKeyword(title, ANIME_SERIES_CATEGORY_KEYWORDS)) {
            return true
        }
        return false
    }

    /**
     * Verdadeiro se o texto contém algum tópico de [BROAD_SERIES_SHOWCASE_KEYWORDS].
     */
    fun matchesBroadShowcaseTopic(text: String?): Boolean {
        if (text.isNullOrBlank()) return false
        return categoryContainsAnyKeyword(text, BROAD_SERIES_SHOWCASE_KEYWORDS)
    }

    /**
     * Devolve, na ordem das [keywords], a primeira categoria cujo nome normalizado
     * contenha a palavra-chave.
     */
    fun findSeriesCategoryByKeywords(
        categories: List<Category>,
        keywords: Iterable<String>
    ): Category? {
        // Keyword order decides the winner: the first keyword with any hit returns, even if a
        // later keyword matches an earlier category.
        for (k in keywords) {
            val hit = categories.firstOrNull { cat ->
                categoryContainsKeyword(cat.categoryName, k)
            }
            if (hit != null) return hit
        }
        return null
    }

    /** Nome de categoria de séries que claramente é de novelas (contém «novela»). */
    fun categoryNameLooksLikeNovela(name: String?): Boolean {
        if (name.isNullOrBlank()) return false
        val h = normalizeForMatch(name)
        return h.contains("novela")
    }

    /** Conjunto de [Category.categoryId] de pastas de novela na API de séries. */
    fun novelaSeriesCategoryIds(categories: List<Category>): Set<String> =
        categories
            .filter { categoryNameLooksLikeNovela(it.categoryName) }
            .map { it.categoryId.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
}
