/*
 * Runs the plugin end to end. Each case builds a JGit repository in a temporary folder and writes
 * a build.gradle there that puts the compiled plugin on the buildscript classpath. It then runs
 * the external `gradle` command in that folder and checks the exit code and the merged output. The
 * tests need target/classes, target/classpath.txt and a `gradle` executable on the path.
 */
package com.lanlevio.plugin.gradle.gitflowext

import java.io.File

import org.eclipse.jgit.api.Git
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Runs Debian's `gradle` on a build.gradle that applies the plugin by its id, as users do. */
class PluginGradleTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Every repository starts with one commit that adds the file "first", on a branch named
     * master; the optional tag goes on that commit.
     */
    private fun repository(tag: String? = null): Git {
        val git = Git.init().setDirectory(tmp.root).setInitialBranch("master").call()
        commit(git, "first")
        if (tag != null) git.tag().setName(tag).call()
        return git
    }

    private fun commit(git: Git, name: String) {
        File(tmp.root, name).writeText(name)
        git.add().addFilepattern(name).call()
        git.commit().setMessage(name).call()
    }

    /** Returns gradle's exit code and output. */
    private fun gradle(script: String, vararg tasks: String): Pair<Int, String> {
        // classpath.txt lists the plugin's dependencies, separated by the platform path separator.
        val jars = listOf("target/classes") + File("target/classpath.txt").readText().trim().split(File.pathSeparator)
        // Each jar becomes a quoted absolute path, so that Groovy's files(...) gets a list of
        // strings.
        val classpath = jars.joinToString(", ") { "'${File(it).absolutePath}'" }
        File(tmp.root, "build.gradle").writeText("buildscript { dependencies { classpath files($classpath) } }\n" +
                "apply plugin: 'com.lanlevio.gitflowext'\n$script\n")
        // With --no-daemon, each run starts a new Gradle process, and -q leaves mostly println
        // lines and errors in the output.
        val process = ProcessBuilder(listOf("gradle", "--no-daemon", "-q") + tasks)
                .directory(tmp.root).redirectErrorStream(true).start()
        // The output is read to its end before waitFor, so a full pipe cannot stall the child
        // process.
        val output = process.inputStream.bufferedReader().readText()
        return Pair(process.waitFor(), output)
    }

    /**
     * The escaped "$" leaves $version for Groovy to interpolate.
     */
    private val printVersion = "version = gitflowext.inferVersionFromTag()\nprintln \"version=[\$version]\""

    @Test
    fun infersVersionFromTagDistanceAndChanges() {
        // The tag sits one commit behind HEAD and the file "first" is changed without a commit.
        // The version therefore gets distance g1 and the "~aw" mark, and the master branch is not
        // shown.
        val git = repository("v1.2@ftr_login{3")
        commit(git, "second")
        File(tmp.root, "first").appendText(" changed")

        val (code, output) = gradle(printVersion)

        assertEquals(output, 0, code)
        assertTrue(output, output.contains("version=[1.2.3+g1~aw]"))
    }

    @Test
    fun outsideGitRepositoryVersionIsEmpty() {
        // The temporary folder has no .git, yet the build still succeeds; it logs the error text
        // and sets an empty version.
        val (code, output) = gradle(printVersion)

        assertEquals(output, 0, code)
        assertTrue(output, output.contains("ERROR: Git rRepository not found"))
        assertTrue(output, output.contains("version=[]"))
    }

    @Test
    fun inferNextSequenceTagIncrementsOnlyTheSequence() {
        // From sequence 1 the next tag is {2. Once a newer commit carries a tag with no sequence,
        // the result is empty.
        val git = repository("v1.1@dev{1")
        val script = "println \"next=[\${gitflowext.inferNextSequenceTag()}]\""
        val next = gradle(script).second
        assertTrue(next, next.contains("next=[v1.1@dev{2]"))

        commit(git, "second")
        git.tag().setName("v1.2@dev").call()
        val none = gradle(script).second
        assertTrue(none, none.contains("next=[]"))
    }

    @Test
    fun taskCreatesNextTagThenTheOneAfter() {
        // The task tags HEAD. "^{commit}" peels the tag to its commit, and a second run then
        // starts from 1.4-8.
        val git = repository("1.4-7")
        val (code, output) = gradle("", "setNewTagWithIncrementedSequence")

        assertEquals(output, 0, code)
        assertTrue(output, output.contains("incrementIntermediateTag: 1.4-8"))
        assertEquals(git.repository.resolve("HEAD"), git.repository.resolve("1.4-8^{commit}"))

        val again = gradle("", "setNewTagWithIncrementedSequence")
        assertTrue(again.second, again.second.contains("incrementIntermediateTag: 1.4-9"))
    }

    @Test
    fun taskFailsWithoutTagOrWhenNextTagExists() {
        // A repository without tags must make the task fail. After that, 1.4-8 already sits on a
        // commit of branch "other" while master's HEAD has 1.4-7, so the task must fail rather
        // than tag again.
        val git = repository()
        val noTag = gradle("", "setNewTagWithIncrementedSequence")
        assertNotEquals(noTag.second, 0, noTag.first)
        assertTrue(noTag.second, noTag.second.contains("Tag is empty. Cannot change."))

        git.tag().setName("1.4-7").call()
        git.checkout().setCreateBranch(true).setName("other").call()
        commit(git, "second")
        git.tag().setName("1.4-8").call()
        git.checkout().setName("master").call()
        val exists = gradle("", "setNewTagWithIncrementedSequence")
        assertNotEquals(exists.second, 0, exists.first)
        assertTrue(exists.second, exists.second.contains("Tag '1.4-8` exists."))
    }
}
