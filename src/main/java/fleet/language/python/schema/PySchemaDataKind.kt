/*
 * Holds the Python file extensions and wires the Python schema data kinds to their daemon and
 * completion providers.
 */
package fleet.language.python.schema

import fleet.kernel.plugins.ContributionScope
import fleet.python.protocol.DjangoCommand
import fleet.python.protocol.PyFilePath
import fleet.python.protocol.PyTestTargetKind
import fleet.python.protocol.PyTestTargetsEntry
import fleet.schema.frontend.api.schemaCompletion
import fleet.schema.frontend.api.schemaDaemon

/**
 * The collector matches extensions with exact string equality, so "PY" is not accepted.
 */
internal val PY_EXT = arrayOf(
  "py",
  "pyw",
  "pyi",
)

internal val PYTEST_MODULE_TEST_INDICATORS = setOf('(', ')', '[', ']', ':')

/**
 * Binds daemon providers to three data kinds and completion providers to two.
 */
fun ContributionScope.registerPySchemaDataKinds() {
  schemaDaemon(PyFilePath) { PyFilePathDaemonProvider }
  schemaDaemon(PyTestTargetKind) { PyTestTargetDaemonProvider }
  schemaDaemon(PyTestTargetsEntry) { PyTestTargetsDaemonProvider }
  schemaCompletion(PyFilePath) {
    PyFileCompletionProvider
  }
  schemaCompletion(DjangoCommand) {
    DjangoCommandCompletionProvider
  }
}
