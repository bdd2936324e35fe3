/*
 * Checks the typing assists end to end. type applies keys at the `<|>` caret of a marked text and
 * returns the result with the new caret. The cases cover `self` insertion, auto-closing braces,
 * string splitting on Enter, backslash continuation, dedenting and indent keeping.
 */
package fleet.language.python

import host.pluginScope
import host.typeKeys
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PythonTypingAssistsTest {
  private val scope = pluginScope()
  private fun type(marked: String, keys: String) = scope.typeKeys(marked, keys)

  @Test
  fun `typing into a method header and breaking a string`() {
    // `(self` goes before the caret and `)` after it, so the caret sits between `self` and `)`.
    assertEquals("class A:\n    def foo(self<|>)\n", type("class A:\n    def foo<|>\n", "("))
    // Enter inside a bare string wraps it in parentheses and splits it. The second piece aligns
    // under the first quote, since `x = (` is 5 characters.
    assertEquals("x = (\"hello \"\n     \"<|>world\")\ny = 1\n", type("x = \"hello <|>world\"\ny = 1\n", "\n"))
  }

  @Test
  fun `self only for methods`() {
    // A top-level function gets no `self`.
    assertEquals("def foo(<|>)\n", type("def foo<|>\n", "("))
    // A function nested in a method is not a method either, so it gets no `self`.
    assertEquals("class A:\n    def f(self):\n        def g(<|>)\n", type("class A:\n    def f(self):\n        def g<|>\n", "("))
  }

  @Test
  fun `brace closes only before blank, end, closer or punctuation, and always in an f-string`() {
    // A space after the caret counts as blank, so `(` closes.
    assertEquals("foo(<|>) \n", type("foo<|> \n", "("))
    assertEquals("x = [<|>]\n", type("x = <|>\n", "["))
    // Before a closer the brace closes too.
    assertEquals("foo((<|>))\n", type("foo(<|>)\n", "("))
    // Before an identifier it does not close.
    assertEquals("foo(<|>bar\n", type("foo<|>bar\n", "("))
    // Inside an f-string, `{` closes even right before the quote.
    assertEquals("x = f\"a{<|>}\"\n", type("x = f\"a<|>\"\n", "{"))
    // `:` counts as punctuation, so the brace closes.
    assertEquals("if a(<|>):\n", type("if a<|>:\n", "("))
  }

  @Test
  fun `strings split inside parentheses and f-strings, a string spanning lines gets a backslash`() {
    // When the string is already in parentheses, only the string is split.
    assertEquals("x = (\"hello \"\n     \"<|>world\")\ny = 1\n", type("x = (\"hello <|>world\")\ny = 1\n", "\n"))
    // The `f` prefix is repeated on the second piece.
    assertEquals("x = (f\"a{b} \"\n     f\"<|>c\")\ny = 1\n", type("x = f\"a{b} <|>c\"\ny = 1\n", "\n"))
    // A string already continued with a backslash gets another backslash and no parentheses.
    assertEquals("x = \"ab\\\n\\\n<|>c\"\ny = 1\n", type("x = \"ab\\\n<|>c\"\ny = 1\n", "\n"))
    // Prefixes are repeated with their case kept, as the next lines show for `rf`, `Rb` and `rF`.
    assertEquals("x = (r\"a \"\n     r\"<|>b\")\ny = 1\n", type("x = r\"a <|>b\"\ny = 1\n", "\n"))
    assertEquals("x = (rf\"a \"\n     rf\"<|>b\")\ny = 1\n", type("x = rf\"a <|>b\"\ny = 1\n", "\n"))
    assertEquals("x = (Rb'a '\n     Rb'<|>b')\ny = 1\n", type("x = (Rb'a <|>b')\ny = 1\n", "\n"))
    assertEquals("x = (rF'a '\n     rF'<|>b')\ny = 1\n", type("x = (rF'a <|>b')\ny = 1\n", "\n"))
  }

  @Test
  fun `statement continues with a backslash only inside a plain statement`() {
    // Inside a plain statement a backslash is added. The rest goes one indent deeper than the
    // statement, 4 + 4 = 8.
    assertEquals("if x:\n    y = a + \\\n        <|>b\nz = 1\n", type("if x:\n    y = a + <|>b\nz = 1\n", "\n"))
    // Inside a call's arguments there is no backslash. The line aligns after `y = foo(`, which is
    // 8 characters, and the space after the caret is dropped.
    assertEquals("y = foo(a,\n        <|>b)\n", type("y = foo(a,<|> b)\n", "\n"))
    // An import gets neither a backslash nor an indent; only the space is dropped.
    assertEquals("import os,\n<|>sys\n", type("import os,<|> sys\n", "\n"))
    // At a line's end the break is plain.
    assertEquals("x = 1\n<|>\ny = 2\n", type("x = 1<|>\ny = 2\n", "\n"))
  }

  @Test
  fun `dedent after a block-ending statement`() {
    // Each of the five statements ends the if block, so the new line takes the if header's indent
    // of 4.
    for (statement in listOf("return 1", "pass", "raise", "break", "continue")) {
      assertEquals("def f():\n    if x:\n        $statement\n    <|>\n", type("def f():\n    if x:\n        $statement<|>\n", "\n"))
    }
    // Any other statement keeps its own indent.
    assertEquals("def f():\n    y = 1\n    <|>\n", type("def f():\n    y = 1<|>\n", "\n"))
  }

  @Test
  fun `blank and comment lines keep their indent, a closer of a multi-line literal gets a plain break`() {
    // A comment line hands its indent to the new line.
    assertEquals("def f():\n    # note\n    <|>\n", type("def f():\n    # note<|>\n", "\n"))
    // A blank line keeps its 8 spaces, deeper than the block's single indent, and passes them on.
    assertEquals("if x:\n        \n        <|>\n", type("if x:\n        <|>\n", "\n"))
    // With the caret before the closer the break is plain. The `]` moves to the new line at the
    // elements' indent of 4.
    assertEquals("x = [\n    1,\n    2\n    <|>]\n", type("x = [\n    1,\n    2<|>]\n", "\n"))
  }
}
