// Host stand-in: indent settings of a file (not the host's code).
package fleet.frontend.editor.editorconfig

import andel.editor.MutableDocument

enum class IndentStyle { Space, Tab }

class TypingSettings(private val style: IndentStyle = IndentStyle.Space, private val size: Int = 4, private val tab: Int = 4) {
  fun indentStyle(fileAddress: String?) = style
  fun indentSize(fileAddress: String?) = size
  fun tabWidth(fileAddress: String?) = tab
}

val MutableDocument.fileAddress: String get() = address
val MutableDocument.typingSettings: TypingSettings get() = settings
