// Host stand-in: a small Python parser standing in for the host's (not the host's code).
package fleet.com.jetbrains.python.parsing

import fleet.com.intellij.psi.TokenType
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.python.PyElementTypes.*
import fleet.com.jetbrains.python.PyTokenTypes.*
import fleet.com.jetbrains.python.psi.PyFileElementType

/**
 * Splits the text into tokens, with INDENT and DEDENT carrying nesting levels and f-string openers
 * carrying the index where their run ends. It then parses them by recursive descent into
 * SyntaxNodes, keeping trivia tokens as leaves. Any exception along the way turns the whole text
 * into one error element under the file node, whereas the IntelliJ Python parser marks errors in
 * place and keeps the rest of the tree.
 */
fun parsePython(text: CharSequence): SyntaxNode = try {
  Parser(text, Lexer(text).run()).file()
} catch (e: Throwable) {
  val n = text.length.toLong()
  SyntaxNode(PyFileElementType.INSTANCE, 0, n, text, listOf(SyntaxNode(ERR, 0, n, text)))
}

private val ERR = TokenType.ERROR_ELEMENT
private object EOF : IElementType

// softLevelOrEnd: soft flag (LINE_BREAK), nesting level (INDENT/DEDENT), run end index (FSTRING_START, FSTRING_FRAGMENT_START)
private class Token(val type: IElementType, val start: Int, val end: Int, var softLevelOrEnd: Int)

private fun words(s: String) = s.split(' ').toSet()
private val keywords = words("and as assert async await break class continue del elif else except finally for from global if import in is lambda nonlocal not or pass raise return try while with yield None True False")
private val multiCharOps = "**= //= >>= <<= ... -> ** // << >> <= >= == != := += -= *= /= %= &= |= ^= @=".split(' ')
private val augAssignOps = multiCharOps.filter { it.endsWith('=') && (it.length == 3 || it[0] !in "<>=!:") }
private val exprStarts = words("not lambda await None True False yield - + ~ * ** ...")
private val precedenceLevels = listOf("or", "and", "", "< > == >= <= != in not is", "|", "^", "&", "<< >>", "+ -", "* / // % @").map(::words)
private val stringTokens = setOf(SINGLE_QUOTED_STRING, SINGLE_QUOTED_UNICODE, TRIPLE_QUOTED_STRING, TRIPLE_QUOTED_UNICODE)
private val atomStarts = stringTokens + setOf(IDENTIFIER, NUMBER, FSTRING_START, LPAR, LBRACKET, LBRACE)
private val openers = listOf(LPAR, LBRACKET, LBRACE)
private val closers = listOf(RPAR, RBRACKET, RBRACE)
private val symbols = listOf(LPAR, RPAR, LBRACKET, RBRACKET, LBRACE, RBRACE, COMMA, COLON, DOT, SEMICOLON, AT, EQ, ARROW)
private val trivia = setOf(SPACE, END_OF_LINE_COMMENT, BACKSLASH, LINE_BREAK)
private val statementEnds = setOf(LINE_BREAK, EOF, SEMICOLON, INDENT, DEDENT)
private const val BLANKS = " \t\r\u000c"

private class Lexer(val text: CharSequence) {
  val tokens = ArrayList<Token>(); var pos = 0; val length = text.length
  fun add(type: IElementType, start: Int, end: Int = pos, extra: Int = 0) { tokens += Token(type, start, end, extra) }
  fun charAt(i: Int) = if (i < length) text[i] else '\u0000'
  fun atStringEnd(quote: String) = pos >= length || text.startsWith(quote, pos) || quote.length == 1 && text[pos] == '\n'

  fun run(): List<Token> {
    val brackets = ArrayList<IElementType>(); val indents = arrayListOf(0); var atLineStart = true; var lineStart = 0
    while (pos < length) {
      if (atLineStart && text[pos] !in "$BLANKS\n#\\") {
        atLineStart = false; var column = 0
        for (i in lineStart until pos) column = if (text[i] == '\t') column / 8 * 8 + 8 else column + 1
        if (column > indents.last()) { indents += column; add(INDENT, pos, pos, indents.size - 1) }
        while (column < indents.last()) { indents.removeAt(indents.size - 1); add(DEDENT, pos, pos, indents.size - 1) }
      }
      val type = nextToken()
      val closer = closers.indexOf(type)
      if (type in openers) brackets += type
      else if (closer >= 0 && brackets.lastOrNull() == openers[closer]) brackets.removeAt(brackets.size - 1)
      else if (type == LINE_BREAK && brackets.isEmpty() && tokens.last().softLevelOrEnd == 0) { atLineStart = true; lineStart = pos }
    }
    add(EOF, length, length); return tokens
  }

  fun nextToken(): IElementType {
    val start = pos; val ch = text[pos++]
    val type: IElementType = when {
      ch == '\n' -> { add(LINE_BREAK, start, pos, if (tokens.lastOrNull { it.type != SPACE }?.type == BACKSLASH) 1 else 0); return LINE_BREAK }
      ch in BLANKS -> { while (pos < length && text[pos] in BLANKS) pos++; SPACE }
      ch == '#' -> { while (pos < length && text[pos] != '\n') pos++; END_OF_LINE_COMMENT }
      ch == '\\' -> if (charAt(pos) == '\n' || charAt(pos) == '\r' && charAt(pos + 1) == '\n') BACKSLASH else ERR
      ch == '"' || ch == '\'' -> { pos = start; return string(start) }
      ch.isLetter() || ch == '_' -> {
        while (pos < length && (text[pos].isLetterOrDigit() || text[pos] == '_')) pos++
        val word = text.substring(start, pos)
        if (charAt(pos) in "'\"" && word.length < 3 && word.all { it in "rRbBuUfF" }) return string(start)
        if (word == "def") DEF_KEYWORD else if (word in keywords) KEYWORD else IDENTIFIER
      }
      ch.isDigit() || ch == '.' && charAt(pos).isDigit() -> {
        while (pos < length && (text[pos].isLetterOrDigit() || text[pos] in "_." ||
            text[pos] in "+-" && text[pos - 1] in "eE" && charAt(start + 1) !in "xX")) pos++
        NUMBER
      }
      else -> {
        val op = multiCharOps.firstOrNull { text.startsWith(it, start) } ?: "$ch"
        pos = start + op.length; val symbol = "()[]{},:.;@=".indexOf(op)
        if (op == "->") ARROW else if (op.length == 1 && symbol >= 0) symbols[symbol]
        else if (op.length > 1 || ch in "+-*/%&|^~<>") OPERATOR else ERR
      }
    }
    add(type, start); return type
  }

  fun string(start: Int): IElementType {
    val ch = text[pos]; val quote = if (text.startsWith("$ch$ch$ch", pos)) "$ch$ch$ch" else "$ch"
    if (text.substring(start, pos).any { it in "fF" }) { fString(start, quote); return FSTRING_START }
    pos += quote.length
    while (!atStringEnd(quote)) pos = minOf(length, pos + if (text[pos] == '\\') 2 else 1)
    if (pos < length && text.startsWith(quote, pos)) pos += quote.length
    val type = if (quote.length == 3) (if (ch == '"') TRIPLE_QUOTED_STRING else TRIPLE_QUOTED_UNICODE)
    else if (ch == '"') SINGLE_QUOTED_STRING else SINGLE_QUOTED_UNICODE
    add(type, start); return type
  }

  fun fString(start: Int, quote: String) {
    val first = tokens.size; pos += quote.length; add(FSTRING_START, start); var textStart = pos
    while (!atStringEnd(quote)) {
      val ch = text[pos]; val next = charAt(pos + 1)
      if (ch == '{' && next != '{') {
        if (pos > textStart) add(FSTRING_TEXT, textStart)
        val fragmentStart = tokens.size; add(FSTRING_FRAGMENT_START, pos, ++pos)
        tokens[fragmentStart].softLevelOrEnd = if (fragment(quote)) tokens.size - 1 else tokens.size; textStart = pos
      } else pos = minOf(length, pos + if (ch == '\\' && next != '{' || ch == next && ch in "{}") 2 else 1)
    }
    if (pos > textStart) add(FSTRING_TEXT, textStart)
    if (pos < length && text.startsWith(quote, pos)) { pos += quote.length; add(FSTRING_END, pos - quote.length) }
    tokens[first].softLevelOrEnd = tokens.size - 1
  }

  // true if the closing brace was found
  fun fragment(quote: String): Boolean {
    var brackets = 0; var braces = 0
    while (!atStringEnd(quote)) {
      val ch = text[pos]
      if (ch == '}' && braces == 0) { add(FSTRING_FRAGMENT_END, pos, ++pos); return true }
      if (brackets == 0 && (ch == ':' || ch == '!' && charAt(pos + 1) != '=')) {
        val specStart = pos; var depth = 0
        while (!atStringEnd(quote)) {
          if (text[pos] == '{') depth++ else if (text[pos] == '}') { if (depth == 0) break; depth-- }
          pos++
        }
        add(FSTRING_TEXT, specStart); continue
      }
      val type = nextToken()
      if (type in openers) brackets++ else if (type in closers && brackets > 0) brackets--
      if (type == LBRACE) braces++ else if (type == RBRACE) braces--
    }
    return false
  }
}

private class Parser(val text: CharSequence, val tokens: List<Token>) {
  val nodes = ArrayList<SyntaxNode>(); var pos = 0; var depth = 0; var limit = tokens.size - 2

  fun leaf(token: Token, type: IElementType = token.type) = SyntaxNode(type, token.start.toLong(), token.end.toLong(), text)
  fun offset() = (if (pos > 0) tokens[pos - 1].end else 0).toLong()
  fun errorNode() = SyntaxNode(ERR, offset(), offset(), text)
  fun node(type: IElementType, children: List<SyntaxNode>) =
    children.ifEmpty { listOf(errorNode()) }.let { SyntaxNode(type, it.first().startOffset, it.last().endOffset, text, it) }
  fun wrap(from: Int, type: IElementType) {
    val tail = nodes.subList(from, nodes.size); val parent = node(type, tail.toList()); tail.clear(); nodes += parent
  }

  fun typeAt(i: Int) = tokens[i].type
  fun isTrivia(i: Int) = typeAt(i) in trivia
  // inside brackets, line breaks and INDENT/DEDENT are skipped too
  fun isSkipped(i: Int) = isTrivia(i) && (typeAt(i) != LINE_BREAK || depth > 0 || tokens[i].softLevelOrEnd > 0) ||
    depth > 0 && (typeAt(i) == INDENT || typeAt(i) == DEDENT)
  fun nextIndex(): Int { var j = pos; while (j <= limit && isSkipped(j)) j++; return j }
  val peek: IElementType get() = nextIndex().let { if (it > limit) EOF else typeAt(it) }
  fun at(type: IElementType) = peek == type
  fun tokenText(i: Int) = text.substring(tokens[i].start, tokens[i].end)
  val word: String get() = nextIndex().let { if (it > limit) "" else tokenText(it) }
  fun <R> afterNext(f: () -> R): R { val saved = pos; pos = nextIndex() + 1; val result = f(); pos = saved; return result }
  fun flushTrivia() { while (pos <= limit && isSkipped(pos)) take() }
  fun take() { nodes += leaf(tokens[pos++]) }
  fun mark(): Int { flushTrivia(); return nodes.size }
  fun eat(asType: IElementType? = null) { flushTrivia(); nodes += if (at(EOF)) errorNode() else leaf(tokens[pos], asType ?: typeAt(pos)).also { pos++ } }
  fun addError() { nodes += errorNode() }
  fun expect(type: IElementType) { if (at(type)) eat() else addError() }
  fun atEnd() = peek in statementEnds
  fun startsExpr() = peek in atomStarts || word in exprStarts
  fun skipJunk() { if (peek in atomStarts && !at(IDENTIFIER) && !at(NUMBER)) atom() else eat(if (at(FSTRING_TEXT)) peek else ERR) }
  fun Int.hasAny(flags: Int) = (this and flags) != 0

  fun file(): SyntaxNode {
    statements(0)
    while (typeAt(pos) != EOF) take()
    return node(PyFileElementType.INSTANCE, nodes)
  }

  // index after the blank lines and DEDENTs ahead; -1 at EOF or a dedent below [level]
  fun nextStatement(level: Int): Int {
    var i = pos; while (isTrivia(i)) i++
    var start = i; while (typeAt(start) == DEDENT) start++
    return if (typeAt(i) == EOF || start > i && tokens[start - 1].softLevelOrEnd < level) -1 else start
  }

  fun statements(level: Int) {
    while (true) {
      val start = nextStatement(level); if (start < 0) return
      while (pos < start) take()
      if (typeAt(pos) == INDENT) { take(); continue }
      val before = pos; statement(level); if (pos == before) nodes += leaf(tokens[pos++], ERR)
    }
  }

  fun continuesWith(level: Int, keyword: String): Boolean {
    val start = nextStatement(level)
    if (start < 0 || tokenText(start) != keyword) return false
    while (pos < start) take()
    return true
  }

  fun statement(level: Int) {
    val from = mark()
    val elsePart = { if (continuesWith(level, "else")) clause(ELSE_PART) {} }
    when (if (word == "async") afterNext(::word) else word) {
      "if" -> {
        clause(IF_PART_IF, ::expr)
        while (continuesWith(level, "elif")) clause(IF_PART_ELIF, ::expr)
        elsePart(); wrap(from, IF_STATEMENT)
      }
      "while" -> { clause(WHILE_PART, ::expr); elsePart(); wrap(from, WHILE_STATEMENT) }
      "for" -> {
        clause(FOR_PART) { targetList(); if (word == "in") { eat(); exprList() } else addError() }
        elsePart(); wrap(from, FOR_STATEMENT)
      }
      "try" -> {
        clause(TRY_PART) {}
        while (continuesWith(level, "except")) clause(EXCEPT_PART) {
          if (word == "*") eat()
          if (startsExpr()) expr()
          asClause()
        }
        elsePart()
        if (continuesWith(level, "finally")) clause(FINALLY_PART) {}
        wrap(from, TRY_EXCEPT_STATEMENT)
      }
      "with" -> clause(WITH_STATEMENT) {
        // With items get no with-item node of their own here, unlike the IntelliJ Python parser.
        do { if (at(COMMA)) eat(); expr(); asClause() } while (at(COMMA))
      }
      "def", "class", "@" -> declaration(from)
      "match" -> if (afterNext(::startsExpr) && lastOnLine() == COLON) {
        eat(KEYWORD); exprList(); expect(COLON); body(null); wrap(from, MATCH_STATEMENT)
      } else simpleLine()
      "case" -> if (lastOnLine() == COLON) {
        eat(KEYWORD); pattern()
        while (at(COMMA)) { eat(); if (!at(COLON)) pattern() }
        if (word == "if") { eat(); expr() }
        colonAndBody(); wrap(from, CASE_CLAUSE)
      } else simpleLine()
      else -> simpleLine()
    }
  }

  fun clause(type: IElementType, header: () -> Unit) {
    val from = mark(); if (word == "async") eat()
    eat(); header(); colonAndBody(); wrap(from, type)
  }

  fun colonAndBody() {
    while (!at(COLON) && !atEnd()) skipJunk()
    expect(COLON); body(STATEMENT_LIST)
  }

  fun body(type: IElementType?) {
    val next = nextIndex(); var indent = next; while (isTrivia(indent)) indent++
    if (typeAt(next) == LINE_BREAK && typeAt(indent) == INDENT) {
      flushTrivia(); val from = nodes.size
      while (pos <= indent) take()
      statements(tokens[indent].softLevelOrEnd); if (type != null) wrap(from, type)
    } else if (typeAt(next) == LINE_BREAK || typeAt(next) == EOF || type == null)
      nodes += if (type == null) errorNode() else node(type, listOf(errorNode()))
    else { val from = mark(); simpleLine(); wrap(from, type) }
  }

  fun lastOnLine(): IElementType {
    var i = nextIndex(); var nesting = 0; var last: IElementType = EOF
    while (true) {
      val type = typeAt(i)
      if (type == EOF || nesting == 0 && (type == SEMICOLON || type == LINE_BREAK && tokens[i].softLevelOrEnd == 0)) return last
      if (type in openers) nesting++ else if (type in closers && nesting > 0) nesting--
      if (!isTrivia(i)) last = type; i++
    }
  }

  fun declaration(from: Int) {
    while (at(AT)) {
      val decorator = mark()
      eat(); expr()
      if (nodes.last().type == CALL_EXPRESSION) nodes += nodes.removeAt(nodes.size - 1).children
      while (!atEnd()) skipJunk()
      wrap(decorator, DECORATOR_CALL)
      var next = pos; while (isTrivia(next)) next++
      if (typeAt(next) != AT) {
        wrap(from, DECORATOR_LIST)
        if (tokenText(next) !in words("def class async")) return
      }
      while (pos < next) take()
    }
    if (word == "async") eat()
    val isClass = word == "class"
    eat(); expect(IDENTIFIER)
    if (at(LPAR)) {
      val list = mark(); bracketed(RPAR) { if (isClass) argument() else parameter(true) }
      wrap(list, if (isClass) ARGUMENT_LIST else PARAMETER_LIST)
    } else if (!isClass) addError()
    if (at(ARROW)) { eat(); expr() }
    colonAndBody(); wrap(from, if (isClass) CLASS_DECLARATION else FUNCTION_DECLARATION)
  }

  fun simpleLine() {
    simpleStatement()
    while (at(SEMICOLON)) { eat(); if (!atEnd()) simpleStatement() }
  }

  fun simpleStatement() {
    val from = mark()
    val type = when (word) {
      "pass" -> { eat(); PASS_STATEMENT }
      "break" -> { eat(); BREAK_STATEMENT }
      "continue" -> { eat(); CONTINUE_STATEMENT }
      "return" -> { eat(); if (!atEnd()) exprList(); RETURN_STATEMENT }
      "raise" -> { eat(); if (!atEnd()) expr(); if (word == "from") { eat(); expr() }; RAISE_STATEMENT }
      "del" -> { eat(); exprList(); DEL_STATEMENT }
      "assert" -> { eat(); expr(); if (at(COMMA)) { eat(); expr() }; ASSERT_STATEMENT }
      "global", "nonlocal" -> { eat(); while (at(IDENTIFIER) || at(COMMA)) eat(); GLOBAL_STATEMENT }
      "import" -> { eat(); importList(); IMPORT_STATEMENT }
      "from" -> {
        eat()
        while (at(DOT) || word == "...") eat()
        if (at(IDENTIFIER)) dottedName()
        if (word == "import") { eat(); if (at(LPAR)) bracketed(RPAR, ::importItem) else importList() } else addError()
        FROM_IMPORT_STATEMENT
      }
      else -> {
        exprList()
        var targets = from
        when {
          at(EQ) -> { while (at(EQ)) { markTargets(targets); eat(); targets = nodes.size; exprList() }; ASSIGNMENT_STATEMENT }
          at(COLON) -> {
            markTargets(targets); eat(); expr()
            if (at(EQ)) { eat(); exprList(); ASSIGNMENT_STATEMENT } else TYPE_DECLARATION_STATEMENT
          }
          word in augAssignOps -> { eat(); exprList(); AUG_ASSIGNMENT_STATEMENT }
          else -> EXPRESSION_STATEMENT
        }
      }
    }
    while (!atEnd()) skipJunk()
    nodes += SyntaxNode(STATEMENT_BREAK, offset(), offset(), text); wrap(from, type)
  }

  fun importList() { importItem(); while (at(COMMA)) { eat(); importItem() } }
  fun importItem(): Int {
    // An imported name and its alias are not wrapped in an import element here, unlike the
    // IntelliJ Python parser.
    if (at(IDENTIFIER)) dottedName() else if (word == "*") eat() else addError()
    if (word == "as") { eat(); expect(IDENTIFIER) }; return 0
  }

  fun dottedName() {
    val from = mark()
    eat(); wrap(from, REFERENCE_EXPRESSION)
    while (at(DOT)) { eat(); expect(IDENTIFIER); wrap(from, REFERENCE_EXPRESSION) }
  }

  fun toTarget(n: SyntaxNode): SyntaxNode = when (n.type) {
    REFERENCE_EXPRESSION -> SyntaxNode(TARGET_EXPRESSION, n.startOffset, n.endOffset, text, n.children)
    TUPLE_EXPRESSION, PARENTHESIZED_EXPRESSION, LIST_LITERAL_EXPRESSION ->
      SyntaxNode(n.type, n.startOffset, n.endOffset, text, n.children.map(::toTarget))
    else -> n
  }
  fun markTargets(from: Int) { for (i in from until nodes.size) nodes[i] = toTarget(nodes[i]) }

  // [level] >= 0: targets (for, as) at that precedence level
  fun exprList(level: Int = -1) {
    val from = mark(); item(level)
    if (at(COMMA)) {
      while (at(COMMA)) { eat(); if (startsExpr()) item(level) }
      wrap(from, TUPLE_EXPRESSION)
    }
    if (level >= 0) markTargets(from)
  }
  fun targetList() = exprList(4)
  fun asClause() { if (word == "as") { eat(); val from = mark(); item(4); markTargets(from) } }

  fun item(level: Int = -1): Int {
    // Starred items get no star expression node here, unlike the IntelliJ Python parser.
    if (word == "*" || word == "**") { eat(); binary(4) } else if (level < 0) expr() else binary(level)
    return 0
  }

  fun expr() {
    when (word) {
      "lambda" -> {
        // Lambda and yield parts are left flat in the enclosing node, unlike the IntelliJ Python
        // parser, which wraps them in a lambda or yield expression node.
        eat()
        while (!at(COLON) && !atEnd()) { if (at(COMMA)) eat() else { val before = pos; parameter(false); if (pos == before) break } }
        expect(COLON); expr(); return
      }
      "yield" -> { eat(); if (word == "from") eat(); if (startsExpr()) exprList(); return }
    }
    val from = mark(); binary(0)
    // A conditional expression gets no node of its own here, unlike the IntelliJ Python parser,
    // which builds a conditional expression.
    if (word == "if") { eat(); binary(0); if (word == "else") { eat(); expr() } else addError() }
    // An assignment expression becomes a BINARY_EXPRESSION, where the IntelliJ Python parser
    // builds an assignment expression node.
    if (word == ":=") { eat(); expr(); wrap(from, BINARY_EXPRESSION) }
  }

  fun binary(level: Int) {
    // Prefix operators (not, unary minus, plus and tilde) get no prefix expression node here,
    // unlike the IntelliJ Python parser.
    if (level == 2) { if (word == "not") { eat(); binary(2) } else binary(3); return }
    if (level == 10) { if (word in words("- + ~")) { eat(); binary(10) } else power(); return }
    val from = mark(); binary(level + 1)
    while (word in precedenceLevels[level]) {
      val op = word; eat()
      if (op == "not" && word == "in" || op == "is" && word == "not") eat()
      binary(level + 1); wrap(from, BINARY_EXPRESSION)
    }
  }

  fun power() {
    if (word == "await") eat()
    val from = mark(); atom()
    while (true) when (peek) {
      DOT -> { eat(); expect(IDENTIFIER); wrap(from, REFERENCE_EXPRESSION) }
      LPAR -> { val args = mark(); bracketed(RPAR, ::argument); wrap(args, ARGUMENT_LIST); wrap(from, CALL_EXPRESSION) }
      LBRACKET -> { bracketed(RBRACKET, ::subscript); wrap(from, SUBSCRIPTION_EXPRESSION) }
      else -> break
    }
    if (word == "**") { eat(); binary(10); wrap(from, BINARY_EXPRESSION) }
  }

  fun atom() {
    val from = mark(); val type = peek
    when {
      type == IDENTIFIER -> { eat(); wrap(from, REFERENCE_EXPRESSION) }
      type == NUMBER || word in words("None True False ...") -> { eat(); wrap(from, LITERAL_EXPRESSION) }
      type in stringTokens || type == FSTRING_START -> {
        while (peek in stringTokens || at(FSTRING_START)) if (at(FSTRING_START)) fString() else eat()
        wrap(from, STRING_LITERAL_EXPRESSION)
      }
      type == LPAR -> {
        val flags = bracketed(RPAR) { item(); asClause(); 0 }
        wrap(from, if (flags.hasAny(9) && !flags.hasAny(2)) TUPLE_EXPRESSION else PARENTHESIZED_EXPRESSION)
      }
      type == LBRACKET -> { val flags = bracketed(RBRACKET, ::item); wrap(from, if (flags.hasAny(2)) LIST_COMP_EXPRESSION else LIST_LITERAL_EXPRESSION) }
      type == LBRACE -> {
        val flags = bracketed(RBRACE, ::dictOrSetItem)
        wrap(from, if (flags.hasAny(12)) (if (flags.hasAny(2)) DICT_COMP_EXPRESSION else DICT_LITERAL_EXPRESSION)
        else if (flags.hasAny(2)) SET_COMP_EXPRESSION else SET_LITERAL_EXPRESSION)
      }
      else -> addError()
    }
  }

  // result flags: 1 comma, 2 comprehension, 4 key/value, 8 empty
  fun bracketed(closer: IElementType, parseItem: () -> Int): Int {
    eat(); depth++; var flags = 8; var needComma = false
    while (true) {
      val type = peek
      if (type == closer || type == EOF) break
      if (type == COMMA) { eat(); flags = flags or 1; needComma = false }
      else if (word == "for" || word == "async") { comprehension(); flags = flags or 2 }
      else if (needComma) skipJunk()
      else { val before = pos; flags = flags or parseItem(); if (pos == before) skipJunk(); needComma = true }
      flags = flags and 7
    }
    if (at(EOF)) { flushTrivia(); addError() } else eat()
    depth--; return flags
  }

  fun comprehension() {
    while (true) when (word) {
      "async" -> eat()
      "for" -> { eat(); targetList(); if (word == "in") { eat(); binary(0) } else addError() }
      "if" -> { eat(); binary(0) }
      else -> return
    }
  }

  /**
   * The name and equals sign of a keyword argument stay loose in the argument list, unlike the
   * IntelliJ Python parser, which wraps the argument in a keyword argument node.
   */
  fun keywordName() { if (at(IDENTIFIER) && afterNext { at(EQ) }) { eat(); eat() } }
  fun argument(): Int { keywordName(); return item() }

  fun dictOrSetItem(): Int {
    if (word == "*" || word == "**") { val op = word; eat(); binary(4); return if (op == "**") 4 else 0 }
    val from = mark(); expr()
    if (!at(COLON)) return 0
    eat(); expr(); wrap(from, KEY_VALUE_EXPRESSION); return 4
  }

  fun subscript(): Int {
    val from = mark(); if (!at(COLON)) item()
    if (at(COLON)) {
      while (at(COLON)) { eat(); if (startsExpr()) expr() }
      wrap(from, SLICE_ITEM)
    }
    return 0
  }

  fun parameter(annotated: Boolean): Int {
    val from = mark(); if (word in words("* ** /")) eat()
    if (at(IDENTIFIER)) eat()
    if (annotated && at(COLON)) { eat(); expr() }
    if (at(EQ)) { eat(); expr() }
    if (nodes.size > from) wrap(from, NAMED_PARAMETER); return 0
  }

  fun pattern(): Int {
    closedPattern(); while (word == "|") { eat(); closedPattern() }
    if (word == "as") { eat(); expect(IDENTIFIER) }; return 0
  }

  fun closedPattern() {
    val from = mark()
    when {
      at(LBRACKET) -> { bracketed(RBRACKET, ::pattern); wrap(from, SEQUENCE_PATTERN) }
      at(LPAR) -> { bracketed(RPAR, ::pattern); wrap(from, GROUP_PATTERN) }
      at(LBRACE) -> { bracketed(RBRACE) { pattern(); if (at(COLON)) { eat(); pattern() }; 0 }; wrap(from, MAPPING_PATTERN) }
      word == "*" || word == "**" -> { eat(); closedPattern() }
      at(IDENTIFIER) -> {
        dottedName()
        if (at(LPAR)) { val args = mark(); bracketed(RPAR) { keywordName(); pattern() }; wrap(args, PATTERN_ARGUMENT_LIST) }
      }
      else -> binary(8)
    }
  }

  fun fString() {
    val from = mark(); val end = tokens[pos].softLevelOrEnd; take()
    while (pos <= end) if (typeAt(pos) == FSTRING_FRAGMENT_START) fragment() else take()
    wrap(from, FSTRING_NODE)
  }

  fun fragment() {
    val end = tokens[pos].softLevelOrEnd; val saved = limit
    take(); limit = end - 1; depth++
    if (at(EOF)) addError() else exprList()
    while (!at(EOF)) skipJunk()
    flushTrivia(); depth--; limit = saved
    if (typeAt(pos) == FSTRING_FRAGMENT_END) take() else addError()
  }
}
