package com.solraren.gradle.error.analysis.crash.mapping

import com.android.build.api.variant.ApplicationVariant
import org.gradle.api.Project

/** Finds the mapping files of one variant for one obfuscation tool; empty when it does not apply. */
internal interface MappingFileResolver {
    /**
     * May give several sources for one variant, as DexGuard gives one each for the APK and the
     * bundle.
     */
    fun resolve(
        project: Project,
        variant: ApplicationVariant,
    ): List<MappingSource>
}
