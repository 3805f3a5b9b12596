package com.solraren.gradle.error.analysis.crash.extensions

import java.io.Serializable

/** Credentials for the symbols API; compared by value when build types and flavors both set them. */
data class UploadMappingFileCredentials(
    var clientId: String? = null,
    var clientSecret: String? = null,
    var projectId: Int? = null,
    var uploadUrl: String? = null,
) : Serializable
