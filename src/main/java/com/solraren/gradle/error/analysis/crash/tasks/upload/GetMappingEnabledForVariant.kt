package com.solraren.gradle.error.analysis.crash.tasks.upload

import com.android.build.api.dsl.ApplicationExtension
import com.solraren.gradle.error.analysis.crash.extensions.ErrorAnalysisCrashExtension

import org.gradle.api.GradleException

/**
 * Search for the mappingUploadEnabled status for a given buildTypeName and list of flavorNames.
 *
 * @return the status if exactly one distinct value has been configured across these product flavors and build type, null if none
 * @throws GradleException if different values have been configured on these product flavors or build type
 */
@Suppress("unused")
fun ApplicationExtension.isMappingUploadEnabledForVariant(
    buildTypeName: String,
    flavorNames: List<String>,
): Boolean? {
    val allEnabled = mutableListOf<Boolean>()

    // The build type value and every flavor value are collected together; none has priority over
    // another.
    getMappingEnabledForBuildTypeName(buildTypeName)?.let { buildTypeEnabled -> allEnabled.add(buildTypeEnabled) }

    flavorNames.forEach { flavorName ->
        getMappingEnabledForFlavor(flavorName)
            ?.let { flavorEnabled -> allEnabled.add(flavorEnabled) }
    }

    // Values are collapsed by equality, so true set on both the build type and a flavor is one
    // value, while true on one and false on another is a conflict.
    val distinctEnabled = allEnabled.distinct()

    // Null means nothing is configured anywhere, so the caller decides the default.
    return if (distinctEnabled.isEmpty()) {
        null
    } else if (distinctEnabled.size != 1) {
        throw GradleException(
            "Conflicting mappingUploadEnabled status found for build type " +
                "[$buildTypeName] and flavors [${flavorNames.joinToString()}]",
        )
    } else {
        distinctEnabled.single()
    }
}

/**
 * Returns the mappingFileUploadEnabled status configured on the product flavor with the given name,
 * or null if the name is blank or nothing is configured.
 */
private fun ApplicationExtension.getMappingEnabledForFlavor(flavorName: String): Boolean? =
    if (flavorName.isBlank()) {
        null
    } else {
        this.productFlavors
            .findByName(flavorName)
            ?.extensions
            ?.findByType(ErrorAnalysisCrashExtension::class.java)
            ?.mappingFileUploadEnabled
    }

/**
 * Returns the mappingFileUploadEnabled status configured on the build type with the given name,
 * or null if nothing is configured.
 */
private fun ApplicationExtension.getMappingEnabledForBuildTypeName(buildTypeName: String): Boolean? =
    this.buildTypes
        .findByName(buildTypeName)
        ?.extensions
        ?.findByType(ErrorAnalysisCrashExtension::class.java)
        ?.mappingFileUploadEnabled
