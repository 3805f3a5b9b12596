/*
 * Turns a customMappingFile set in the errorAnalysisCrash blocks of the variant's build type or
 * flavors into one MappingSource for the Custom tool. The file is wrapped in a provider through
 * project.layout, giving the same provider type that the other resolvers return. There is no
 * producing task and the wire mode is None, so no task is wired before or after this source.
 */
package com.solraren.gradle.error.analysis.crash.mapping

import com.android.build.api.dsl.ApplicationExtension
import com.android.build.api.variant.ApplicationVariant
import com.solraren.gradle.error.analysis.crash.tasks.upload.getCustomMappingFileForVariant
import org.gradle.api.Project

/**
 * Resolves the `customMappingFile` set on the variant's build type or flavors; no task produces it.
 */
internal class CustomMappingFileResolver(
    private val androidExt: ApplicationExtension,
) : MappingFileResolver {
    override fun resolve(
        project: Project,
        variant: ApplicationVariant,
    ): List<MappingSource> {
        // A variant without a build type passes an empty name. Flavors are passed by name, the
        // second item of each dimension and flavor pair. A null result means no file was set, and
        // then the variant gets no source.
        val file =
            androidExt.getCustomMappingFileForVariant(
                variant.buildType ?: "",
                variant.productFlavors.map { it.second },
            ) ?: return emptyList()
        return listOf(
            MappingSource(
                mappingFile = project.layout.file(project.provider { file }),
                tool = MappingSource.ObfuscationTool.Custom,
                producingTaskName = null,
                wireMode = MappingSource.WireMode.None,
            ),
        )
    }
}
