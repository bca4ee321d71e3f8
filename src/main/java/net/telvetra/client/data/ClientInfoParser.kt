/*
 * Turns raw login list bytes into text and then scans that text with regular expressions for
 * connection blocks, building one Connection record per valid block. Byte decoding tries UTF-8
 * first and uses the fallback charset only when strict decoding fails. Every field lookup goes
 * through `tags` or `tag`, which match literal, attribute-free tags by name, and the first
 * occurrence wins. Blocks missing required fields are dropped silently, while optional fields
 * become null or empty.
 */
package net.telvetra.client.data

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

import net.telvetra.client.ServerType
import net.telvetra.client.world.RoReader

/**
 * Parser for the client login list XML and shared XML/text helpers.
 * Malformed entries are skipped rather than throwing.
 */
object ClientInfoParser {

    data class Connection(
        val displayRaw: String,
        val address: String,
        val port: Int,
        val version: Int? = null,
        val langtype: Int? = null,
        val packetVer: Int? = null,
        val isGepard: Boolean? = null,
        val serverType: ServerType? = null,
        val loadingImages: List<String> = emptyList(),
        val registrationWeb: String? = null,
    ) {
        /**
         * Computed from `displayRaw` on each access, not stored.
         */
        val plainLabel: String get() = stripColorCodes(displayRaw)
    }

    /** Decode list bytes (UTF-8 preferred, then a legacy fallback charset). */
    fun decodeXmlBytes(bytes: ByteArray): String {
        if (bytes.isEmpty()) return ""
        // A UTF-8 byte order mark is skipped. The rest is decoded with the String constructor,
        // which replaces malformed bytes rather than throwing.
        if (bytes.size >= 3 &&
            bytes[0] == 0xEF.toByte() &&
            bytes[1] == 0xBB.toByte() &&
            bytes[2] == 0xBF.toByte()
        ) {
            return String(bytes, 3, bytes.size - 3, StandardCharsets.UTF_8)
        }
        // The REPORT actions make invalid UTF-8 throw, so any non-UTF-8 input is routed to the
        // fallback charset.
        return try {
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (e: CharacterCodingException) {
            String(bytes, FALLBACK_CHARSET)
        }
    }

    fun parse(xml: String): List<Connection> {
        val results = mutableListOf<Connection>()
        // DOT_MATCHES_ALL lets <connection> blocks span multiple lines.
        val connectionRegex = Regex(
            """<connection>(.*?)</connection>""",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
        )
        // A block is skipped when display is absent, address is blank, or port is non-numeric or
        // outside 1..65535. For example, port "0" or "70000" drops the whole entry.
        for (block in connectionRegex.findAll(xml)) {
            val body = block.groupValues[1]
            val label = tag(body, "display") ?: continue
            val address = tag(body, "address")?.trim().orEmpty()
            if (address.isEmpty()) continue
            val port = tag(body, "port")?.trim()?.toIntOrNull() ?: continue
            if (port !in 1..65535) continue
            results += Connection(
                displayRaw = label.trim(),
                address = address,
                port = port,
                version = tag(body, "version")?.trim()?.toIntOrNull(),
                langtype = tag(body, "langtype")?.trim()?.toIntOrNull(),
                packetVer = tag(body, "packetver")?.trim()?.toIntOrNull(),
                isGepard = parseBool(tag(body, "gepard")),
                serverType = parseServerType(body),
                loadingImages = parseLoadingImages(body),
                registrationWeb = unescapeXml(tag(body, "registrationweb"))?.trim()?.takeIf(String::isNotEmpty),
            )
        }
        return results
    }

    /** Per-connection loading screen image basenames. */
    private fun parseLoadingImages(body: String): List<String> {
        val section = tag(body, "loading") ?: return emptyList()
        // Only the base name is kept after both slash kinds. "data\\img/a.jpg" becomes "a.jpg",
        // and "dir/" yields an empty name that is dropped.
        return tags(section, "image").mapNotNull { raw ->
            raw.trim()
                .substringAfterLast('/')
                .substringAfterLast('\\')
                .trim()
                .takeIf { it.isNotEmpty() }
        }
    }

    /**
     * `<server>` wins. `<servertype>` is consulted only when the first lookup yields null.
     */
    private fun parseServerType(body: String): ServerType? =
        ServerType.parse(tag(body, "server")) ?: ServerType.parse(tag(body, "servertype"))

    /** Strip color directives from a label and trim it. */
    fun stripColorCodes(raw: String): String {
        // Removes each caret followed by six hex digits. Then line breaks and tabs become spaces
        // and runs of spaces collapse, so "^FF0000Red  Server\n" becomes "Red Server".
        var s = raw.replace(Regex("\\^[0-9A-Fa-f]{6}"), "")
        s = s.replace(Regex("[\\r\\n\\t]"), " ")
        s = s.replace(Regex(" {2,}"), " ")
        return s.trim()
    }

    /**
     * Matching ignores case and surrounding whitespace. Unrecognised words give null, not false.
     */
    fun parseBool(raw: String?): Boolean? = when (raw?.trim()?.lowercase()) {
        null -> null
        "1", "true", "yes", "on" -> true
        "0", "false", "no", "off" -> false
        else -> null
    }

    private fun unescapeXml(raw: String?): String? {
        // Null and empty input are returned as they are.
        if (raw.isNullOrEmpty()) return raw
        return raw
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")
            // &amp; goes last, so an escaped entity such as "&amp;lt;" stays "&lt;".
            .replace("&amp;", "&")
    }

    private fun tag(block: String, name: String): String? =
        tags(block, name).firstOrNull()

    /**
     * The non-greedy group ends each match at the nearest closing tag of the same name.
     */
    private fun tags(block: String, name: String): List<String> =
        Regex("<" + name + ">(.*?)</" + name + ">", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
            .findAll(block)
            .map { it.groupValues[1] }
            .toList()

    /**
     * Used only when strict UTF-8 decoding fails in `decodeXmlBytes`.
     */
    private val FALLBACK_CHARSET: Charset = RoReader.CP949
}
