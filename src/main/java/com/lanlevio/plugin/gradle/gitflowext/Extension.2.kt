package com.lanlevio.plugin.gradle.gitflowext

import mu.KotlinLogging
import org.gradle.api.GradleException
import org.gradle.api.Project

private val logger = KotlinLogging.logger {}

class Extension(project: Project) {
    private val gitTool = GitTool(project.rootDir)

    @Throws(IllegalArgumentException::class)
    fun setNewTagWithIncrementedSequence(): String {
        val (tag, distance) = gitTool.getTagInfo()
        var newTag: String

        logger.debug { "setNewTagWithIncrementedSequence: tag ($tag)/$distance" }

        val regex = Api.TagNameWithSequenceRegex.toRegex()
        // A null tag is matched as an empty string, so the fallback branch below handles both null
        // and non-matching tags.
        regex.matchEntire(tag ?: "")?.let {
            val groups = it.groups

            logger.debug { "* groups: ${it.groupValues.debug()}" }

            val version = groups["version"]?.value
            val sequence = groups["sequence"]?.value

            logger.debug { "* version: $version, sequence: $sequence" }

            // Example: sequence "4" gives "5"; a missing or empty sequence starts at "1". A
            // non-numeric sequence throws NumberFormatException.
            val sequenceNext =
                if (!sequence.isNullOrEmpty()) (sequence.toInt() + 1).toString()
                else "1"

            logger.debug { "* sequenceNext: $sequenceNext" }

            newTag = "$version-$sequenceNext"
        } ?: kotlin.run {
            if (tag.isNullOrEmpty()) {
                throw IllegalArgumentException("Tag is empty. Cannot change.")
            }
            // A tag that does not match the sequence pattern gets "-1" appended, e.g. "v2" becomes
            // "v2-1".
            newTag = "$tag-1"
        }

        logger.debug { "* newTag: $newTag" }

        // setTag returning false is reported as the tag already existing.
        if (!gitTool.setTag(newTag))
            throw GradleException("Tag '$newTag` exists.")

        return newTag
    }
}
