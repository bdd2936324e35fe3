// Host stand-in: the host's part, as a short command-line example. It loads the plug-in into a
// ContributionScope and, on a file given on the command line, does what the editor would.
package host

import andel.editor.MutableDocument
import andel.editor.TransientEditor
import andel.text.Text
import fleet.ast.CommentNodeAspect
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.python.parsing.parsePython
import fleet.frontend.editor.editorconfig.TypingSettings
import fleet.frontend.editor.typing.TypingAssistsBuilder
import fleet.frontend.lang.AspectsRegistrar
import fleet.frontend.lang.FoldableNodeAspect
import fleet.frontend.lang.IndentingMode
import fleet.frontend.lang.PresentableNodeAspect
import fleet.frontend.lang.indent.Indenter
import fleet.kernel.plugins.ContributionScope
import fleet.language.python.PythonPlugin
import fleet.python.protocol.pyRunConfigurationSchema
import fleet.schema.frontend.api.runConfigurationReport
import java.io.File
import kotlinx.coroutines.runBlocking

const val CARET = "<|>"

fun pluginScope() = ContributionScope().also { PythonPlugin().load(it) }

private fun ContributionScope.aspects() = contributions(AspectsRegistrar::class).single() as AspectsRegistrar

fun ContributionScope.openDocument(text: String, address: String = "example.py") =
  MutableDocument(text, address, TypingSettings(), contributions(Indenter::class).singleOrNull() as Indenter?, aspects())

/** Types [keys] (a line feed is Enter) at the caret marked by [CARET]; the result with the caret marked. */
fun ContributionScope.typeKeys(marked: String, keys: String): String {
  val editor = TransientEditor(openDocument(marked.replace(CARET, "")), marked.indexOf(CARET).toLong())
  val assists = contributions(TypingAssistsBuilder::class).single() as TypingAssistsBuilder
  runBlocking { for (key in keys) if (key == '\n') assists.pressEnter(editor) else assists.typeChar(editor, key) }
  return editor.document.text.toString().let { it.substring(0, editor.currentCaret.offset.toInt()) + CARET + it.substring(editor.currentCaret.offset.toInt()) }
}

/** Each line's indent as the formatting rules compute it. */
fun ContributionScope.indents(source: String): List<String> {
  val document = openDocument(source)
  val root = parsePython(source)
  return document.text.lineStarts().map {
    document.documentIndenter!!.indent(it.toLong(), root, document.text, document.address, document.settings, IndentingMode.FORMAT)!!.indent!!
  }
}

/** Each node that has aspects: its type, its span as line:column, its aspects, fold and presentation. */
fun ContributionScope.aspectLines(source: String): List<String> {
  val text = Text(source)
  fun at(offset: Long) = text.lineStarts().let { s -> s.indexOfLast { it <= offset }.let { "${it + 1}:${offset - s[it] + 1}" } }
  fun lines(node: SyntaxNode): List<String> {
    val aspects = aspects().aspectsOf(node.type).map { (id, value) ->
      when (value) {
        is FoldableNodeAspect -> value.fold(node)?.let { "fold ${at(it.startOffset)}-${at(it.endOffset)} tag ${it.tag}" }
        is PresentableNodeAspect -> value.presentation(node)?.let { "presentation '$it'" }
        else -> "${id.javaClass.declaringClass?.simpleName ?: id.javaClass.simpleName}=${if (value is Enum<*> || value is CommentNodeAspect) value else value!!::class.simpleName}"
      }
    }.filterNotNull()
    val own = if (aspects.isEmpty()) emptyList() else listOf("${node.type} ${at(node.startOffset)}-${at(node.endOffset)} ${aspects.joinToString(", ")}")
    return own + node.children.flatMap { lines(it) }
  }
  return lines(parsePython(source))
}

fun main(args: Array<String>) {
  val usage = "usage: type FILE KEYS | aspects FILE | indents FILE | runconfig FILE  (KEYS: \\n is Enter; the caret is $CARET in FILE)"
  val file = args.getOrNull(1)?.let(::File) ?: return println(usage)
  val scope = pluginScope()
  when (args[0]) {
    "type" -> println(scope.typeKeys(file.readText(), args.getOrElse(2) { "" }.replace("\\n", "\n")))
    "aspects" -> scope.aspectLines(file.readText()).forEach(::println)
    "indents" -> file.readText().lines().zip(scope.indents(file.readText())) { line, indent -> "${indent.length}\t|$line" }.forEach(::println)
    "runconfig" -> scope.runConfigurationReport(file.toPath(), pyRunConfigurationSchema).forEach(::println)
    else -> println(usage)
  }
}
