package search

import me.xdrop.fuzzywuzzy.FuzzySearch

/** Fuzzy search of country names: the choices at least cutoff % alike, best first. */
object CountrySearch {
    fun search(query: String, choices: Collection<String>, cutoff: Int) = FuzzySearch.extractSorted(query, choices, cutoff)
}
