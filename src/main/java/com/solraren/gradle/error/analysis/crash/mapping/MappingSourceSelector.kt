package com.solraren.gradle.error.analysis.crash.mapping

import com.android.build.api.variant.ApplicationVariant
import org.gradle.api.Project

/**
 * Walks [resolvers] in declaration order and returns the first non-empty source list.
 */
internal class MappingSourceSelector(
    private val resolvers: List<MappingFileResolver>,
) {
    /** Returns the first resolver's non-empty result, or an empty list if all come up empty. */
    @Suppress("ReturnEmptyCollectionInsteadOfNull")
    fun select(
        project: Project,
        variant: ApplicationVariant,
    ): List<MappingSource> {
        // Order of resolvers is priority: a later resolver is consulted only when every earlier
        // one returned an empty list, so results are never merged.
        for (resolver in resolvers) {
            val sources = resolver.resolve(project, variant)
            if (sources.isNotEmpty()) return sources
        }
        return emptyList()
    }
}
