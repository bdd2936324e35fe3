/*
 * Checks the aspects the plug-in gives syntax nodes. aspectLines renders each node as its type, a
 * 1-based line:column range and its aspects. Each test looks for expected lines, or for which node
 * types fold.
 */
package fleet.language.python

import host.aspectLines
import host.pluginScope
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PythonAspectsTest {
  private fun aspects(source: String) = pluginScope().aspectLines(source)

  @Test
  fun `nodes show their aspects, folds and presentations`() {
    // Folds start after the header's colon. `class A(Base):` is 14 characters, so the class fold
    // starts at column 15. The import fold starts after the first `import` keyword, at column 7,
    // and ends after `sys`. Class and function folds carry tag 2, if parts tag 0 and else parts
    // tag 1. In `pass  # c` the comment starts at 12 + 4 + 2 + 1 = column 19.
    val lines = aspects("import os\nimport sys\nclass A(Base):\n    def m(self, a=1):\n        if a:\n            pass  # c\n        else:\n            return\n")
    for (expected in listOf(
      "FILE 1:1-9:1 fold 1:7-2:11 tag 0",
      "CLASS_DECLARATION 3:1-8:19 fold 3:15-8:19 tag 2, NodeIndentGuideAspect=Declaration, presentation 'A(Base)'",
      "FUNCTION_DECLARATION 4:5-8:19 fold 4:22-8:19 tag 2, NodeIndentGuideAspect=Declaration, presentation 'm(self, a=1)'",
      "IF_PART_IF 5:9-6:17 fold 5:14-6:17 tag 0",
      "ELSE_PART 7:9-8:19 fold 7:14-8:19 tag 1",
      "END_OF_LINE_COMMENT 6:19-6:22 CommentNodeAspect=SingleLine(prefix=#)",
      "LPAR 3:8-3:9 BraceNodeAspect=Left, SimpleBraceNodeAspect=PythonBraceAspect",
      "STATEMENT_LIST 3:15-8:19 NodeIndentGuideAspect=Regular",
    )) assertTrue(expected in lines, expected)
  }

  @Test
  fun `only what spans lines folds`() {
    // Keeps only the node type of each folding line, which is the text before its first space.
    val folds = { source: String -> aspects(source).filter { "fold" in it }.map { it.substringBefore(" ") } }
    // The one-line `if x: y = 1` has no line break after its colon, so only the first if folds.
    assertEquals(listOf("IF_PART_IF"), folds("if x:\n    y = 1\nif x: y = 1\n"))
    // `y = [1]` stays on one line. `z = {` folds even with its closer on the last element's line.
    assertEquals(listOf("LIST_LITERAL_EXPRESSION", "DICT_LITERAL_EXPRESSION"), folds("x = [\n    1,\n]\ny = [1]\nz = {\n    1: 2}\n"))
    // Only the triple-quoted string that spans lines folds.
    assertEquals(listOf("STRING_LITERAL_EXPRESSION"), folds("\"\"\"a\nb\"\"\"\n\"\"\"c\"\"\"\nx = \"d\"\n"))
    // A single import spans no lines, so the file gets no fold.
    assertEquals(emptyList<String>(), folds("import os\n"))
  }

  @Test
  fun `assignment targets present their names`() {
    // Only the first target of the tuple assignment is checked; it is presented by its bare name.
    assertTrue("TARGET_EXPRESSION 1:1-1:2 NodeIndentGuideAspect=Declaration, presentation 'a'" in aspects("a, b = f()\n"))
  }
}
