package net.telvetra.client.data.thor

/**
 * Maps a THOR patch entry's virtual path onto the extracted directory layout.
 *
 * - `System/...` → [Root.System], `BGM/...` → [Root.Bgm], `data/...` → [Root.Data]
 * - `.grf` files (top level or under `data/`) → [Root.Skip]
 * - other paths → [Root.Files] or [Root.Data], depending on `clientRootRelative`
 *
 * Empty paths, paths containing `..` and `data.integrity` yield `null`.
 */
object ThorPaths {
    enum class Root { Data, System, Bgm, Files, Skip }

    data class Target(val root: Root, val relativePosix: String)

    /**
     * @param clientRootRelative true to place unprefixed paths under [Root.Files]
     *   instead of [Root.Data].
     */
    fun resolve(rawPath: String, clientRootRelative: Boolean = false): Target? {
        var path = rawPath.trim().replace('\\', '/')
        while (path.startsWith('/')) path = path.removePrefix("/")
        if (path.isEmpty() || path.contains("..")) return null
        if (path.equals("data.integrity", ignoreCase = true)) return null
        val lower = path.lowercase()
        when {
            lower.startsWith("system/") -> {
                val rel = path.substring("system/".length)
                if (rel.isEmpty() || rel.contains("..")) return null
                return Target(Root.System, rel)
            }
            lower.startsWith("bgm/") -> {
                val rel = path.substring("bgm/".length)
                if (rel.isEmpty() || rel.contains("..")) return null
                return Target(Root.Bgm, rel)
            }
            lower.startsWith("data/") -> {
                val rel = path.substring("data/".length)
                if (rel.isEmpty() || rel.contains("..")) return null
                if (rel.endsWith(".grf", ignoreCase = true)) {
                    return Target(Root.Skip, rel)
                }
                return Target(Root.Data, rel)
            }
            lower.endsWith(".grf") -> return Target(Root.Skip, path)
            else -> {
                if (clientRootRelative) return Target(Root.Files, path)
                return Target(Root.Data, path)
            }
        }
    }
}
