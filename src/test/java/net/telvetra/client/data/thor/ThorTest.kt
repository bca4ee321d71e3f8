/*
 * Runs fixtures from ThorFixtures through ThorArchive.open and checks the header fields, the entry
 * order and the unpacked content. Also covers ThorPaths.resolve, which maps an archive path to a
 * client root (or to Skip, or to null when refused), and ThorPlist.parse for patch list text.
 */
package net.telvetra.client.data.thor

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ThorTest {

    @Test
    fun readsSingleFileArchive() {
        val payload = "hello thor".toByteArray()
        val archive = ThorArchive.open(ThorFixtures.single("data\\idnum2itemdesctable.txt", payload))

        // The merge flag byte of 1 in the header becomes mergeIntoGrf.
        assertTrue(archive.mergeIntoGrf)
        assertEquals("data.grf", archive.targetGrfName)
        val only = archive.entries.single()
        assertArrayEquals(payload, archive.readContent(only))
        // The leading "data\" becomes Root.Data, and only the rest of the path is kept.
        assertEquals(ThorPaths.Target(ThorPaths.Root.Data, "idnum2itemdesctable.txt"), ThorPaths.resolve(only.relativePath))
    }

    @Test
    fun readsMultiFileArchiveWithRemovedEntry() {
        val a = "texture bytes".toByteArray()
        val b = "bgm".toByteArray()
        val bytes = ThorFixtures.multi(listOf("data\\texture\\a.bmp" to a, "data\\old.txt" to null, "BGM\\01.mp3" to b))
        val archive = ThorArchive.open(bytes)
        // The destructuring relies on entries keeping their written order, including the removed
        // entry in the middle.
        val (tex, old, bgm) = archive.entries
        assertArrayEquals(a, archive.readContent(tex))
        assertArrayEquals(b, archive.readContent(bgm))
        // A removed entry keeps its path but carries no content.
        assertTrue(old.isRemoved)
        assertEquals("data\\old.txt", old.relativePath)
        assertEquals(ThorPaths.Target(ThorPaths.Root.Bgm, "01.mp3"), ThorPaths.resolve(bgm.relativePath))
    }

    @Test(expected = IllegalArgumentException::class)
    fun refusesBadSignature() {
        // Forty zero bytes are long enough for a header, but the signature does not match.
        ThorArchive.open(ByteArray(40))
    }

    @Test
    fun resolvesPatchPaths() {
        // A leading slash, mixed separators and a capitalised "System" still resolve to
        // Root.System.
        assertEquals(ThorPaths.Root.System, ThorPaths.resolve("/System\\iteminfo.lub")?.root)
        assertEquals(ThorPaths.Root.Skip, ThorPaths.resolve("data/extra.grf")?.root)
        // A .grf file is skipped whether it sits in a folder or at the top level.
        assertEquals(ThorPaths.Root.Skip, ThorPaths.resolve("rdata.grf")?.root)
        assertEquals(ThorPaths.Target(ThorPaths.Root.Files, "setup.exe"), ThorPaths.resolve("setup.exe", clientRootRelative = true))
        // Parent traversal, a .integrity file and a path with no file name are all refused as
        // null.
        assertNull(ThorPaths.resolve("data/../x.txt"))
        assertNull(ThorPaths.resolve("data.integrity"))
        assertNull(ThorPaths.resolve("system/"))
    }

    @Test
    fun parsesPatchListInIdOrder() {
        // Comment lines, blank lines and lines without a numeric id are dropped, and runs of
        // spaces are accepted. The result is sorted by id, so 3 comes before 12.
        val list = ThorPlist.parse("// patches\n12 b.thor\n\n3   a.thor\nbad line\nx c.thor\n")
        assertEquals(listOf(ThorPlist.PatchInfo(3, "a.thor"), ThorPlist.PatchInfo(12, "b.thor")), list)
    }
}
