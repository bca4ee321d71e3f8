/*
 * Writes a CP949 msgstringtable with CRLF and LF line ends, loads it with MsgStringTable.load and
 * checks lookup by zero-based line id.
 */
package net.telvetra.client.data

import java.io.File
import java.nio.file.Files
import net.telvetra.client.world.RoReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MsgStringTableTest {

    @Test
    fun loadsCp949TableByZeroBasedId() {
        val file = File(Files.createTempDirectory("msg").toFile(), "msgstringtable.txt")
        // Each entry ends with #; the third line is an empty entry.
        file.writeBytes("Inventory#\r\n장비창#\n#\n".toByteArray(RoReader.CP949))
        val table = MsgStringTable.load(file)

        assertEquals("Inventory", MsgStringTable.get(table, 0, "x"))
        assertEquals("장비창", MsgStringTable.get(table, 1, "x"))
        // An empty entry gives the default, as do an id past the end and a null table.
        assertEquals("blank", MsgStringTable.get(table, 2, "blank"))
        assertEquals("past end", MsgStringTable.get(table, 99, "past end"))
        assertEquals("no table", MsgStringTable.get(null, 0, "no table"))
        // A missing file loads as an empty table.
        assertTrue(MsgStringTable.load(File(file.parentFile, "absent.txt")).isEmpty())
    }
}
