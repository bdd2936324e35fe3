/*
 * Checks the Python indenting rules through the plug-in's scope. enter types a newline where `<|>`
 * marks the caret and returns the text with the new caret. widths gives each line's indent length
 * after re-indenting. The expectations assume a four-space unit.
 */
package fleet.language.python

import host.indents
import host.pluginScope
import host.typeKeys
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PyIndentingRulesTest {
  private val scope = pluginScope()
  private fun enter(marked: String) = scope.typeKeys(marked, "\n")
  private fun widths(source: String) = scope.indents(source).map { it.length }

  @Test
  fun `Enter and re-indenting follow the blocks`() {
    assertEquals("if x:\n    <|>\n", enter("if x:<|>\n"))
    assertEquals("if x:\n    y = 1\n    <|>\n", enter("if x:\n    y = 1<|>\n"))
    assertEquals(listOf(0, 4, 0), widths("if x:\n    y = 1\nz = 2"))
  }

  @Test
  fun `colon blocks open only at a line's end and not in a slice`() {
    // A colon followed by code on its own line opens no block, so `z` stays at 0.
    assertEquals(listOf(0, 0), widths("if x: y = 1\nz = 2"))
    // A trailing comment after the colon still opens the block.
    assertEquals(listOf(0, 4), widths("if x:  # note\n    y = 1"))
    // The colon inside a slice opens nothing. The next line aligns after `[`, and `y = a[` is 6
    // characters.
    assertEquals(listOf(0, 6), widths("y = a[1:\n2]"))
  }

  @Test
  fun `brackets align after a token and indent once after a bare opener`() {
    // After a token, the new line aligns after the opener. `foo(` is 4 characters, which here
    // equals one indent.
    assertEquals("foo(a,\n    <|>\n", enter("foo(a,<|>\n"))
    assertEquals("foo(\n    <|>\n", enter("foo(<|>\n"))
    assertEquals("x = {\n    <|>\n", enter("x = {<|>\n"))
    assertEquals(listOf(0, 4, 0), widths("x = {\n1: 2,\n}"))
    assertEquals(listOf(0, 4, 0), widths("x = [\n1,\n]"))
    // The call inside the block indents from its own line: arguments at 4 + 4 = 8, and the closer
    // back at 4.
    assertEquals(listOf(0, 4, 8, 4, 0), widths("if x:\n    foo(\na,\n)\ny = 1"))
    assertEquals(listOf(0, 4, 0, 4), widths("class A(\nB,\n):\n    pass"))
  }

  @Test
  fun `parameter lists align or take a double indent`() {
    // The new line aligns after `def f(`, which is 6 characters.
    assertEquals("def f(a,\n      <|>\n", enter("def f(a,<|>\n"))
    // A bare opener in a parameter list takes a double indent of 8. The body after the closing
    // line gets one indent, 4.
    assertEquals(listOf(0, 8, 0, 4), widths("def f(\na,\n):\n    pass"))
  }

  @Test
  fun `a backslash continues the statement`() {
    // Only the line right after the backslash is indented; the next statement returns to 0.
    assertEquals("x = a + \\\n    <|>", enter("x = a + \\<|>"))
    assertEquals(listOf(0, 4, 0), widths("x = a + \\\nb\ny = 1"))
  }
}
