package com.solraren.gradle.error.analysis.crash.tasks.upload

import com.android.build.api.dsl.ApplicationExtension
import com.solraren.gradle.error.analysis.crash.extensions.ErrorAnalysisCrashExtension

import java.io.File

import org.gradle.api.GradleException

@Suppress("unused")
fun ApplicationExtension.getCustomMappingFileForVariant(
    buildTypeName: String,
    flavorNames: List<String>,
): File? {
    // The build type is looked up first and then each flavor; order only affects the list, since
    // the result needs exactly one distinct value.
    val allFiles = mutableListOf<File>()

    getCustomMappingFileForBuildTypeName(buildTypeName)?.let { buildTypeFile -> allFiles.add(buildTypeFile) }

    flavorNames.forEach { flavorName ->
        getCustomMappingFileForFlavor(flavorName)
            ?.let { flavorFile -> allFiles.add(flavorFile) }
    }

    // Files are compared by equals, so the same path configured on both the build type and a
    // flavor counts once rather than as a conflict.
    val files = allFiles.distinct()

    return if (files.isEmpty()) {
        null
    } else if (files.size != 1) {
        throw GradleException("Conflicting customMappingFile found for build type [$buildTypeName] and flavors [${flavorNames.joinToString()}]")
    } else {
        files.single()
    }
}

/**
 * Returns the custom mapping file configured on the product flavor with the given name,
 * or null if the name is blank or nothing is configured.
 */
private fun ApplicationExtension.getCustomMappingFileForFlavor(flavorName: String): File? =
    if (flavorName.isBlank()) {
        null
    } else {
        this.productFlavors
            .findByName(flavorName)
            ?.extensions
            ?.findByType(ErrorAnalysisCrashExtension::class.java)
            ?.customMappingFile
    }

/**
 * Returns the custom mapping file configured on the build type with the given name, or null if nothing is configured.
 */
private fun ApplicationExtension.getCustomMappingFileForBuildTypeName(buildTypeName: String): File? =
    this.buildTypes
        .findByName(buildTypeName)
        ?.extensions
        ?.findByType(ErrorAnalysisCrashExtension::class.java)
        ?.customMappingFile
