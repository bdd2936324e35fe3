package fleet.python.protocol

object PyFilePath
object PyTestTargetKind
object PyTestTargetsEntry
object DjangoCommand

/** Run-configuration type -> property -> data kind of its value (of each entry, for an array). */
val pyRunConfigurationSchema: Map<String, Map<String, Any>> = mapOf(
  "python" to mapOf("file" to PyFilePath),
  "pytest" to mapOf("target" to PyTestTargetKind, "targets" to PyTestTargetsEntry),
  "django" to mapOf("command" to DjangoCommand),
)
