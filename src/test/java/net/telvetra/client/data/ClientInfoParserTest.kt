/*
 * Encodes a clientinfo XML in CP949, decodes it with ClientInfoParser.decodeXmlBytes and parses it
 * into one entry per usable connection. The assertions cover label clean-up, numbers, flags,
 * server types, loading images, entity decoding and null for missing elements.
 */
package net.telvetra.client.data

import net.telvetra.client.ServerType
import net.telvetra.client.world.RoReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ClientInfoParserTest {

    @Test
    fun parsesCp949LoginListWithColourCodesAndEntities() {
        val xml = """
            <?xml version="1.0" encoding="euc-kr"?>
            <clientinfo>
              <connection>
                <display>^FF0000카오스^000000
                  Main</display>
                <address>127.0.0.1</address><port>6900</port>
                <version>55</version><langtype>1</langtype><packetver>20180620</packetver>
                <gepard>yes</gepard><server>rAthena</server>
                <loading><image>loading\ld00.jpg</image><image> ld01.jpg </image></loading>
                <registrationweb>https://reg.test/?a=1&amp;b=&lt;2&gt;&amp;lt;</registrationweb>
              </connection>
              <connection>
                <display>Test</display><address>127.0.0.1</address><port>6901</port>
                <servertype>HERCULES</servertype>
              </connection>
              <connection><display>Bad port</display><address>127.0.0.1</address><port>70000</port></connection>
            </clientinfo>
        """.trimIndent()
        // The bytes are not valid UTF-8, so the reader falls back to the Korean code page.
        val text = ClientInfoParser.decodeXmlBytes(xml.toByteArray(RoReader.CP949))
        val list = ClientInfoParser.parse(text)

        // Three connections in, two out: the one with port 70000, beyond the 65535 TCP limit, is
        // left out.
        assertEquals(2, list.size)
        val main = list[0]
        // The ^RRGGBB colour codes are stripped and the line break with its indentation becomes
        // one space.
        assertEquals("카오스 Main", main.plainLabel)
        assertEquals(6900, main.port)
        assertEquals(20180620, main.packetVer)
        assertEquals(true, main.isGepard)
        assertEquals(ServerType.RATHENA, main.serverType)
        // Each image keeps only the part after the last backslash, with whitespace trimmed.
        assertEquals(listOf("ld00.jpg", "ld01.jpg"), main.loadingImages)
        // Entities are decoded once: &amp;lt; ends as the literal text &lt;.
        assertEquals("https://reg.test/?a=1&b=<2>&lt;", main.registrationWeb)

        val test = list[1]
        // The servertype element is read as well as server, in upper case here.
        assertEquals(ServerType.HERCULES, test.serverType)
        // Missing version and registrationweb elements give null.
        assertNull(test.version)
        assertNull(test.registrationWeb)
        assertNull(ServerType.parse("unknown"))
    }
}
