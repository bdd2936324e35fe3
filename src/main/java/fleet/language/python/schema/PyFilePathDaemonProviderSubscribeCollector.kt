/*
 * Passes non-empty daemon lists through unchanged and, when the upstream list is empty, checks the
 * path string held by zip instead. A path whose extension is outside PY_EXT and which contains no
 * '$' gets one Info highlight over its file-name part. Any other path forwards an empty list, so
 * each call to emit emits exactly once.
 */
package fleet.language.python.schema

import fleet.schema.common.api.ConfigZipper
import fleet.schema.common.api.asString
import fleet.schema.frontend.api.ConfigSchemaDaemon
import fleet.schema.frontend.api.ConfigSchemaLocation
import kotlinx.coroutines.flow.FlowCollector

internal class PyFilePathDaemonProviderSubscribeCollector(
  private val collector: FlowCollector<List<ConfigSchemaDaemon>>,
  private val zip: ConfigZipper,
) : FlowCollector<List<ConfigSchemaDaemon>> {
  override suspend fun emit(value: List<ConfigSchemaDaemon>) {
    if (value.isNotEmpty()) collector.emit(value)
    else {
      val path = zip.asString()!!
      val extension = PyFilePathDaemonProvider.extension(path)
      // Paths containing '$' may hold variable references, so they are not checked
      if (!PY_EXT.contains(extension) && !path.contains('$')) {
        // Both separators count: for "dir\run.sh", fileName is "run.sh" and offset is 4, so the
        // range covers only the name.
        val fileName = path.takeLastWhile { c -> !(c == '/' || c == '\\') }
        val offset = path.length - fileName.length
        val highlight = ConfigSchemaDaemon.Highlight(ConfigSchemaLocation.Range(startOffset = offset, endOffset = path.length, zipper = zip),
                                                     severity = ConfigSchemaDaemon.Highlight.Severity.Info,
                                                     message = "'$fileName' is not a python script file")
        collector.emit(listOf(highlight))
      }
      else {
        collector.emit(emptyList())
      }
    }
  }
}
