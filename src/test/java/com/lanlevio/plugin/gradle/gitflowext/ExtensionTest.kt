/*
 * Checks Extension's tag parsing, version formatting and next-tag computation against fixed
 * inputs. Extension is built on a dynamic proxy of Project that answers only the project and root
 * directory getters, so no Gradle build is needed. The last test works on a real JGit repository
 * in a temporary folder.
 */
package com.lanlevio.plugin.gradle.gitflowext

import java.io.File
import java.lang.reflect.Proxy

import org.eclipse.jgit.api.Git
import org.gradle.api.Project
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The tag and format rules that the inferred version rests on. */
class ExtensionTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Every Project method other than getProjectDir and getRootDir returns null from this proxy.
     */
    private fun project(dir: File) = Proxy.newProxyInstance(Project::class.java.classLoader, arrayOf(Project::class.java)) { _, method, _ ->
        if (method.name == "getProjectDir" || method.name == "getRootDir") dir else null
    } as Project
    /**
     * JUnit 4 creates a new test instance per method, so the settings changed in
     * formatArtefactVersion do not reach the other tests.
     */
    private val extension = Extension(project(File(".")))

    @Test
    fun extractTagInfoWithRegex() {
        val regex = extension.defaultTagRegexIn
        // The triple is (branch, version, sequence). With the flag true, "ftr_login" becomes
        // "feature/login" and "abc_x_y" becomes "abc/x/y". A tag with no "{" part gives an empty
        // sequence.
        assertEquals(Triple("feature/login", "1.2", "3"), extension.extractTagInfoWithRegex("v1.2@ftr_login{3", regex, true))
        assertEquals(Triple("abc/x/y", "1.2", ""), extension.extractTagInfoWithRegex("1.2@abc_x_y", regex, true))
        assertEquals(Triple("ftr_login", "1.2", "3"), extension.extractTagInfoWithRegex("v1.2@ftr_login{3", regex))
    }

    @Test
    fun formatArtefactVersion() {
        assertEquals("1.2@ftr_login.3+g2~aw", extension.formatArtefactVersion("feature/login", "1.2", "3", 2, false))
        assertEquals("1.2.3", extension.formatArtefactVersion("master", "1.2", "3", 0, true))

        // The "$" signs are escaped so that Kotlin leaves the placeholders for Extension to fill.
        // With useBranchShortname false and subBranchDeclaration ".", "feature/login" comes out as
        // "feature.login".
        extension.formatArtefactVersion = "\$branch\$version\$atwork"
        extension.versionDeclaration = "v"
        extension.branchDeclaration = "#"
        extension.subBranchDeclaration = "."
        extension.useBranchShortname = false
        extension.atworkDeclaration = "-dirty"
        assertEquals("#feature.loginv1.2-dirty", extension.formatArtefactVersion("feature/login", "1.2", "3", 2, false))
    }

    @Test
    fun nextTagFromTagWithoutSequence() {
        val git = Git.init().setDirectory(tmp.root).call()
        val next = Extension(project(tmp.root))
        fun tagNewCommit(tag: String) {
            git.commit().setMessage(tag).setAllowEmpty(true).call()
            git.tag().setName(tag).call()
        }

        // Each tag goes on a new empty commit, so it becomes the latest tag. "1.4-" has an empty
        // sequence and "v2" has no "-", and both get "-1". The sequence "rc" is not a number.
        tagNewCommit("1.4-")
        assertEquals("1.4-1", next.setNewTagWithIncrementedSequence())
        tagNewCommit("v2")
        assertEquals("v2-1", next.setNewTagWithIncrementedSequence())
        tagNewCommit("1.4-rc")
        assertThrows(NumberFormatException::class.java) { next.setNewTagWithIncrementedSequence() }
    }
}
