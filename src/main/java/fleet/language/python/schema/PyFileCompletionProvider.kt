/*
 * Completes a python-file value from the project's files. projectFiles lists the non-hidden
 * regular files on the IO dispatcher. The provider keeps those whose path starts with the typed
 * text and whose extension is in PY_EXT, sorted.
 */
package fleet.language.python.schema

import fleet.schema.common.api.ConfigZipper
import fleet.schema.common.api.asString
import fleet.schema.frontend.api.ConfigSchemaCompletionProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile

internal object PyFileCompletionProvider : ConfigSchemaCompletionProvider {
  override suspend fun complete(zip: ConfigZipper): List<String> = projectFiles(zip.projectDir)
    .filter { it.startsWith(zip.asString() ?: "") && PyFilePathDaemonProvider.extension(it) in PY_EXT }.sorted()
}

/** Files under [dir], outside hidden folders, as `/`-separated relative paths. */
internal suspend fun projectFiles(dir: Path): List<String> = withContext(Dispatchers.IO) {
  // use closes the walk's stream. Hidden entries are dropped only after the walk, so `.venv/a.py`
  // or `src/.cache/b.py` is listed first and then filtered out.
  Files.walk(dir).use { files ->
    files.filter { it.isRegularFile() }.map { dir.relativize(it).joinToString("/") }.toList()
  }.filter { !it.startsWith(".") && "/." !in it }
}
