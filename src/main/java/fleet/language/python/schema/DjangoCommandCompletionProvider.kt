/*
 * Completes a Django command value with the command names found under the project's
 * management/commands folders, keeping those that start with the typed text.
 */
package fleet.language.python.schema

import fleet.schema.common.api.ConfigZipper
import fleet.schema.common.api.asString
import fleet.schema.frontend.api.ConfigSchemaCompletionProvider

/** Django management commands the project defines: `management/commands/<name>.py` files. */
internal object DjangoCommandCompletionProvider : ConfigSchemaCompletionProvider {
  /**
   * Group 1 is the name without `.py`. A first character of `_` excludes `__init__.py` and
   * `_util.py`. So `web/management/commands/seed.py` gives `seed`.
   */
  private val command = Regex("(?:.*/)?management/commands/([^/_][^/]*)\\.py")

  /**
   * A null value counts as empty and matches every name. distinct drops a name found in more than
   * one folder.
   */
  override suspend fun complete(zip: ConfigZipper): List<String> = projectFiles(zip.projectDir)
    .mapNotNull { command.matchEntire(it)?.groupValues?.get(1) }.filter { it.startsWith(zip.asString() ?: "") }.distinct().sorted()
}
