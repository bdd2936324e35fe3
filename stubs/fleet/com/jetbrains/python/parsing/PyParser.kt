// Host stand-in: a small Python parser standing in for the host's (not the host's code).
package fleet.com.jetbrains.python.parsing

import fleet.com.intellij.psi.TokenType
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.python.PyElementTypes.*
import fleet.com.jetbrains.python.PyTokenTypes.*
import fleet.com.jetbrains.python.psi.PyFileElementType

fun parsePython(text: CharSequence): SyntaxNode = try {
  Parser(text, Lexer(text).run()).file()
} catch (e: Throwable) {
  val n = text.length.toLong()
  SyntaxNode(PyFileElementType.INSTANCE, 0, n, text, listOf(SyntaxNode(ERR, 0, n, text)))
}

private val ERR = TokenType.ERROR_ELEMENT
private object EOF : IElementType

// l: soft flag (LINE_BREAK), level (INDENT/DEDENT), index ending its run (FSTRING_START, FSTRING_FRAGMENT_START)
private class Tk(val y: IElementType, val s: Int, val e: Int, var l: Int)

private fun w(s: String) = s.split(' ').toSet()
private val KW = w("and as assert async await break class continue del elif else except finally for from global if import in is lambda nonlocal not or pass raise return try while with yield None True False")
private val OPS = "**= //= >>= <<= ... -> ** // << >> <= >= == != := += -= *= /= %= &= |= ^= @=".split(' ')
private val AUG = OPS.filter { it.endsWith('=') && (it.length == 3 || it[0] !in "<>=!:") }
private val SXW = w("not lambda await None True False yield - + ~ * ** ...")
private val LV = listOf("or", "and", "", "< > == >= <= != in not is", "|", "^", "&", "<< >>", "+ -", "* / // % @").map(::w)
private val STR = setOf(SINGLE_QUOTED_STRING, SINGLE_QUOTED_UNICODE, TRIPLE_QUOTED_STRING, TRIPLE_QUOTED_UNICODE)
private val ATOMY = STR + setOf(IDENTIFIER, NUMBER, FSTRING_START, LPAR, LBRACKET, LBRACE)
private val OPN = listOf(LPAR, LBRACKET, LBRACE)
private val CLS = listOf(RPAR, RBRACKET, RBRACE)
private val SYM = listOf(LPAR, RPAR, LBRACKET, RBRACKET, LBRACE, RBRACE, COMMA, COLON, DOT, SEMICOLON, AT, EQ, ARROW)
private val WS = setOf(SPACE, END_OF_LINE_COMMENT, BACKSLASH, LINE_BREAK)
private val END = setOf(LINE_BREAK, EOF, SEMICOLON, INDENT, DEDENT)
private const val WSC = " \t\r\u000c"

private class Lexer(val s: CharSequence) {
  val t = ArrayList<Tk>(); var p = 0; val n = s.length
  fun add(y: IElementType, a: Int, b: Int = p, l: Int = 0) { t += Tk(y, a, b, l) }
  fun at(x: Int) = if (x < n) s[x] else '\u0000'
  fun stop(q: String) = p >= n || s.startsWith(q, p) || q.length == 1 && s[p] == '\n'

  fun run(): List<Tk> {
    val stk = ArrayList<IElementType>(); val ind = arrayListOf(0); var bol = true; var ls = 0
    while (p < n) {
      if (bol && s[p] !in "$WSC\n#\\") {
        bol = false; var c = 0
        for (x in ls until p) c = if (s[x] == '\t') c / 8 * 8 + 8 else c + 1
        if (c > ind.last()) { ind += c; add(INDENT, p, p, ind.size - 1) }
        while (c < ind.last()) { ind.removeAt(ind.size - 1); add(DEDENT, p, p, ind.size - 1) }
      }
      val y = tok()
      val o = CLS.indexOf(y)
      if (y in OPN) stk += y
      else if (o >= 0 && stk.lastOrNull() == OPN[o]) stk.removeAt(stk.size - 1)
      else if (y == LINE_BREAK && stk.isEmpty() && t.last().l == 0) { bol = true; ls = p }
    }
    add(EOF, n, n); return t
  }

  fun tok(): IElementType {
    val a = p; val c = s[p++]
    val y: IElementType = when {
      c == '\n' -> { add(LINE_BREAK, a, p, if (t.lastOrNull { it.y != SPACE }?.y == BACKSLASH) 1 else 0); return LINE_BREAK }
      c in WSC -> { while (p < n && s[p] in WSC) p++; SPACE }
      c == '#' -> { while (p < n && s[p] != '\n') p++; END_OF_LINE_COMMENT }
      c == '\\' -> if (at(p) == '\n' || at(p) == '\r' && at(p + 1) == '\n') BACKSLASH else ERR
      c == '"' || c == '\'' -> { p = a; return str(a) }
      c.isLetter() || c == '_' -> {
        while (p < n && (s[p].isLetterOrDigit() || s[p] == '_')) p++
        val v = s.substring(a, p)
        if (at(p) in "'\"" && v.length < 3 && v.all { it in "rRbBuUfF" }) return str(a)
        if (v == "def") DEF_KEYWORD else if (v in KW) KEYWORD else IDENTIFIER
      }
      c.isDigit() || c == '.' && at(p).isDigit() -> {
        while (p < n && (s[p].isLetterOrDigit() || s[p] in "_." || s[p] in "+-" && s[p - 1] in "eE" && at(a + 1) !in "xX")) p++; NUMBER
      }
      else -> {
        val o = OPS.firstOrNull { s.startsWith(it, a) } ?: "$c"; p = a + o.length; val i = "()[]{},:.;@=".indexOf(o)
        if (o == "->") ARROW else if (o.length == 1 && i >= 0) SYM[i] else if (o.length > 1 || c in "+-*/%&|^~<>") OPERATOR else ERR
      }
    }
    add(y, a); return y
  }

  fun str(a: Int): IElementType {
    val c = s[p]; val q = if (s.startsWith("$c$c$c", p)) "$c$c$c" else "$c"
    if (s.substring(a, p).any { it in "fF" }) { fstr(a, q); return FSTRING_START }
    p += q.length
    while (!stop(q)) p = minOf(n, p + if (s[p] == '\\') 2 else 1)
    if (p < n && s.startsWith(q, p)) p += q.length
    val y = if (q.length == 3) (if (c == '"') TRIPLE_QUOTED_STRING else TRIPLE_QUOTED_UNICODE)
    else if (c == '"') SINGLE_QUOTED_STRING else SINGLE_QUOTED_UNICODE
    add(y, a); return y
  }

  fun fstr(a: Int, q: String) {
    val si = t.size; p += q.length; add(FSTRING_START, a); var ts = p
    while (!stop(q)) {
      val c = s[p]; val d = at(p + 1)
      if (c == '{' && d != '{') {
        if (p > ts) add(FSTRING_TEXT, ts)
        val fi = t.size; add(FSTRING_FRAGMENT_START, p, ++p)
        t[fi].l = if (frag(q)) t.size - 1 else t.size; ts = p
      } else p = minOf(n, p + if (c == '\\' && d != '{' || c == d && c in "{}") 2 else 1)
    }
    if (p > ts) add(FSTRING_TEXT, ts)
    if (p < n && s.startsWith(q, p)) { p += q.length; add(FSTRING_END, p - q.length) }
    t[si].l = t.size - 1
  }

  fun frag(q: String): Boolean {
    var bd = 0; var bb = 0
    while (!stop(q)) {
      val c = s[p]
      if (c == '}' && bb == 0) { add(FSTRING_FRAGMENT_END, p, ++p); return true }
      if (bd == 0 && (c == ':' || c == '!' && at(p + 1) != '=')) {
        val a = p; var d = 0
        while (!stop(q)) { if (s[p] == '{') d++ else if (s[p] == '}') { if (d == 0) break; d-- }; p++ }
        add(FSTRING_TEXT, a); continue
      }
      val y = tok()
      if (y in OPN) bd++ else if (y in CLS && bd > 0) bd--
      if (y == LBRACE) bb++ else if (y == RBRACE) bb--
    }
    return false
  }
}

private class Parser(val src: CharSequence, val t: List<Tk>) {
  val k = ArrayList<SyntaxNode>(); var i = 0; var dp = 0; var lim = t.size - 2

  fun lf(x: Tk, y: IElementType = x.y) = SyntaxNode(y, x.s.toLong(), x.e.toLong(), src)
  fun pos() = (if (i > 0) t[i - 1].e else 0).toLong()
  fun err() = SyntaxNode(ERR, pos(), pos(), src)
  fun node(y: IElementType, kids: List<SyntaxNode>) =
    kids.ifEmpty { listOf(err()) }.let { SyntaxNode(y, it.first().startOffset, it.last().endOffset, src, it) }
  fun wrap(m: Int, y: IElementType) {
    val l = k.subList(m, k.size); val n = node(y, l.toList()); l.clear(); k += n
  }

  fun ws(j: Int) = t[j].y in WS
  fun tv(j: Int) = ws(j) && (t[j].y != LINE_BREAK || dp > 0 || t[j].l > 0) || dp > 0 && (t[j].y == INDENT || t[j].y == DEDENT)
  fun nx(): Int { var j = i; while (j <= lim && tv(j)) j++; return j }
  val la: IElementType get() = nx().let { if (it > lim) EOF else t[it].y }
  fun txt(j: Int) = src.substring(t[j].s, t[j].e)
  fun tx() = nx().let { if (it > lim) "" else txt(it) }
  fun <R> ahead(f: () -> R): R { val s = i; i = nx() + 1; val r = f(); i = s; return r }
  fun fl() { while (i <= lim && tv(i)) k += lf(t[i++]) }
  fun mk(): Int { fl(); return k.size }
  fun eat(y: IElementType? = null) { fl(); k += if (la == EOF) err() else lf(t[i], y ?: t[i].y).also { i++ } }
  fun exp(y: IElementType) { if (la == y) eat() else k += err() }
  fun end() = la in END
  fun sx() = la in ATOMY || tx() in SXW
  fun junk() { if (la in ATOMY && la != IDENTIFIER && la != NUMBER) at() else eat(if (la == FSTRING_TEXT) la else ERR) }
  fun Int.has(x: Int) = (this and x) != 0

  fun file(): SyntaxNode {
    stmts(0)
    while (t[i].y != EOF) k += lf(t[i++])
    return node(PyFileElementType.INSTANCE, k)
  }

  // index after the blank lines and DEDENTs ahead; -1 at EOF or a dedent below [L]
  fun gap(L: Int): Int {
    var j = i; while (ws(j)) j++
    var d = j; while (t[d].y == DEDENT) d++
    return if (t[j].y == EOF || d > j && t[d - 1].l < L) -1 else d
  }

  fun stmts(L: Int) {
    while (true) {
      val d = gap(L); if (d < 0) return
      while (i < d) k += lf(t[i++])
      if (t[i].y == INDENT) { k += lf(t[i++]); continue }
      val b = i; stmt(L); if (i == b) k += lf(t[i++], ERR)
    }
  }

  fun cont(L: Int, v: String): Boolean {
    val d = gap(L)
    if (d < 0 || txt(d) != v) return false
    while (i < d) k += lf(t[i++])
    return true
  }

  fun stmt(L: Int) {
    val m = mk()
    val els = { if (cont(L, "else")) part(ELSE_PART) {} }
    when (if (tx() == "async") ahead(::tx) else tx()) {
      "if" -> {
        part(IF_PART_IF, ::ex)
        while (cont(L, "elif")) part(IF_PART_ELIF, ::ex)
        els(); wrap(m, IF_STATEMENT)
      }
      "while" -> { part(WHILE_PART, ::ex); els(); wrap(m, WHILE_STATEMENT) }
      "for" -> {
        part(FOR_PART) { tl(); if (tx() == "in") { eat(); el() } else k += err() }
        els(); wrap(m, FOR_STATEMENT)
      }
      "try" -> {
        part(TRY_PART) {}
        while (cont(L, "except")) part(EXCEPT_PART) {
          if (tx() == "*") eat()
          if (sx()) ex()
          asT()
        }
        els()
        if (cont(L, "finally")) part(FINALLY_PART) {}
        wrap(m, TRY_EXCEPT_STATEMENT)
      }
      "with" -> part(WITH_STATEMENT) {
        do { if (la == COMMA) eat(); ex(); asT() } while (la == COMMA)
      }
      "def", "class", "@" -> decl(m)
      "match" -> if (ahead(::sx) && eol() == COLON) {
        eat(KEYWORD); el(); exp(COLON); body(null); wrap(m, MATCH_STATEMENT)
      } else line()
      "case" -> if (eol() == COLON) {
        eat(KEYWORD); pat()
        while (la == COMMA) { eat(); if (la != COLON) pat() }
        if (tx() == "if") { eat(); ex() }
        hd(); wrap(m, CASE_CLAUSE)
      } else line()
      else -> line()
    }
  }

  fun part(y: IElementType, h: () -> Unit) {
    val m = mk(); if (tx() == "async") eat()
    eat(); h(); hd(); wrap(m, y)
  }

  fun hd() {
    while (la != COLON && !end()) junk()
    exp(COLON); body(STATEMENT_LIST)
  }

  fun body(y: IElementType?) {
    val j = nx(); var e = j; while (ws(e)) e++
    if (t[j].y == LINE_BREAK && t[e].y == INDENT) {
      fl(); val m = k.size
      while (i <= e) k += lf(t[i++])
      stmts(t[e].l); if (y != null) wrap(m, y)
    } else if (t[j].y == LINE_BREAK || t[j].y == EOF || y == null) k += if (y == null) err() else node(y, listOf(err()))
    else { val m = mk(); line(); wrap(m, y) }
  }

  fun eol(): IElementType {
    var j = nx(); var d = 0; var y: IElementType = EOF
    while (true) {
      val z = t[j].y
      if (z == EOF || d == 0 && (z == SEMICOLON || z == LINE_BREAK && t[j].l == 0)) return y
      if (z in OPN) d++ else if (z in CLS && d > 0) d--
      if (!ws(j)) y = z; j++
    }
  }

  fun decl(m: Int) {
    while (la == AT) {
      val c = mk()
      eat(); ex()
      if (k.last().type == CALL_EXPRESSION) k += k.removeAt(k.size - 1).children
      while (!end()) junk()
      wrap(c, DECORATOR_CALL)
      var j = i; while (ws(j)) j++
      if (t[j].y != AT) {
        wrap(m, DECORATOR_LIST)
        if (txt(j) !in w("def class async")) return
      }
      while (i < j) k += lf(t[i++])
    }
    if (tx() == "async") eat()
    val c = tx() == "class"
    eat(); exp(IDENTIFIER)
    if (la == LPAR) { val a = mk(); brk(RPAR) { if (c) ar() else pa(true) }; wrap(a, if (c) ARGUMENT_LIST else PARAMETER_LIST) }
    else if (!c) k += err()
    if (la == ARROW) { eat(); ex() }
    hd(); wrap(m, if (c) CLASS_DECLARATION else FUNCTION_DECLARATION)
  }

  fun line() {
    simple()
    while (la == SEMICOLON) { eat(); if (!end()) simple() }
  }

  fun simple() {
    val m = mk()
    val y = when (tx()) {
      "pass" -> { eat(); PASS_STATEMENT }
      "break" -> { eat(); BREAK_STATEMENT }
      "continue" -> { eat(); CONTINUE_STATEMENT }
      "return" -> { eat(); if (!end()) el(); RETURN_STATEMENT }
      "raise" -> { eat(); if (!end()) ex(); if (tx() == "from") { eat(); ex() }; RAISE_STATEMENT }
      "del" -> { eat(); el(); DEL_STATEMENT }
      "assert" -> { eat(); ex(); if (la == COMMA) { eat(); ex() }; ASSERT_STATEMENT }
      "global", "nonlocal" -> { eat(); while (la == IDENTIFIER || la == COMMA) eat(); GLOBAL_STATEMENT }
      "import" -> { eat(); imps(); IMPORT_STATEMENT }
      "from" -> {
        eat()
        while (la == DOT || tx() == "...") eat()
        if (la == IDENTIFIER) dotted()
        if (tx() == "import") { eat(); if (la == LPAR) brk(RPAR, ::imp) else imps() } else k += err()
        FROM_IMPORT_STATEMENT
      }
      else -> {
        el()
        var s = m
        when {
          la == EQ -> { while (la == EQ) { tg(s); eat(); s = k.size; el() }; ASSIGNMENT_STATEMENT }
          la == COLON -> {
            tg(s); eat(); ex()
            if (la == EQ) { eat(); el(); ASSIGNMENT_STATEMENT } else TYPE_DECLARATION_STATEMENT
          }
          tx() in AUG -> { eat(); el(); AUG_ASSIGNMENT_STATEMENT }
          else -> EXPRESSION_STATEMENT
        }
      }
    }
    while (!end()) junk()
    k += SyntaxNode(STATEMENT_BREAK, pos(), pos(), src); wrap(m, y)
  }

  fun imps() { imp(); while (la == COMMA) { eat(); imp() } }
  fun imp(): Int {
    if (la == IDENTIFIER) dotted() else if (tx() == "*") eat() else k += err()
    if (tx() == "as") { eat(); exp(IDENTIFIER) }; return 0
  }

  fun dotted() {
    val m = mk()
    eat(); wrap(m, REFERENCE_EXPRESSION)
    while (la == DOT) { eat(); exp(IDENTIFIER); wrap(m, REFERENCE_EXPRESSION) }
  }

  fun tgn(n: SyntaxNode): SyntaxNode = when (n.type) {
    REFERENCE_EXPRESSION -> SyntaxNode(TARGET_EXPRESSION, n.startOffset, n.endOffset, src, n.children)
    TUPLE_EXPRESSION, PARENTHESIZED_EXPRESSION, LIST_LITERAL_EXPRESSION ->
      SyntaxNode(n.type, n.startOffset, n.endOffset, src, n.children.map(::tgn))
    else -> n
  }
  fun tg(s: Int) { for (x in s until k.size) k[x] = tgn(k[x]) }

  // [lv] >= 0: targets (for, as) at that precedence level
  fun el(lv: Int = -1) {
    val m = mk(); item(lv)
    if (la == COMMA) {
      while (la == COMMA) { eat(); if (sx()) item(lv) }
      wrap(m, TUPLE_EXPRESSION)
    }
    if (lv >= 0) tg(m)
  }
  fun tl() = el(4)
  fun asT() { if (tx() == "as") { eat(); val s = mk(); item(4); tg(s) } }

  fun item(lv: Int = -1): Int {
    if (tx() == "*" || tx() == "**") { eat(); bin(4) } else if (lv < 0) ex() else bin(lv)
    return 0
  }

  fun ex() {
    when (tx()) {
      "lambda" -> {
        eat()
        while (la != COLON && !end()) { if (la == COMMA) eat() else { val b = i; pa(false); if (i == b) break } }
        exp(COLON); ex(); return
      }
      "yield" -> { eat(); if (tx() == "from") eat(); if (sx()) el(); return }
    }
    val m = mk(); bin(0)
    if (tx() == "if") { eat(); bin(0); if (tx() == "else") { eat(); ex() } else k += err() }
    if (tx() == ":=") { eat(); ex(); wrap(m, BINARY_EXPRESSION) }
  }

  fun bin(lv: Int) {
    if (lv == 2) { if (tx() == "not") { eat(); bin(2) } else bin(3); return }
    if (lv == 10) { if (tx() in w("- + ~")) { eat(); bin(10) } else pw(); return }
    val m = mk(); bin(lv + 1)
    while (tx() in LV[lv]) {
      val v = tx(); eat()
      if (v == "not" && tx() == "in" || v == "is" && tx() == "not") eat()
      bin(lv + 1); wrap(m, BINARY_EXPRESSION)
    }
  }

  fun pw() {
    if (tx() == "await") eat()
    val m = mk(); at()
    while (true) when (la) {
      DOT -> { eat(); exp(IDENTIFIER); wrap(m, REFERENCE_EXPRESSION) }
      LPAR -> { val a = mk(); brk(RPAR, ::ar); wrap(a, ARGUMENT_LIST); wrap(m, CALL_EXPRESSION) }
      LBRACKET -> { brk(RBRACKET, ::sl); wrap(m, SUBSCRIPTION_EXPRESSION) }
      else -> break
    }
    if (tx() == "**") { eat(); bin(10); wrap(m, BINARY_EXPRESSION) }
  }

  fun at() {
    val m = mk(); val y = la
    when {
      y == IDENTIFIER -> { eat(); wrap(m, REFERENCE_EXPRESSION) }
      y == NUMBER || tx() in w("None True False ...") -> { eat(); wrap(m, LITERAL_EXPRESSION) }
      y in STR || y == FSTRING_START -> {
        while (la in STR || la == FSTRING_START) if (la == FSTRING_START) fs() else eat()
        wrap(m, STRING_LITERAL_EXPRESSION)
      }
      y == LPAR -> { val r = brk(RPAR) { item(); asT(); 0 }; wrap(m, if (r.has(9) && !r.has(2)) TUPLE_EXPRESSION else PARENTHESIZED_EXPRESSION) }
      y == LBRACKET -> { val r = brk(RBRACKET, ::item); wrap(m, if (r.has(2)) LIST_COMP_EXPRESSION else LIST_LITERAL_EXPRESSION) }
      y == LBRACE -> {
        val r = brk(RBRACE, ::de)
        wrap(m, if (r.has(12)) (if (r.has(2)) DICT_COMP_EXPRESSION else DICT_LITERAL_EXPRESSION)
        else if (r.has(2)) SET_COMP_EXPRESSION else SET_LITERAL_EXPRESSION)
      }
      else -> k += err()
    }
  }

  // result flags: 1 comma, 2 comprehension, 4 key/value, 8 empty
  fun brk(c: IElementType, f: () -> Int): Int {
    eat(); dp++; var r = 8; var need = false
    while (true) {
      val y = la
      if (y == c || y == EOF) break
      if (y == COMMA) { eat(); r = r or 1; need = false }
      else if (tx() == "for" || tx() == "async") { comp(); r = r or 2 }
      else if (need) junk()
      else { val b = i; r = r or f(); if (i == b) junk(); need = true }
      r = r and 7
    }
    if (la == EOF) { fl(); k += err() } else eat()
    dp--; return r
  }

  fun comp() {
    while (true) when (tx()) {
      "async" -> eat()
      "for" -> { eat(); tl(); if (tx() == "in") { eat(); bin(0) } else k += err() }
      "if" -> { eat(); bin(0) }
      else -> return
    }
  }

  fun kwa() { if (la == IDENTIFIER && ahead { la } == EQ) { eat(); eat() } }
  fun ar(): Int { kwa(); return item() }

  fun de(): Int {
    if (tx() == "*" || tx() == "**") { val v = tx(); eat(); bin(4); return if (v == "**") 4 else 0 }
    val m = mk(); ex()
    if (la != COLON) return 0
    eat(); ex(); wrap(m, KEY_VALUE_EXPRESSION); return 4
  }

  fun sl(): Int {
    val m = mk(); if (la != COLON) item()
    if (la == COLON) {
      while (la == COLON) { eat(); if (sx()) ex() }
      wrap(m, SLICE_ITEM)
    }
    return 0
  }

  fun pa(ann: Boolean): Int {
    val m = mk(); if (tx() in w("* ** /")) eat()
    if (la == IDENTIFIER) eat()
    if (ann && la == COLON) { eat(); ex() }
    if (la == EQ) { eat(); ex() }
    if (k.size > m) wrap(m, NAMED_PARAMETER); return 0
  }

  fun pat(): Int {
    p1(); while (tx() == "|") { eat(); p1() }
    if (tx() == "as") { eat(); exp(IDENTIFIER) }; return 0
  }

  fun p1() {
    val m = mk()
    when {
      la == LBRACKET -> { brk(RBRACKET, ::pat); wrap(m, SEQUENCE_PATTERN) }
      la == LPAR -> { brk(RPAR, ::pat); wrap(m, GROUP_PATTERN) }
      la == LBRACE -> { brk(RBRACE) { pat(); if (la == COLON) { eat(); pat() }; 0 }; wrap(m, MAPPING_PATTERN) }
      tx() == "*" || tx() == "**" -> { eat(); p1() }
      la == IDENTIFIER -> {
        dotted()
        if (la == LPAR) { val a = mk(); brk(RPAR) { kwa(); pat() }; wrap(a, PATTERN_ARGUMENT_LIST) }
      }
      else -> bin(8)
    }
  }

  fun fs() {
    val m = mk(); val e = t[i].l; k += lf(t[i++])
    while (i <= e) if (t[i].y == FSTRING_FRAGMENT_START) fr() else k += lf(t[i++])
    wrap(m, FSTRING_NODE)
  }

  fun fr() {
    val e = t[i].l; val sl = lim; k += lf(t[i++]); lim = e - 1; dp++
    if (la == EOF) k += err() else el()
    while (la != EOF) junk()
    fl(); dp--; lim = sl
    k += if (t[i].y == FSTRING_FRAGMENT_END) lf(t[i++]) else err()
  }
}
