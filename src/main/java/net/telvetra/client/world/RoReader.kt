package net.telvetra.client.world

import java.nio.charset.Charset

/** Text encoding of the game's files and wire strings. */
object RoReader {
    /**
     * Korean code page 949. Runtimes name it differently (the JDK knows "MS949", some Android
     * builds only "x-windows-949"); EUC-KR, its subset, is the last resort.
     */
    val CP949: Charset =
        listOf("MS949", "x-windows-949", "EUC-KR")
            .firstNotNullOf { name -> runCatching { Charset.forName(name) }.getOrNull() }
}
