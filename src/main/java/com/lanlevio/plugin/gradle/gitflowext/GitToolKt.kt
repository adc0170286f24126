package com.lanlevio.plugin.gradle.gitflowext
