// Host stand-in: schema daemons (highlights) and completions for run-configuration values.
package fleet.schema.frontend.api

import fleet.kernel.plugins.ContributionScope
import fleet.schema.common.api.ConfigZipper
import fleet.schema.common.api.asString
import fleet.schema.common.api.parseConfig
import fleet.schema.common.api.propertyByKeyOrNull
import fleet.schema.frontend.api.ConfigSchemaDaemon.Highlight
import fleet.schema.frontend.api.ConfigSchemaDaemon.Highlight.Severity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import java.nio.file.Path
import kotlin.io.path.exists

sealed interface ConfigSchemaDaemon {
  class Highlight(val location: ConfigSchemaLocation, val severity: Severity, val message: String) : ConfigSchemaDaemon {
    enum class Severity { Info, Warning, Error }
  }
}

sealed interface ConfigSchemaLocation {
  class Range(val startOffset: Int, val endOffset: Int, val zipper: ConfigZipper) : ConfigSchemaLocation
  class Zipper(val zipper: ConfigZipper) : ConfigSchemaLocation
}

interface ConfigSchemaDaemonProvider {
  fun subscribe(zip: ConfigZipper): Flow<List<ConfigSchemaDaemon>>
}

interface ConfigSchemaCompletionProvider {
  /** Completions for the string value typed so far. */
  suspend fun complete(zip: ConfigZipper): List<String>
}

fun ContributionScope.schemaDaemon(kind: Any, provider: () -> ConfigSchemaDaemonProvider) = contribute("daemon" to kind, provider())
fun ContributionScope.schemaCompletion(kind: Any, provider: () -> ConfigSchemaCompletionProvider) = contribute("completion" to kind, provider())

/** The host's own check: a path missing under the configuration's folder is an Error; paths with '$' are not checked. */
object FilePathDaemonProvider : ConfigSchemaDaemonProvider {
  override fun subscribe(zip: ConfigZipper) = flow {
    val path = zip.asString() ?: ""
    val missing = '$' !in path && !zip.projectDir.resolve(path).exists()
    emit(listOfNotNull(if (missing) Highlight(ConfigSchemaLocation.Zipper(zip), Severity.Error, "File '$path' not found") else null))
  }
}

/** Runs the daemons and completions of each property (array: each entry) that [schema] (type -> property -> kind) gives a kind. */
fun ContributionScope.runConfigurationReport(file: Path, schema: Map<String, Map<String, Any>>): List<String> = runBlocking {
  val out = mutableListOf<String>()
  for (conf in parseConfig(file).propertyByKeyOrNull("configurations")?.children?.single()?.children.orEmpty()) {
    val kinds = schema[conf.propertyByKeyOrNull("type")?.children?.single()?.asString()] ?: continue
    for (prop in conf.children) {
      val kind = kinds[prop.key] ?: continue
      val value = prop.children.single()
      for (zip in value.children.filter { it.key == null }.ifEmpty { listOf(value) }) {
        for (d in contributions("daemon" to kind)) {
          for (h in (d as ConfigSchemaDaemonProvider).subscribe(zip).toList().flatten()) {
            h as Highlight
            val (z, from, to) = when (val l = h.location) {
              is ConfigSchemaLocation.Range -> Triple(l.zipper, l.zipper.start + 1 + l.startOffset, l.zipper.start + 1 + l.endOffset)
              is ConfigSchemaLocation.Zipper -> Triple(l.zipper, l.zipper.start, l.zipper.end)
            }
            out += "${h.severity} ${z.lineColumn(from)} '${z.text.substring(from, to)}' ${h.message}"
          }
        }
        for (c in contributions("completion" to kind)) {
          out += "Completion ${zip.lineColumn(zip.start)} '${zip.asString()}': ${(c as ConfigSchemaCompletionProvider).complete(zip)}"
        }
      }
    }
  }
  out
}

private fun ConfigZipper.lineColumn(offset: Int) = text.substring(0, offset).let { "${it.count { c -> c == '\n' } + 1}:${offset - it.lastIndexOf('\n')}" }
