/*
 * Desktop document layer: it picks files or folders through a replaceable Chooser, turns picked
 * paths into an OpenedManuscript, and decides where a Trail file may be written. pick works out a
 * title and a start directory, runs the chooser on the EDT, and hands absolute paths to the
 * callback. reopen checks the stored paths against the disk and then defers to open, which
 * dispatches on folder, single zip, or loose files. trailBeside and checkTrailFolder both derive
 * the manuscript's folder from besideFolder and test it with writable, which creates and deletes a
 * probe file. copyPdfs wipes its destination before filling it.
 */
package com.bradania.check.desktop

import com.bradania.check.app.FileTrailLocation
import com.bradania.check.app.ManuscriptSource
import com.bradania.check.app.RecentManuscript
import com.bradania.check.app.Texts
import com.bradania.check.app.TrailDocument
import com.bradania.check.app.TrailLocation
import com.bradania.check.app.TrailPlacement
import com.bradania.check.app.ZipUnpacker
import com.bradania.check.ui.Documents
import com.bradania.check.ui.OpenedManuscript
import com.bradania.check.ui.PickKind
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import javax.swing.JFileChooser
import javax.swing.SwingUtilities

/**
 * 桌面的文档层（[Documents] 的桌面实现）：原生选择器加文件系统。
 *
 * - 选择器抽成 [Chooser]，默认是 [SystemChooser]（FileDialog / JFileChooser）；
 *   其余决策都在本类里。
 */
class DesktopDocuments(
    /** 选器的父窗口——每次选择时求值，取的是**此刻**的窗口。 */
    private val window: () -> Frame?,
    private val texts: () -> Texts,
    var chooser: Chooser = SystemChooser,
) : Documents {

    // ========== 选

    override fun pick(kind: PickKind, initialUri: String?, done: (List<String>) -> Unit) {
        val t = texts()
        val title = when (kind) {
            PickKind.MANUSCRIPT_FILES -> t.t("home.open")
            PickKind.MANUSCRIPT_FOLDER -> t.t("android.home.open.folder")
            PickKind.PDF -> t.t("papers.pick_pdf")
            PickKind.FOLDER -> t.t("papers.add_folder")
        }
        // A directory is used as the start directory itself; anything else falls back to its
        // parent, even if that path does not exist. A null uri gives no start directory.
        val initial = initialUri?.let(::File)?.let { if (it.isDirectory) it else it.parentFile }

        fun run() {
            // Any exception from the chooser becomes an empty list, so done is still called, just
            // with nothing picked.
            val chosen = runCatching { chooser.choose(kind, title, initial, window()) }.getOrDefault(emptyList())
            done(chosen.map { it.absolutePath })
        }

        // 选择器在 EDT 上开；回调因此也在 EDT 上到达
        if (SwingUtilities.isEventDispatchThread()) run() else SwingUtilities.invokeLater(::run)
    }

    // ========== 读入文档

    override suspend fun open(uris: List<String>, folder: Boolean, work: File): OpenedManuscript {
        val files = uris.map { File(it).absoluteFile }
        if (files.isEmpty()) throw ManuscriptSource.Failure.NoManuscript()

        if (folder) {
            // In folder mode only the first path counts; any further entries are ignored.
            val dir = files.first()
            if (!dir.isDirectory) throw IOException("not a folder")
            val source = ManuscriptSource.fromFolder(dir)
            return OpenedManuscript(source, RecentManuscript.OpenedAs.FOLDER, listOf(dir.path), dir.name, source.main.name)
        }
        // Every path must be an existing regular file, checked before any unpacking touches the
        // work directory.
        if (files.any { !it.isFile }) throw IOException("not found")

        // 单个 .zip：解到工作目录，按文件夹打开。
        if (files.size == 1 && files[0].name.lowercase().endsWith(".zip")) {
            val zip = files[0]
            // The work directory is wiped first so a previous unpack cannot mix into this one;
            // anything else stored there is lost too.
            work.deleteRecursively()
            val unpacked = File(work, "source").apply { mkdirs() }
            zip.inputStream().buffered().use { ZipUnpacker.unpack(it, unpacked) }
            val source = ManuscriptSource.fromFolder(unpacked)
            return OpenedManuscript(source, RecentManuscript.OpenedAs.ZIP, listOf(zip.path), zip.name, zip.name)
        }

        val source = ManuscriptSource.fromFiles(files)
        // 只记主文件和它的 bib 文件。
        val kept = (listOf(source.main) + source.bibs).map { it.path }.distinct()
        return OpenedManuscript(source, RecentManuscript.OpenedAs.FILES, kept, source.main.name, source.main.name)
    }

    override suspend fun reopen(recent: RecentManuscript, work: File): OpenedManuscript {
        val folder = recent.openedAs == RecentManuscript.OpenedAs.FOLDER
        // 存进来的路径经得起磁盘来问：被移走、被删掉、名字撞上另一种东西，都不该打开
        if (recent.uris.isEmpty() || recent.uris.any { val f = File(it); if (folder) !f.isDirectory else !f.isFile }) {
            throw IOException("moved or removed")
        }
        return open(recent.uris, folder, work)
    }

    // ========== Trail 落在哪

    override fun trailBeside(recent: RecentManuscript, opened: OpenedManuscript): TrailLocation? {
        val dir = besideFolder(recent, opened) ?: return null     // 没有所在文件夹，也没有地方可去
        // The Trail file is named from anchorName and sits directly in that folder. An unwritable
        // folder gives null, the same as having no folder.
        return if (writable(dir)) FileTrailLocation(File(dir, TrailDocument.fileName(opened.anchorName))) else null
    }

    override fun checkTrailFolder(folderUri: String, recent: RecentManuscript, opened: OpenedManuscript): TrailPlacement.FolderCheck {
        // 规范化后再比，否则同一个目录的两种写法会被判成两个地方
        val folder = File(folderUri).canonicalFile
        val dir = besideFolder(recent, opened)?.canonicalFile
        // The separator is appended so that a sibling does not match. For folder /a, dir /a/b
        // contains it, but /ab does not.
        val contains = dir != null && (dir == folder || dir.path.startsWith(folder.path + File.separator))
        // Writability is passed as a lambda, so TrailPlacement.check decides whether the probe
        // file is ever written.
        return TrailPlacement.check(contains) { dir != null && writable(dir) }
    }

    // 系统文件选择器给的是本地路径——没有权限需要保留。
    override fun keep(folderUri: String) {}

    // ========== 拷贝

    override suspend fun copyFile(uri: String, to: File) {
        // Missing parent directories are created, and an existing target is overwritten.
        to.parentFile?.mkdirs()
        Files.copy(File(uri).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    // ========== 串论文库

    override suspend fun copyPdfs(folderUri: String, to: File) {
        val from = File(folderUri)
        // Wiping first means PDFs removed from the source do not linger from an earlier copy.
        to.deleteRecursively()
        to.mkdirs()
        // At most MAX_PDFS files are copied, in the order files yields them. The extension match
        // ignores case, and each file keeps its path relative to from.
        ManuscriptSource.files(from, 3)
            .filter { it.extension.lowercase() == "pdf" }
            .take(MAX_PDFS)
            .forEach { f ->
                val target = File(to, f.relativeTo(from).path)
                target.parentFile?.mkdirs()
                Files.copy(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
    }

    /**
     * Yields null for a missing path or a regular file.
     */
    override fun readableFolder(folderUri: String): File? = File(folderUri).takeIf(File::isDirectory)

    // ========== 概念

    /**
     * 这篇稿所在的文件夹——[trailBeside] 和 [checkTrailFolder] 共用，口径一样。
     */
    private fun besideFolder(recent: RecentManuscript, opened: OpenedManuscript): File? = when (recent.openedAs) {
        RecentManuscript.OpenedAs.SAMPLE -> null                  // 内置样例没有所在文件夹
        // 解包到工作目录是临时的，Trail 落到原 zip 旁边
        RecentManuscript.OpenedAs.ZIP -> recent.uris.firstOrNull()?.let(::File)?.absoluteFile?.parentFile
        RecentManuscript.OpenedAs.FOLDER,
        RecentManuscript.OpenedAs.FILES,
        -> opened.source.main.absoluteFile.parentFile            // 绝对，否则没有父目录
    }

    interface Chooser {
        fun choose(kind: PickKind, title: String, initial: File?, parent: Frame?): List<File>
    }

    /**
     * 原生选择器。文件用 AWT [FileDialog]；
     * 文件夹只在 mac 上用 FileDialog，其余平台用可选目录的 JFileChooser。
     */
    object SystemChooser : Chooser {
        /**
         * desktopOs is read once, when the object is initialised.
         */
        private val isMac = desktopOs() == "macos"
        private val isWindows = desktopOs() == "windows"

        override fun choose(kind: PickKind, title: String, initial: File?, parent: Frame?): List<File> = when (kind) {
            PickKind.MANUSCRIPT_FILES -> files(title, initial, parent, multiple = true, extensions = PICKED)
            PickKind.PDF -> files(title, initial, parent, multiple = false, extensions = setOf("pdf"))
            PickKind.MANUSCRIPT_FOLDER, PickKind.FOLDER -> listOfNotNull(folder(title, initial, parent))
        }

        private fun files(title: String, initial: File?, parent: Frame?, multiple: Boolean, extensions: Set<String>): List<File> {
            val dialog = FileDialog(parent, title, FileDialog.LOAD)
            dialog.isMultipleMode = multiple
            // Windows 用 file 属性（*.tex;*.bib;...）过滤；FilenameFilter 只覆盖 mac/linux
            if (isWindows) dialog.file = extensions.joinToString(";") { "*.$it" }
            // A name without a dot yields an empty extension, which none of the sets passed here
            // contain.
            dialog.filenameFilter = FilenameFilter { _, name -> name.substringAfterLast('.', "").lowercase() in extensions }
            initial?.let { dialog.directory = it.path }
            dialog.isVisible = true
            // setVisible blocks while the dialog is modal. On cancel, files is empty, giving an
            // empty list.
            return dialog.files.orEmpty().toList()
        }

        private fun folder(title: String, initial: File?, parent: Frame?): File? {
            if (isMac) {
                // mac 上打开 apple.awt.fileDialogForDirectories，让 FileDialog 选目录；用完复位。
                System.setProperty("apple.awt.fileDialogForDirectories", "true")
                try {
                    val dialog = FileDialog(parent, title, FileDialog.LOAD)
                    initial?.let { dialog.directory = it.path }
                    dialog.isVisible = true
                    // Cancelling leaves file null. The early return still runs the finally block,
                    // so the property is reset either way.
                    val name = dialog.file ?: return null
                    return File(dialog.directory ?: return null, name)
                } finally {
                    System.setProperty("apple.awt.fileDialogForDirectories", "false")
                }
            }
            // A null initial starts the chooser in its default directory.
            val chooser = JFileChooser(initial).apply {
                fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
                dialogTitle = title
                isAcceptAllFileFilterUsed = false
            }
            // Cancel or close yields null, which choose turns into an empty list via
            // listOfNotNull.
            return if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
        }
    }

    companion object {
        /** 论文库最多拷多少份 PDF。 */
        private const val MAX_PDFS = 500

        /** 主文件选择器认的扩展名。 */
        val PICKED = setOf("tex", "ltx", "bib", "md", "markdown", "docx", "pdf", "zip")

        /**
         * 真的写得进：落一个临时文件作为证据，随即删掉；
         * 名字里混入 UUID，不与目录里已有的文件撞名。
         */
        fun writable(dir: File): Boolean {
            if (!dir.isDirectory || !Files.isWritable(dir.toPath())) return false
            val probe = File(dir, ".bradania-check-${UUID.randomUUID()}.tmp")
            // createNewFile returns false if the name already exists, and any thrown exception
            // also counts as false. Only creation decides the result; the outcome of the delete is
            // ignored.
            return runCatching { probe.createNewFile().also { probe.delete() } }.getOrDefault(false)
        }
    }
}
