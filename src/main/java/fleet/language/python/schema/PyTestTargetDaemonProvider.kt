/*
 * Marks the parent of zip with one highlight saying 'target' is deprecated. The severity is Error
 * when the node two levels up has a 'targets' property, and Info otherwise. If zip has no parent,
 * the flow completes without emitting anything.
 */
package fleet.language.python.schema

import fleet.schema.common.api.ConfigZipper
import fleet.schema.common.api.propertyByKeyOrNull
import fleet.schema.frontend.api.ConfigSchemaDaemon
import fleet.schema.frontend.api.ConfigSchemaDaemonProvider
import fleet.schema.frontend.api.ConfigSchemaLocation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal object PyTestTargetDaemonProvider : ConfigSchemaDaemonProvider {
  override fun subscribe(zip: ConfigZipper): Flow<List<ConfigSchemaDaemon>> {
    return flow {
      // Looks two levels up from zip for a 'targets' key; a missing parent at either level gives
      // false.
      val isTargets = zip.parent?.parent?.propertyByKeyOrNull("targets") != null
      val severity = if (isTargets) ConfigSchemaDaemon.Highlight.Severity.Error
      else ConfigSchemaDaemon.Highlight.Severity.Info
      val property = zip.parent
      if (property != null) {
        val list = listOf(ConfigSchemaDaemon.Highlight(location = ConfigSchemaLocation.Zipper(property),
                                                       severity = severity,
                                                       message = "Property 'target' is deprecated. Use 'targets' instead."))
        emit(list)
      }
    }
  }
}
