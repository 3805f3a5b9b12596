package com.solraren.gradle.error.analysis.crash.tasks.upload

import com.android.build.api.dsl.ApplicationExtension
import com.solraren.gradle.error.analysis.crash.extensions.ErrorAnalysisCrashExtension
import com.solraren.gradle.error.analysis.crash.extensions.UploadMappingFileCredentials

import org.gradle.api.GradleException

/**
 * Search for the UploadMappingFileCredentials for a given buildTypeName and list of flavorNames.
 *
 * @return the credentials if exactly one distinct UploadMappingFileCredentials has been configured across these product flavors and build type, null if none
 * @throws GradleException if different UploadMappingFileCredentials have been configured on these product flavors or build type
 */
@Suppress("unused")
fun ApplicationExtension.getUploadCredentialsForVariant(
    buildTypeName: String,
    flavorNames: List<String>,
): UploadMappingFileCredentials? {
    val allCredentials = mutableListOf<UploadMappingFileCredentials>()

    // The build type and every flavor are consulted; a missing build type or a flavor without the
    // extension adds nothing.
    getUploadCredentialsForBuildTypeName(buildTypeName)?.let { buildTypeCredentials -> allCredentials.add(buildTypeCredentials) }

    flavorNames.forEach { flavorName ->
        getUploadCredentialsForFlavor(flavorName)
            ?.let { flavorCredentials -> allCredentials.add(flavorCredentials) }
    }

    // Credentials are deduplicated with their equals, so identical credentials set in several
    // places are accepted and only differing ones raise a conflict.
    val distinctCredentialsList = allCredentials.distinct()

    return if (distinctCredentialsList.isEmpty()) {
        null
    } else if (distinctCredentialsList.size != 1) {
        throw GradleException("Conflicting credentials found for build type [$buildTypeName] and flavors [${flavorNames.joinToString()}]")
    } else {
        distinctCredentialsList.single()
    }
}

/**
 * Returns the UploadMappingFileCredentials configured on the product flavor with the given name,
 * or null if the name is blank or nothing is configured.
 */
private fun ApplicationExtension.getUploadCredentialsForFlavor(flavorName: String): UploadMappingFileCredentials? =
    if (flavorName.isBlank()) {
        null
    } else {
        this.productFlavors
            .findByName(flavorName)
            ?.extensions
            ?.findByType(ErrorAnalysisCrashExtension::class.java)
            ?.uploadCredentials
    }

/**
 * Returns the UploadMappingFileCredentials configured on the build type with the given name,
 * or null if nothing is configured.
 */
private fun ApplicationExtension.getUploadCredentialsForBuildTypeName(buildTypeName: String): UploadMappingFileCredentials? =
    this.buildTypes
        .findByName(buildTypeName)
        ?.extensions
        ?.findByType(ErrorAnalysisCrashExtension::class.java)
        ?.uploadCredentials
