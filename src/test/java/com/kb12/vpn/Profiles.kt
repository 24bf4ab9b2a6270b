package com.kb12.vpn

import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** Profiles (.tar.gz with client.conf and key files) packed by the system's tar, as a user makes them. */
object Profiles {
    private var count = 0

    /** Key file name for the UTC date [days] from today, as the app looks it up. */
    fun keyName(days: Long = 0): String =
        LocalDate.now(ZoneOffset.UTC).plusDays(days).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + ".key"

    fun conf(vararg lines: String): ByteArray = lines.joinToString("") { "$it\n" }.toByteArray()

    /** Writes [files] under [dir] and packs [members] of them with tar in the given [format]. */
    fun make(
        dir: File,
        files: Map<String, ByteArray>,
        format: String = "gnu",
        members: List<String> = files.keys.toList(),
    ): File {
        val source = File(dir, "profile${++count}")
        files.forEach { (name, data) -> File(source, name).apply { parentFile.mkdirs() }.writeBytes(data) }
        val archive = File(dir, "profile$count.tar.gz")
        val tar = ProcessBuilder(listOf("tar", "-czf", archive.path, "--format=$format", "-C", source.path) + members)
            .inheritIO().start()
        check(tar.waitFor() == 0) { "tar failed" }
        return archive
    }
}
