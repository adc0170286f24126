/*
 * Registers the gitflowext extension and a task that, when run, calls the extension's
 * setNewTagWithIncrementedSequence and prints its result.
 */
package com.lanlevio.plugin.gradle.gitflowext

import org.gradle.api.Project

@Suppress("unused")
open class Plugin : org.gradle.api.Plugin<Project> {
    override fun apply(project: Project) {
        val extension = project.extensions.create("gitflowext", Extension::class.java, project)

        project.tasks.create("setNewTagWithIncrementedSequence") {
            description = "@TO_EXPLAIN:increment sequence in Tag (if it exists)"
            // doLast defers the call to task execution, so configuring the build alone never
            // invokes it.
            doLast {
                println("incrementIntermediateTag: ${extension.setNewTagWithIncrementedSequence()}")
            }
        }
        project.afterEvaluate {
        }
    }
}
