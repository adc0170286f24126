package com.lanlevio.plugin.gradle.gitflowext

import java.io.File

import mu.KotlinLogging
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.errors.RefAlreadyExistsException
import org.eclipse.jgit.revwalk.RevTag
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.storage.file.FileRepositoryBuilder

private val logger = KotlinLogging.logger {}

/** One line with each index and value, e.g. "[0: 1.4-7, 1: 1.4, 2: 7]". */
fun List<String>.debug(): String = withIndex().joinToString(", ", "[", "]") { "${it.index}: ${it.value}" }

class GitTool(file: File) : AutoCloseable {
    /**
     * The repository is opened from the ".git" folder under the given directory or the nearest one above
     * it, so a sub-project reads the repository of its root; a directory outside any repository fails here.
     */
    private val git = Git.open(FileRepositoryBuilder().findGitDir(file).gitDir ?: File("${file.absolutePath}/.git"))

    override fun close() = git.close()

    val branch: String
        get() = git.repository.branch

    val isClean: Boolean
        get() = git.status().call().isClean

    /**
     * return Pair (HEAD tag name, distance (commits) to HEAD) if a tag is found,
     * Pair (null, 0) if the repository has no tags, else Pair ("", 0)
     */
    fun getTagInfo(): Pair<String?, Int> {
        val branch = git.repository.branch
        var distance = 0

        logger.debug { "@getTagInfo: getTags from: '$branch'" }

        // get all tags
        val tagRefs = git.tagList().call()
        if (tagRefs.size == 0) {
            return Pair(null, 0)
        }

        if (logger.isDebugEnabled) {
            for (tagRef in tagRefs) {
                logger.debug("  tagRef: ${tagRef.name},  ${tagRef.objectId.name}")
            }
        }

        // Where several tags sit on one commit, the newest annotated tag names it, as in git describe;
        // lightweight tags have no date and come last.
        val tagsNewestFirst = RevWalk(git.repository).use { walk ->
            tagRefs.sortedByDescending { (walk.parseAny(it.objectId) as? RevTag)?.taggerIdent?.`when`?.time ?: 0L }
        }

        // NAVIGATE FROM HEAD TO THIS TAG -> distance (commits)
        val commits = git.log().call()
        for (commit in commits) {
            var foundTild = false

            logger.debug { "  commit #${commit.name}:>  ${commit.fullMessage}" }

            val namedCommits = git.nameRev().apply { tagsNewestFirst.forEach { addRef(it) } }.add(commit).call()
            // a '~' in the name means the tag points to a descendant, not to this commit
            for (nc in namedCommits.entries) {
                logger.debug { "  nc: ${nc.value}, ${nc.key.name}" }
                // Index 0 is not counted, so a name starting with '~' does not mark a descendant.
                if (nc.value.indexOf("~") > 0) {
                    foundTild = true
                }
            }

            val branches = git.nameRev().addPrefix("refs/heads/").add(commit).call()

            if (!foundTild) {
                // Only a commit named directly by a tag, with no '~', ends the walk.
                if (namedCommits.containsKey(commit.id)) {

                    val tag = namedCommits[commit.id]!!.substringBefore("~")
                    logger.debug { "tag* \'$tag\' -> $commit" }

                    for (b in branches.entries) {
                        logger.debug { "branch: ${b.value}" }
                        // Each branch name differing from the current branch flips the sign, so
                        // two such names cancel out.
                        if (b.value.substringBefore("~") != branch) distance = -distance
                    }

                    logger.debug { "  return> Pair($tag, $distance)\r\n" }

                    return Pair(tag, distance)
                }
            }
            // Distance counts commits walked from HEAD before the tagged one.
            distance++
        }

        logger.debug { "  return> Pair(\"\", 0)\r\n" }
        // Tags exist but none sits on a commit reachable from HEAD.
        return Pair("", 0)
    }

    /**
     * creates the tag; returns true if it was created
     */
    fun setTag(tag: String): Boolean {
        val ref = try { git.tag().setName(tag).call() } catch (e: RefAlreadyExistsException) { null }
        return ref != null
    }
}
