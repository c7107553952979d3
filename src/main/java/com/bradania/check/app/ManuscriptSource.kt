package com.bradania.check.app

import java.io.File

/**
 * A manuscript to scan: the one file it lints and the `.bib` databases its
 * citations resolve against.
 */
data class ManuscriptSource(
    val kind: Kind,
    val main: File,
    val bibs: List<File>,
    /** The imported folder, when the source was a folder. */
    val folder: File?,
) {
    /** Directory that relative paths resolve against: the folder, or the
     *  manuscript's own directory. */
    val root: File
        get() = folder ?: main.absoluteFile.parentFile ?: File("/")

    /** Which engine reads it. `wire` is the stable string the kind is
     *  exchanged as (`latex`, `markdown`, `word`, `pdf`). */
    enum class Kind(val wire: String) {
        LATEX("latex"),
        MARKDOWN("markdown"),
        WORD("word"),
        PDF("pdf");

        /** Format name of its output: `docx` for Word, otherwise the wire name. */
        val format: String
            get() = if (this == WORD) "docx" else wire

        companion object {
            /**
             * Returns null for an unknown or null wire name.
             */
            fun of(wire: String?): Kind? = values().firstOrNull { it.wire == wire }
        }
    }

    sealed class Failure(message: String) : Exception(message) {
        class NoManuscript : Failure("no manuscript")
        class EmptyFolder : Failure("empty folder")
    }

    companion object {
        val MANUSCRIPT_EXTENSIONS = mapOf(
            "tex" to Kind.LATEX,
            "ltx" to Kind.LATEX,
            "md" to Kind.MARKDOWN,
            "markdown" to Kind.MARKDOWN,
            "docx" to Kind.WORD,
            "pdf" to Kind.PDF,
        )

        /** Picks the manuscript among loose files by kind priority; every
         *  `.bib` among them is kept. */
        fun fromFiles(files: List<File>): ManuscriptSource {
            val bibs = files.filter { ext(it) == "bib" }
            // Order is priority. A `.tex` file beats a `.md`, even when the `.md` comes first in
            // `files`.
            for (kind in listOf(Kind.LATEX, Kind.MARKDOWN, Kind.WORD, Kind.PDF)) {
                val main = files.firstOrNull { ManuscriptSource.MANUSCRIPT_EXTENSIONS[ext(it)] == kind }
                if (main != null) return ManuscriptSource(kind, main, bibs, null)
            }
            throw Failure.NoManuscript()
        }

        /** Resolves a folder: a LaTeX entry file first, then the shallowest
         *  Markdown, Word or PDF file. Bibliographies come from the
         *  manuscript's declarations, or else every `.bib` in the folder. */
        fun fromFolder(folder: File): ManuscriptSource {
            val all = files(folder, depth = 3)
            val tex = all.filter { ext(it) == "tex" || ext(it) == "ltx" }
            val main = mainTeX(tex)
            if (main != null) {
                // An unreadable manuscript reads as empty, so no declarations are found and every
                // `.bib` in the folder is used.
                val body = runCatching { main.readText() }.getOrDefault("")
                val here = main.absoluteFile.parentFile ?: folder
                val bibs = bibFiles(body, here, folder).ifEmpty { all.filter { ext(it) == "bib" } }
                return ManuscriptSource(Kind.LATEX, main, bibs, folder)
            }
            val md = all.filter { ext(it) == "md" || ext(it) == "markdown" }
                .sortedWith(::shallowFirst)
                .firstOrNull()
            if (md != null) {
                val body = runCatching { md.readText() }.getOrDefault("")
                // Declared `bibliography:` entries take precedence over other
                // `.bib` files in the folder.
                val declared = markdownBibliography(body)
                    .map { File(md.absoluteFile.parentFile, it) }
                    .filter { it.isFile && isInside(it, folder) }
                val bibs = declared.ifEmpty { all.filter { ext(it) == "bib" } }
                return ManuscriptSource(Kind.MARKDOWN, md, bibs, folder)
            }
            for ((extn, kind) in listOf("docx" to Kind.WORD, "pdf" to Kind.PDF)) {
                val main = all.filter { ext(it) == extn }
                    .sortedWith(::shallowFirst)
                    .firstOrNull()
                if (main != null) return ManuscriptSource(kind, main, all.filter { ext(it) == "bib" }, folder)
            }
            throw Failure.EmptyFolder()
        }

        /** The entry file a LaTeX project builds from. A `\documentclass`
         *  marks it, `main.tex` wins ties, and order is deterministic so
         *  the choice never depends on directory-listing order. */
        fun mainTeX(candidates: List<File>): File? {
            fun score(f: File): Int {
                val body = runCatching { f.readText() }.getOrNull() ?: return 0
                val stripped = stripComments(body)
                // A file with both markers scores 3 and one with only `\documentclass` scores 2,
                // so `\begin{document}` alone never outranks a document class. An unreadable file
                // scores 0.
                return (if (stripped.contains("\\documentclass")) 2 else 0) +
                    (if (stripped.contains("\\begin{document}")) 1 else 0)
            }
            val scored = candidates.map { it to score(it) }
            // When every candidate scores 0, the shallowest file still wins, so any `.tex` in the
            // list yields a result. Only an empty list gives null.
            val top = scored.maxOfOrNull { it.second } ?: 0
            val best = scored.filter { it.second == top }.map { it.first }
            return best.firstOrNull { it.name.lowercase() == "main.tex" }
                ?: best.sortedWith(::shallowFirst).firstOrNull()
        }

        /** Bibliography databases a manuscript declares, in first-seen
         *  order and without duplicates. Paths resolve against the main
         *  file's directory; files outside `root` are skipped. */
        fun bibFiles(source: String, mainFolder: File, root: File): List<File> {
            val body = stripComments(source)
            val names = mutableListOf<String>()
            for (pattern in listOf(
                "\\\\bibliography\\s*\\{([^}]*)\\}",
                "\\\\addbibresource(?:\\[[^\\]]*\\])?\\s*\\{([^}]*)\\}",
            )) {
                // The optional `[...]` lets `\addbibresource[opt]{x.bib}` match. A group such as
                // `a, b` splits into trimmed names.
                Regex(pattern).findAll(body).forEach { match ->
                    match.groupValues[1].split(',').forEach { names += it.trim() }
                }
            }
            val seen = mutableSetOf<String>()
            val out = mutableListOf<File>()
            for (raw in names) {
                if (raw.isEmpty()) continue
                // `refs` and `refs.BIB` both become `.bib` files. Duplicates are dropped by
                // normalized path, keeping the first one seen.
                val name = if (raw.lowercase().endsWith(".bib")) raw else "$raw.bib"
                val file = File(mainFolder, name).normalize()
                if (file.isFile && isInside(file, root) && seen.add(file.path)) out += file
            }
            return out
        }

        /** The `bibliography:` a Markdown document declares in its YAML
         *  metadata block, in first-seen order. */
        fun markdownBibliography(source: String): List<String> {
            // Metadata counts only when the text opens with `---`. Scanning stops at the closing
            // `---` or `...`.
            if (!source.startsWith("---")) return emptyList()
            val out = mutableListOf<String>()
            var inList = false
            for (line in source.split("\n").drop(1)) {
                val t = line.trim()
                if (t == "---" || t == "...") break
                if (t.startsWith("bibliography:")) {
                    val value = t.removePrefix("bibliography:").trim()
                    if (value.isEmpty()) {
                        inList = true
                    } else {
                        // An inline value like `[a.bib, "b.bib"]` yields `a.bib` and `b.bib`.
                        out += value.trim('[', ']').split(',').map { unquote(it) }
                        inList = false
                    }
                } else if (inList && t.startsWith("- ")) {
                    out += unquote(t.drop(2))
                } else {
                    // Any line that is not a `- ` item ends a pending `bibliography:` list.
                    inList = false
                }
            }
            return out.filter { it.isNotEmpty() }
        }

        private fun unquote(s: String): String = s.trim().trim('"', '\'')

        /** Cuts each line at its first `%` that does not follow a backslash. */
        fun stripComments(text: String): String {
            // `previous` starts as a space so a `%` in the first column cuts the whole line. For
            // example, `50\% done % note` becomes `50\% done `.
            return text.split("\n").joinToString("\n") { line ->
                var previous = ' '
                var cut = line.length
                for (i in line.indices) {
                    if (line[i] == '%' && previous != '\\') {
                        cut = i
                        break
                    }
                    previous = line[i]
                }
                line.substring(0, cut)
            }
        }

        fun files(folder: File, depth: Int): List<File> {
            val out = mutableListOf<File>()
            fun walk(dir: File, level: Int) {
                for (f in dir.listFiles().orEmpty()) {
                    if (f.name.startsWith(".")) continue
                    if (f.name == "__MACOSX") continue
                    if (f.isDirectory) {
                        // With depth 3, only the folder itself and two levels of subfolders are
                        // walked. Deeper files are never seen.
                        if (level + 1 < depth) walk(f, level + 1)
                    } else {
                        out += f
                    }
                }
            }
            walk(folder, 0)
            // Sorting by path keeps every later pick independent of the order `listFiles` returns.
            return out.sortedBy { it.path }
        }

        /** Orders by path depth, then by path. */
        fun shallowFirst(a: File, b: File): Int {
            // Depth is the separator count, so `a/b.md` (1) sorts before `a/x/c.md` (2) whatever
            // their names.
            val da = a.path.count { it == File.separatorChar }
            val db = b.path.count { it == File.separatorChar }
            return if (da != db) da - db else a.path.compareTo(b.path)
        }

        private fun ext(file: File): String = file.extension.lowercase()

        fun isInside(file: File, folder: File): Boolean {
            // Canonical paths resolve `..` and symlinks. If that fails, the absolute path is used
            // unresolved.
            val root = runCatching { folder.canonicalPath }.getOrElse { folder.absolutePath }
            val full = runCatching { file.canonicalPath }.getOrElse { file.absolutePath }
            // The trailing separator keeps `/proj2/x.bib` from counting as inside `/proj`. It also
            // means the folder is never inside itself.
            val prefix = if (root.endsWith(File.separator)) root else root + File.separator
            return full.startsWith(prefix)
        }
    }
}
