package com.lanlevio.plugin.gradle.gitflowext

/** One line with each index and value, e.g. "[0: 1.4-7, 1: 1.4, 2: 7]". */
fun List<String>.debug(): String = withIndex().joinToString(", ", "[", "]") { "${it.index}: ${it.value}" }
