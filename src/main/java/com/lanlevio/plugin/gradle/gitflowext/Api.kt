package com.lanlevio.plugin.gradle.gitflowext

/**
 * Named groups let a match be read by name, not position.
 */
object Api {
    // "<version>-<sequence>": version is everything before the last "-", sequence what follows it.
    const val TagNameWithSequenceRegex = "(?<version>.*)-(?<sequence>[^-]*)"
}
