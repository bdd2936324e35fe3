/*
 * Checks one pytest `targets` entry. The flow emits once: either an empty list or a single error
 * highlight over the entry's file part.
 */
package fleet.language.python.schema

import fleet.schema.common.api.ConfigZipper
import fleet.schema.common.api.asString
import fleet.schema.frontend.api.ConfigSchemaDaemon
import fleet.schema.frontend.api.ConfigSchemaDaemonProvider
import fleet.schema.frontend.api.ConfigSchemaLocation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlin.io.path.exists
import kotlin.io.path.isRegularFile

/** A `targets` entry is a path, or a test id like `tests/test_a.py::TestX::test_y[1]` whose file part must be a python file. */
internal object PyTestTargetsDaemonProvider : ConfigSchemaDaemonProvider {
  override fun subscribe(zip: ConfigZipper): Flow<List<ConfigSchemaDaemon>> = flow {
    val entry = zip.asString() ?: ""
    // The first indicator character splits the file from the test id. In the tests,
    // `tests/b.py::t` splits before its first `:`.
    val i = entry.indexOfFirst { it in PYTEST_MODULE_TEST_INDICATORS }
    val file = if (i < 0) entry else entry.substring(0, i)
    val path = zip.projectDir.resolve(file)
    val message = when {
      '$' in entry -> null
      // Existence is checked first, so `tests/b.py::t` reports "not found" rather than "not a
      // python file".
      !path.exists() -> "File '$file' not found"
      // Only an entry with a test part must name a python file, so a bare folder such as `tests`
      // passes.
      i >= 0 && !(path.isRegularFile() && PyFilePathDaemonProvider.extension(file) in PY_EXT) -> "'$file' is not a python file"
      else -> null
    }
    emit(listOfNotNull(message?.let {
      // Offsets 0 and file.length cover the file part only, never the test id.
      ConfigSchemaDaemon.Highlight(ConfigSchemaLocation.Range(0, file.length, zip), ConfigSchemaDaemon.Highlight.Severity.Error, it)
    }))
  }
}
