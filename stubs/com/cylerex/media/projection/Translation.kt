// Stand-in for the app's translation engine, which can't be had here: marks the text with the
// target language, e.g. "[zh] Hello".
package com.cylerex.media.projection

fun String.translation(targetLanguage: String): String = "[$targetLanguage] $this"
