// Host stand-in: the host formatter's indenting rules and the engine that applies them (not the host's code).
// A rule's region opens after the line of the node where startsAt holds (startsBeforeToken: that line
// included) and closes before the endsBefore node, or after the endsAfter node; a null end closes it with the
// start node's parent. greedy lets the blank line right after the end count as inside. A line takes its
// indent from the innermost region holding it: the one starting last (after a token before it; at one node, the
// rule declared first); a collapsable region gives way to a collapsable one that starts later on its line.
package boringFormatter.indenter

import andel.text.Text
import andel.text.indentFragmentOfLine
import andel.text.textLineAtOffset
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.leafRight
import fleet.frontend.editor.editorconfig.IndentStyle
import fleet.frontend.editor.editorconfig.TypingSettings
import fleet.frontend.lang.IndentingMode
import fleet.frontend.lang.indent.Indent
import fleet.frontend.lang.indent.Indenter

enum class IndentType { NORMAL, DOUBLE, CURRENT, ALIGNMENT }

class IndentingRule(val name: String) {
  internal var startsAt: SyntaxNode.() -> Boolean = { false }
  internal var beforeToken = false
  internal var end: SyntaxNode.() -> SyntaxNode? = { null }
  internal var endIsBefore = false
  internal var isGreedy: SyntaxNode.() -> Boolean = { false }
  var indentType = IndentType.NORMAL
  var collapsable = false
  val alignment = IndentType.ALIGNMENT
  val double = IndentType.DOUBLE
  val current = IndentType.CURRENT

  fun startsAt(cond: SyntaxNode.() -> Boolean) { startsAt = cond }
  fun startsBeforeToken(cond: SyntaxNode.() -> Boolean) { startsAt = cond; beforeToken = true }
  fun endsBefore(node: SyntaxNode.() -> SyntaxNode?) { end = node; endIsBefore = true }
  fun endsAfter(node: SyntaxNode.() -> SyntaxNode?) { end = node }
  fun greedy(cond: SyntaxNode.() -> Boolean) { isGreedy = cond }
}

class IndentingRules(val rules: List<IndentingRule>) {
  fun rule(name: String, body: IndentingRule.() -> Unit) = (rules as MutableList).add(IndentingRule(name).apply(body))

  /** The indent of line [line] of [text], from the regions these rules open in the tree. */
  fun indentOfLine(root: SyntaxNode, text: Text, line: Int, unit: String): String {
    val starts = text.lineStarts()
    fun lineOf(offset: Long) = starts.indexOfLast { it <= offset }
    fun isBlank(l: Int) = l < starts.size && text.view().line(l).isBlank()
    class Region(val node: SyntaxNode, val index: Int, val rule: IndentingRule, val lines: IntRange)
    val regions = mutableListOf<Region>()
    for (node in generateSequence(listOf(root)) { it.flatMap { n -> n.children } }.takeWhile { it.isNotEmpty() }.flatten()) {
      rules.forEachIndexed { index, rule ->
        if (!rule.startsAt(node)) return@forEachIndexed
        val first = lineOf(node.startOffset) + if (rule.beforeToken) 0 else 1
        val endNode = rule.end(node)
        var last = when {
          endNode == null -> lineOf(node.parent()?.endOffset ?: text.charCount)
          !rule.endIsBefore -> lineOf(endNode.endOffset)
          text.view().line(lineOf(endNode.startOffset)).startsBefore(endNode.startOffset) -> lineOf(endNode.startOffset)
          else -> lineOf(endNode.startOffset) - 1
        }
        if (rule.isGreedy(node) && isBlank(last + 1)) last++
        regions += Region(node, index, rule, first..last)
      }
    }
    val best = regions.filter { r ->
      line in r.lines && !(r.rule.collapsable && regions.any {
        it.rule.collapsable && it.lines.first == r.lines.first && it.node.startOffset > r.node.startOffset
      })
    }.minWithOrNull(compareBy({ -it.node.startOffset }, { it.rule.beforeToken }, { it.index })) ?: return ""
    val base = text.view().textLineAtOffset(best.node.startOffset.toInt()).indentFragmentOfLine().toString()
    return when (best.rule.indentType) {
      IndentType.NORMAL -> base + unit
      IndentType.DOUBLE -> base + unit + unit
      IndentType.CURRENT -> base
      IndentType.ALIGNMENT -> generateSequence(best.node.leafRight()) { it.leafRight() }.takeWhile { '\n' !in it.text }
        .firstOrNull { it.text.isNotBlank() }
        ?.let { " ".repeat((it.startOffset - starts[lineOf(it.startOffset)]).toInt()) }
        ?: (base + unit)
    }
  }
}

fun indentingRules(body: IndentingRules.() -> Unit) = IndentingRules(mutableListOf()).apply(body)

private fun andel.text.TextLine.isBlank() = text(range.first, toChar).isBlank()
private fun andel.text.TextLine.startsBefore(offset: Long) = text(range.first, offset).isNotBlank()

/** Indents a line on Enter with [onEnter] and re-indents existing lines with [formatting]. */
class RuleIndenter(private val onEnter: IndentingRules, private val formatting: IndentingRules) : Indenter {
  override fun indent(offset: Long, root: SyntaxNode, text: Text, fileAddress: String, settings: TypingSettings, mode: IndentingMode): Indent {
    val unit = if (settings.indentStyle(fileAddress) == IndentStyle.Tab) "\t" else " ".repeat(settings.indentSize(fileAddress))
    val rules = if (mode == IndentingMode.ADJUST_ON_ENTER) onEnter else formatting
    return Indent(rules.indentOfLine(root, text, text.view().textLineAtOffset(offset.toInt()).lineNumber, unit))
  }
}
