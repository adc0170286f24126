package com.lanlevio.plugin.gradle.gitflowext

import java.io.File
import java.util.regex.Pattern

import mu.KotlinLogging
import org.eclipse.jgit.errors.RepositoryNotFoundException
import org.gradle.api.GradleException
import org.gradle.api.Project

private val logger = KotlinLogging.logger {}

open class Extension(private val project: Project) {

    private val projectDir: File
        get() = project.projectDir
    private val rootDir: File = project.rootDir

    private var gitTool: GitTool? = null
    //value accessible for build logics:
    val buildDir: String
        get() = rootDir.absolutePath

    private val versionRegex: String = "[a-zA-Z0-9\\.-]"
    private val branchRegex: String = "[a-zA-Z0-9-_]"
    private val sequenceRegex: String = "[a-zA-Z0-9_]"
    /**
     * Every group uses "*", so the pattern can match an empty string and find() always succeeds;
     * groups that capture nothing come back as "" rather than null. A custom regexIn must still
     * define the groups version, branch and sequence.
     */
    val defaultTagRegexIn: String = "v?(?<version>$versionRegex*)@?(?<branch>$branchRegex*)\\{?(?<sequence>$sequenceRegex*)"
    /*  notes on java regex:
            named groups is done this way: (?<classifier>Y*)
            optional group is done this way: (Y)?
            while escape can be done this way:
                \Y
                but brackets must be escaped:
                \{ for the opening one,
                \} for the closing one,
            Question mark is therefore always interpreted as an operator
            QuotaMark (between ") need to use \" to escape them.

            easy: [regex] must be provided in quotation marks and use [\] to escape quotation marks, or different regex
     */

    //several important parameters to read the tag and infer the version to output:
    // tag expected form is [v]{version}[@{branch}][{{sequence}]
    var regexIn:String = defaultTagRegexIn
    // onto the output this needs various components and information, if provided
    // {version}{branch}{sequence}{distance}{atwork}
    var formatArtefactVersion: String = "\$version\$branch\$sequence\$distance\$atwork"
    var versionDeclaration: String = ""
    var distanceDeclaration: String ="+g"
    var atworkDeclaration: String ="~aw"
    var sequenceStart: String = "."
    var sequenceEnd: String =""
    var branchDeclaration: String ="@"
    var useBranchShortname: Boolean =true
    var subBranchSplit: String = "_"
    var subBranchDeclaration: String = "_"


    // project structure from outside:
    private var gitBranch: String =""
    private var tagInfo: Pair<String?,Int> =Pair(null,0)
    private var tagValue: String = ""
    private var tagDistance: Int = 0
    private var isClean: Boolean = true
    private var tagBranch: String = ""
    private var tagTargetVersion: String = ""
    private var tagSequence: String = ""

    private val branchList = hashMapOf(
            "dev" to "develop",
            "ftr" to "feature",
            "rel" to "release",
            "mnt" to "maintenance",
            "usr" to "user",
            "sup" to "support",
            "hfx" to "hotfix"
    )
    private val defaultBranch: String = "master"


    fun formatArtefactVersion( branch:String, targetVersion:String, sequence:String, distance:Int, clean:Boolean): String {
        var artefactVersion =""
        // Splitting on "$" gives one block per placeholder; the default
        // "$version$branch$sequence$distance$atwork" yields an empty first block, then the five
        // names. Blocks that are not exactly one of the five names are skipped, so literal text in
        // the format never reaches the output.
        val listFormat = formatArtefactVersion.split("\$")

        for( block in listFormat ){
            when(block) {
                "version" -> artefactVersion += formatVersion(targetVersion)
                "branch" -> artefactVersion +=formatBranch(branch)
                "sequence" -> artefactVersion +=formatSequence(sequence)
                "distance" -> artefactVersion +=formatDistance(distance)
                "atwork" -> artefactVersion +=formatAtWork(clean)
            }
        }

        return artefactVersion
    }

    private fun analyseInfoFromGitAndTag(): Boolean {
        try {
            // Only RepositoryNotFoundException is caught here; other errors from opening the
            // repository propagate to the caller.
            gitTool = GitTool(projectDir)
        } catch (e: RepositoryNotFoundException) {
            logger.error { "@getVersion: exception '$e'"}
            println("ERROR: Git rRepository not found")
            return false
        }

        if (gitTool == null) return false

        gitTool!!.use {
            gitBranch = it.branch
            tagInfo = it.getTagInfo()
            // With no tag found, "master" is parsed instead, so the version group gets "master" and
            // branch and sequence stay empty.
            tagValue = tagInfo.first ?: "master"
            tagDistance = tagInfo.second
            isClean = it.isClean
        }

        val eti = extractTagInfoWithRegex(tagValue, regexIn, useBranchShortname)
        tagBranch = eti.first
        tagTargetVersion = eti.second
        tagSequence = eti.third

        logger.debug { "@getVersion=> git branch: $gitBranch\n" +
                "              tagInfo:   $tagInfo\n" +
                "              tagBranch: ${eti.first}\n" +
                "              version:   ${eti.second}\n" +
                "              sequence:  ${eti.third}\n" +
                "              distance:  $tagDistance\n" +
                "              clean:     $isClean  " }

        return true
    }

    fun inferVersionFromTag(): String {
        // Without a repository an empty version string is returned rather than failing the build.
        if (!analyseInfoFromGitAndTag()) return ""
        return (formatArtefactVersion(gitBranch,
                tagTargetVersion,
                tagSequence,
                tagDistance, isClean))
    }

    fun inferNextSequenceTag(): String? {
        if (!analyseInfoFromGitAndTag()) return null

        if (tagSequence == "") {
            logger.warn { "did to find tagSequence in: ${tagValue}" }
            return ""
        }
        println("in incrementIntermediateTag, current Sequence: "+tagSequence)

        // Only the part from the first digit onward is incremented, keeping any prefix: sequence
        // "rc9" becomes "rc10". Digits followed by letters, such as "rc9b", make toInt() throw and
        // the method returns "".
        val firstDigit = tagSequence.indexOfFirst{ it.isDigit() }
        if( firstDigit == -1) {
            logger.warn { "did to find numerical Sequence in: ${tagSequence}" }
            return ""
        }

        try {
            val numSequence: Int = tagSequence.substring(firstDigit).toInt() + 1
            val newTagSequence = tagSequence.substring(0,firstDigit)+numSequence
            // Only the last occurrence of the sequence is replaced: "v1.1@dev{1" gives "v1.1@dev{2".
            val at = tagValue.lastIndexOf(tagSequence)
            return tagValue.replaceRange(at, at + tagSequence.length, newTagSequence)
        } catch( e: NumberFormatException) {
            logger.warn( "NumberFormatException with sequence as $tagSequence")
            return ""
        }
    }

    /**
    * Purpose: receive 'restructure:Boolean'
    * true => known branches will be replaced with their long version
    *         with or without sub-branch split
    * false => simply split the tag into 3 parts,
    * returns: a triple with branch name, version and sequence
    */
    fun extractTagInfoWithRegex(gitTag: String, regex: String, restructure: Boolean =false):
            Triple<String, String, String> {

        val pattern = Pattern.compile(regex)
        val matcher = pattern.matcher(gitTag)

        logger.debug { "@extractTagInfoWithRegex: $gitTag from $regex" }
        if (matcher.find()) {
            if( logger.isDebugEnabled ) {
                logger.debug("matches found:")
                (1..matcher.groupCount()).forEach {
                    logger.debug(" $it => ${matcher.group(it)}")
                }
            }
            // group(name) throws if regexIn lacks a group of this name; a group that exists but
            // did not take part in the match returns null, which fails the non-null String
            // declaration.
            val tagTargetVersion: String = matcher.group("version")
            val tagBranch: String = matcher.group("branch")
            val tagSequence: String = matcher.group("sequence")

            logger.debug { "Triple: $tagBranch, $tagTargetVersion, $tagSequence" }
            return if (restructure) {
                Triple(restructureBranchWithList(tagBranch), tagTargetVersion, tagSequence)
            } else {
                Triple(tagBranch, tagTargetVersion, tagSequence)
            }
        }
        return Triple("","","")
    }

    @Throws(IllegalArgumentException::class)
    fun setNewTagWithIncrementedSequence(): String {
        GitTool(project.rootDir).use { gitTool ->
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
            } ?: run {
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

    /**
     * receives a git branch and replaces a known shortname in its first part with the full branch name
     * the first part is split off on subBranchSplit, remaining "_" become "/"
     */
    private fun restructureBranchWithList(branchIn: String): String {

        logger.debug { "@restructureBranchWithList: $branchIn" }
        if( branchIn.isEmpty() ) return branchIn

        // A split at index 0 is treated as no split, so a branch starting with subBranchSplit
        // keeps its whole name and is not looked up by its first part.
        val firstSplit = branchIn.indexOf(subBranchSplit)
        val firstSplitCondition: Boolean = firstSplit > 0

        //search first branch through branches shortname
        var branchOut: String = if (firstSplitCondition) branchIn.substring(0, firstSplit) else branchIn
        // Only an exact match of the first part is expanded: "ftr_login" becomes "feature/login",
        // while "ftrx_login" stays "ftrx/login".
        for ((shortname, branchname) in branchList) {
            if( shortname.contentEquals(branchOut) ) branchOut = branchname
        }

        //if branch has two parts separated by subBranchSplit
        if ( firstSplitCondition ) branchOut += "/" + branchIn.substringAfter(subBranchSplit)

        // remaining underscores become sub-branch separators:
        branchOut = branchOut.replace("_", "/")
        logger.debug { " >> return: $branchOut" }
        return branchOut
    }

    /**
    * Purpose: receive trivial information sorted before using them in the versioning string
    */
    private fun formatVersion(version: String): String{
        return versionDeclaration + version
    }

    private fun formatBranch(branch: String): String {
        // The default branch and an empty branch add nothing, so builds on master carry only
        // version, sequence, distance and dirty marker.
        if (branch.isNotEmpty() && !branch.contentEquals(defaultBranch)){
            var newbranch: String =branch
            if( useBranchShortname ) {
                for ((shortname, branchname) in branchList) {
                    // startsWith plus replace swaps every occurrence of the long name, and any
                    // later matching entry in the map overwrites an earlier result, since all
                    // entries are checked. Example: "feature/login" becomes "@ftr_login" with
                    // default settings.
                    if (branch.startsWith(branchname)) newbranch = branch.replace(branchname, shortname)
                }
            }
            return branchDeclaration + newbranch.replace("/",subBranchDeclaration).replace(subBranchSplit,subBranchDeclaration)
        }
        return ""
    }
    private fun formatSequence(sequence: String): String {
        if ( sequence.isEmpty()) return ""
        return sequenceStart + sequence + sequenceEnd
    }
    private fun formatDistance(distance: Int): String {
        // Zero distance means the commit is the tagged one, so no distance suffix is added; 3
        // commits after the tag gives "+g3".
        if( distance == 0 ) return ""
        return distanceDeclaration + distance
    }
    private fun formatAtWork(clean: Boolean): String {
        if ( clean ) return ""
        return atworkDeclaration
    }
}
