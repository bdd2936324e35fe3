// Host stand-in: a value or property of a run-configuration JSON, with its source offsets.
package fleet.schema.common.api

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import java.nio.file.Files
import java.nio.file.Path

class ConfigZipper(val file: Path, val text: String, val parent: ConfigZipper?, val key: String?, val start: Int) {
  var end = start
  var string: String? = null
  val children = mutableListOf<ConfigZipper>()
  val projectDir: Path get() = file.toAbsolutePath().parent
}

fun ConfigZipper.asString(): String? = string

fun ConfigZipper.propertyByKeyOrNull(key: String): ConfigZipper? = children.firstOrNull { it.key == key }

fun parseConfig(file: Path): ConfigZipper {
  val text = Files.readString(file)
  val p = JsonFactory().createParser(text)
  p.nextToken()
  return p.read(file, text, null)
}

private fun JsonParser.read(file: Path, text: String, parent: ConfigZipper?): ConfigZipper {
  val z = ConfigZipper(file, text, parent, null, currentTokenLocation().charOffset.toInt())
  when (currentToken()) {
    JsonToken.START_OBJECT -> while (nextToken() == JsonToken.FIELD_NAME) {
      val prop = ConfigZipper(file, text, z, currentName(), currentTokenLocation().charOffset.toInt())
      nextToken()
      val value = read(file, text, prop)
      prop.children += value
      prop.end = value.end
      z.children += prop
    }
    // an array entry's parent is the property holding the array
    JsonToken.START_ARRAY -> while (nextToken() != JsonToken.END_ARRAY) z.children += read(file, text, parent)
    JsonToken.VALUE_STRING -> z.string = getText()
    else -> {}
  }
  z.end = currentLocation().charOffset.toInt()
  return z
}
