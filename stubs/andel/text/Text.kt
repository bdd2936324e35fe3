// Host stand-in: the editor's text and its lines (not the host's code).
package andel.text

class Text(private val chars: CharSequence) {
  val charCount: Long get() = chars.length.toLong()
  fun view(): Text = this
  private val lineStarts by lazy { listOf(0) + chars.indices.filter { chars[it] == '\n' }.map { it + 1 } }

  fun lineStarts(): List<Int> = lineStarts
  override fun toString() = chars.toString()

  internal fun line(number: Int): TextLine {
    val starts = lineStarts()
    val end = if (number + 1 < starts.size) starts[number + 1] - 1 else chars.length
    return TextLine(number, starts[number].toLong()..end.toLong(), chars)
  }
}

class TextLine(val lineNumber: Int, val range: LongRange, private val chars: CharSequence) {
  val toChar: Long get() = range.last
  fun text(from: Long, to: Long): CharSequence = chars.subSequence(from.toInt(), to.toInt())
}

fun Text.textLineAtOffset(offset: Int): TextLine = line(lineStarts().indexOfLast { it <= offset })

fun TextLine.indentFragmentOfLine(): CharSequence = text(range.first, toChar).takeWhile { it == ' ' || it == '\t' }
