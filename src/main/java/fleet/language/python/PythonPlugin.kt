/*
 * Wires Python support into the host scope. Inside the aspects block, load registers the
 * syntax-node aspects and one brace aspect for each bracket token pair. It then adds the typing
 * assists, a rule-driven indenter and the run-configuration schema data kinds.
 */
package fleet.language.python

import boringFormatter.indenter.RuleIndenter
import fleet.com.jetbrains.python.PyTokenTypes
import fleet.frontend.editor.typing.typingAssists
import fleet.frontend.lang.NodeAspectKey
import fleet.frontend.lang.SimpleBraceNodeAspect
import fleet.frontend.lang.aspects
import fleet.frontend.lang.indent.indenter
import fleet.kernel.plugins.ContributionScope
import fleet.language.python.schema.registerPySchemaDataKinds

/** The plug-in's start: the host calls [load] with the scope that takes what the plug-in offers. */
class PythonPlugin {
  fun load(scope: ContributionScope) = with(scope) {
    aspects {
      pythonNodeAspects()
      // The f-string fragment pair shares the `{` and `}` text with plain braces. Each aspect is
      // keyed by its own token type, so both coexist.
      for (brace in listOf(
        PythonBraceAspect("(", ")", PyTokenTypes.LPAR, PyTokenTypes.RPAR, false),
        PythonBraceAspect("[", "]", PyTokenTypes.LBRACKET, PyTokenTypes.RBRACKET, false),
        PythonBraceAspect("{", "}", PyTokenTypes.LBRACE, PyTokenTypes.RBRACE, false),
        PythonBraceAspect("{", "}", PyTokenTypes.FSTRING_FRAGMENT_START, PyTokenTypes.FSTRING_FRAGMENT_END, false),
      )) {
        register(NodeAspectKey(SimpleBraceNodeAspect.Id, brace.nodeType)) { brace }
      }
    }
    typingAssists(pythonTypingAssists)
    // The first rule set indents a new line on Enter; the second re-indents existing lines.
    indenter(RuleIndenter(PyIndentingNewLineRulesSet, PyIndentingFormatingRulesSet))
    registerPySchemaDataKinds()
  }
}
