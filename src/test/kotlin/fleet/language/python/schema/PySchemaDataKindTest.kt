/*
 * Runs the registered Python schema data kinds over a temporary project. report creates a fixed
 * set of files and writes the given run configurations into run.json. It returns the host's report
 * lines: kind, line:column, highlighted text, and then a message or completion candidates.
 */
package fleet.language.python.schema

import fleet.kernel.plugins.ContributionScope
import fleet.python.protocol.pyRunConfigurationSchema
import fleet.schema.frontend.api.runConfigurationReport
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.createFile
import kotlin.io.path.createParentDirectories
import kotlin.io.path.writeText

class PySchemaDataKindTest {
  @TempDir lateinit var dir: Path

  // configuration i is on line i + 2
  private fun report(vararg configurations: String): List<String> {
    // The non-python files exercise the extension checks. `__init__.py` and `_util.py` start with
    // `_`, so they are not Django commands.
    listOf("src/main.py", "src/main.txt", "tests/test_a.py", "tests/data.txt", "web/management/commands/__init__.py",
           "web/management/commands/_util.py", "web/management/commands/seed.py", "web/management/commands/sync.py")
      .forEach { dir.resolve(it).createParentDirectories().createFile() }
    val file = dir.resolve("run.json")
    // Configurations are joined by a comma and a line break, one per line, after the opening line.
    file.writeText("{\"configurations\": [\n${configurations.joinToString(",\n")}]}")
    // A fresh scope holds only what registerPySchemaDataKinds adds.
    return ContributionScope().apply { registerPySchemaDataKinds() }.runConfigurationReport(file, pyRunConfigurationSchema)
  }

  @Test
  fun wholeJob() {
    val report = report("""{"type": "python", "name": "a", "file": "src/main.txt"}""",
                        """{"type": "pytest", "targets": ["tests/test_a.py::TestX::test_y[1]", "tests/b.py"]}""",
                        """{"type": "django", "command": "s"}""")
    // `src/main.txt` exists but is not python. It gets an Info on its file name and no
    // completions, since no .py path starts with it. Of the two targets, only the missing
    // `tests/b.py` is an error. `s` completes to the two commands, without `_util` and `__init__`.
    assertEquals(listOf("Info 2:46 'main.txt' 'main.txt' is not a python script file",
                        "Completion 2:41 'src/main.txt': []",
                        "Error 3:70 'tests/b.py' File 'tests/b.py' not found",
                        "Completion 4:31 's': [seed, sync]"), report)
  }

  @Test
  fun filePath() {
    // `$X/a.txt` gets no report, although it is not a python file.
    val report = report("""{"type": "python", "file": "src/main.py"}""", """{"type": "python", "file": "src/main.txt"}""",
                        """{"type": "python", "file": "${'$'}X/a.txt"}""", """{"type": "python", "file": "src/b.py"}""")
    // A missing `file` highlights the whole value with its quotes. A `targets` entry marks only
    // the path.
    assertEquals(listOf("Info 3:33 'main.txt' 'main.txt' is not a python script file",
                        "Error 5:28 '\"src/b.py\"' File 'src/b.py' not found"), report.filter { !it.startsWith("Completion") })
  }

  @Test
  fun pytestTargets() {
    // The deprecated `target` alone is an Info; next to `targets` it is an Error.
    val report = report("""{"type": "pytest", "target": "tests"}""",
                        """{"type": "pytest", "target": "tests", "targets": ["tests", "tests/test_a.py::t", "tests/b", """ +
                        """"tests/data.txt::t", "tests/b.py::t", "${'$'}D::t"]}""")
    // Of the six entries, `tests`, `tests/test_a.py::t` and `$D::t` pass. `tests/data.txt::t`
    // exists but is not python, and `tests/b.py::t` is missing. Each is highlighted without its
    // test part.
    assertEquals(listOf("Info 2:20 '\"target\": \"tests\"' Property 'target' is deprecated. Use 'targets' instead.",
                        "Error 3:20 '\"target\": \"tests\"' Property 'target' is deprecated. Use 'targets' instead.",
                        "Error 3:83 'tests/b' File 'tests/b' not found",
                        "Error 3:94 'tests/data.txt' 'tests/data.txt' is not a python file",
                        "Error 3:115 'tests/b.py' File 'tests/b.py' not found"), report)
  }

  @Test
  fun completions() {
    // Completion matches by prefix of the whole relative path.
    val report = report("""{"type": "python", "file": "src/"}""", """{"type": "python", "file": "te"}""",
                        """{"type": "django", "command": ""}""", """{"type": "django", "command": "se"}""")
    // `src/` gives only main.py, because main.txt fails the extension check. An empty command
    // lists every command, and `se` gives only seed.
    assertEquals(listOf("Completion 2:28 'src/': [src/main.py]", "Completion 3:28 'te': [tests/test_a.py]",
                        "Completion 4:31 '': [seed, sync]", "Completion 5:31 'se': [seed]"), report.filter { it.startsWith("Completion") })
  }
}
