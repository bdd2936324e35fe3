// Host stand-in: a document with anchors and an editor with one caret (not the host's code).
package andel.editor

import andel.operation.Sticky
import andel.text.Text
import fleet.ast.NodeAspectProvider
import fleet.frontend.editor.editorconfig.TypingSettings
import fleet.frontend.lang.indent.Indenter

interface TransientDocument {
  val text: Text
}

enum class AnchorLifetime { MUTATION }

class MutableDocument(
  text: String,
  val address: String,
  val settings: TypingSettings,
  val documentIndenter: Indenter?,
  val aspects: NodeAspectProvider,
) : TransientDocument {
  private val chars = StringBuilder(text)
  private val anchors = HashMap<Long, Pair<Long, Sticky>>()
  private var nextAnchor = 0L

  override val text: Text get() = Text(chars.toString())

  fun createAnchor(offset: Long, lifetime: AnchorLifetime, sticky: Sticky): Long =
    nextAnchor++.also { anchors[it] = offset to sticky }

  fun resolveAnchor(anchor: Long): Long? = anchors[anchor]?.first
  fun removeAnchor(anchor: Long) { anchors.remove(anchor) }

  fun replace(from: Long, to: Long, insert: String) {
    chars.replace(from.toInt(), to.toInt(), insert)
    for ((id, anchor) in anchors) anchors[id] = shift(anchor.first, from, to, insert.length, anchor.second) to anchor.second
  }

  companion object {
    fun shift(offset: Long, from: Long, to: Long, inserted: Int, sticky: Sticky): Long = when {
      offset > to || offset == to && (from < to || sticky == Sticky.RIGHT) -> offset - (to - from) + inserted
      offset > from -> from
      else -> offset
    }
  }
}

class Caret(val offset: Long, val selection: LongRange? = null)

class TransientEditor(val document: TransientDocument, caretOffset: Long) {
  var currentCaret = Caret(caretOffset)

  internal fun replace(from: Long, to: Long, text: String, moveCaret: Boolean) {
    val caret = currentCaret.offset
    (document as MutableDocument).replace(from, to, text)
    val sticky = if (moveCaret) Sticky.RIGHT else Sticky.LEFT
    currentCaret = Caret(MutableDocument.shift(caret, from, to, text.length, sticky))
  }
}

fun TransientEditor.insert(offset: Long, text: String) = replace(offset, offset, text, moveCaret = false)
fun TransientEditor.insertBeforeCaret(text: String) = replace(currentCaret.offset, currentCaret.offset, text, moveCaret = true)
fun TransientEditor.deleteAfterCaret(count: Int) = replace(currentCaret.offset, currentCaret.offset + count, "", moveCaret = false)
