/*
 * Checks a python file path by passing the generic file-path daemons, with this flow and zip, to a
 * Python-specific collector. extension is shared with the completion and pytest checks.
 */
package fleet.language.python.schema

import fleet.schema.common.api.ConfigZipper
import fleet.schema.frontend.api.ConfigSchemaDaemon
import fleet.schema.frontend.api.ConfigSchemaDaemonProvider
import fleet.schema.frontend.api.FilePathDaemonProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal object PyFilePathDaemonProvider : ConfigSchemaDaemonProvider {
  /**
   * Only the last segment counts, after either separator. So `a.b/c` has no extension, `x.tar.gz`
   * gives `gz`, and a name without a dot gives an empty string.
   */
  fun extension(path: String): String = path.substringAfterLast('/').substringAfterLast('\\').substringAfterLast('.', "")

  override fun subscribe(zip: ConfigZipper): Flow<List<ConfigSchemaDaemon>> = flow {
    FilePathDaemonProvider.subscribe(zip).collect(PyFilePathDaemonProviderSubscribeCollector(this, zip))
  }
}
