package net.telvetra.client.data.thor

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.Deflater
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ThorTest {

    private fun zlib(bytes: ByteArray): ByteArray {
        val d = Deflater().apply { setInput(bytes); finish() }
        val out = ByteArray(bytes.size + 64)
        return out.copyOf(d.deflate(out)).also { d.end() }
    }

    private fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

    /** Signature, merge flag, file count, mode and target GRF name. */
    private fun header(fileCount: Int, mode: Int, grf: String): ByteArray {
        val name = grf.toByteArray()
        return le(32 + name.size).put("ASSF (C) 2007 Aeomin DEV".toByteArray()).put(1)
            .putInt(fileCount).putShort(mode.toShort()).put(name.size.toByte()).put(name).array()
    }

    @Test
    fun readsSingleFileArchive() {
        val payload = "hello thor".toByteArray()
        val packed = zlib(payload)
        val name = "data\\idnum2itemdesctable.txt".toByteArray()
        val entry = le(1 + 8 + 1 + name.size).put(0).putInt(packed.size).putInt(payload.size)
            .put(name.size.toByte()).put(name).array()
        val archive = ThorArchive.open(header(1, 0x21, "data.grf") + entry + packed)

        assertTrue(archive.mergeIntoGrf)
        assertEquals("data.grf", archive.targetGrfName)
        val only = archive.entries.single()
        assertArrayEquals(payload, archive.readContent(only))
        assertEquals(ThorPaths.Target(ThorPaths.Root.Data, "idnum2itemdesctable.txt"), ThorPaths.resolve(only.relativePath))
    }

    @Test
    fun readsMultiFileArchiveWithRemovedEntry() {
        val a = "texture bytes".toByteArray()
        val b = "bgm".toByteArray()
        val head = header(3, 0x30, "")
        val payloadStart = head.size + 8
        val pa = zlib(a)
        val pb = zlib(b)
        val table = ByteArrayOutputStream()
        fun row(path: String, flags: Int, tail: ByteArray) {
            val n = path.toByteArray()
            table.write(n.size); table.write(n); table.write(flags); table.write(tail)
        }
        row("data\\texture\\a.bmp", 0, le(12).putInt(payloadStart).putInt(pa.size).putInt(a.size).array())
        row("data\\old.txt", 1, ByteArray(0))
        row("BGM\\01.mp3", 0, le(12).putInt(payloadStart + pa.size).putInt(pb.size).putInt(b.size).array())
        val packedTable = zlib(table.toByteArray())
        val tableOffset = payloadStart + pa.size + pb.size
        val bytes = head + le(8).putInt(packedTable.size).putInt(tableOffset).array() + pa + pb + packedTable

        val archive = ThorArchive.open(bytes)
        val (tex, old, bgm) = archive.entries
        assertArrayEquals(a, archive.readContent(tex))
        assertArrayEquals(b, archive.readContent(bgm))
        assertTrue(old.isRemoved)
        assertEquals("data\\old.txt", old.relativePath)
        assertEquals(ThorPaths.Target(ThorPaths.Root.Bgm, "01.mp3"), ThorPaths.resolve(bgm.relativePath))
    }

    @Test(expected = IllegalArgumentException::class)
    fun refusesBadSignature() {
        ThorArchive.open(ByteArray(40))
    }

    @Test
    fun resolvesPatchPaths() {
        assertEquals(ThorPaths.Root.System, ThorPaths.resolve("/System\\iteminfo.lub")?.root)
        assertEquals(ThorPaths.Root.Skip, ThorPaths.resolve("data/extra.grf")?.root)
        assertEquals(ThorPaths.Root.Skip, ThorPaths.resolve("rdata.grf")?.root)
        assertEquals(ThorPaths.Target(ThorPaths.Root.Files, "setup.exe"), ThorPaths.resolve("setup.exe", clientRootRelative = true))
        assertNull(ThorPaths.resolve("data/../x.txt"))
        assertNull(ThorPaths.resolve("data.integrity"))
        assertNull(ThorPaths.resolve("system/"))
    }

    @Test
    fun parsesPatchListInIdOrder() {
        val list = ThorPlist.parse("// patches\n12 b.thor\n\n3   a.thor\nbad line\nx c.thor\n")
        assertEquals(listOf(ThorPlist.PatchInfo(3, "a.thor"), ThorPlist.PatchInfo(12, "b.thor")), list)
    }
}
