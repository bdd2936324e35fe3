/*
 * Builds two lazily created sets of Python indentation rules that differ only in where a block
 * opened by a trailing colon ends: one set closes it before the next non-blank leaf after the
 * colon's parent, the other leaves that end unset. Each rule pairs a start test on a token with an
 * end usually found through lastRightSibling. Most bracket rules come in pairs keyed on whether
 * content follows the opening bracket on its line: if it does, the contents align to the bracket;
 * otherwise an inner collapsable region and an outer region at the current indent are used. The
 * private helpers scan tokens to the right and stop at a newline.
 */
package fleet.language.python

import boringFormatter.indenter.indentingRules
import boringFormatter.lastRightSibling
import boringFormatter.nextToken
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.lastLeaf
import fleet.com.jetbrains.lang.syntax.leafRight
import fleet.com.jetbrains.python.PyElementTypes
import fleet.com.jetbrains.python.PyTokenTypes

val PyIndentingFormatingRulesSet by lazy { pyIndentingRulesSet(false) }

val PyIndentingNewLineRulesSet by lazy { pyIndentingRulesSet(true) }

/**
 * newLineRule is read only by the colon rule, where true leaves its end unset.
 */
private fun pyIndentingRulesSet(newLineRule: Boolean) = indentingRules {
    rule("py:colon-in-statement") {
        startsAt {
            // A colon opens a block only when nothing but blanks or a comment follows it on its
            // line: for 'if x:  # note' the scan reaches the comment and returns null, so the rule
            // starts, while 'if x: pass' finds 'pass' and does not.
            type == PyTokenTypes.COLON && parent()?.type != PyElementTypes.SLICE_ITEM && // ignore "slice items" inside [], like foo[1:2]
                nextNonWsNonCommentTokenOnThisLine(this) == null
        }
        endsBefore {
            if (newLineRule) null else parent()?.nextNonWSLeaf() // to take in consideration statements after ':'
        }
        // Greedy is fixed on here, unlike py:statement where it depends on a trailing backslash.
        greedy { true }
    }

    rule("py:par-align") {
        startsAt {
            // For '(a,' with 'a' on the same line, the contents align to the paren; a paren
            // followed only by blanks before the newline is handled by py:inner-parenth instead.
            type == PyTokenTypes.LPAR && hasNonemptyTokenOnThisLine(this)
        }
        endsAfter { lastRightSibling(this, PyTokenTypes.RPAR) }
        indentType = alignment
    }

    rule("py:brace-align") {
        startsAt {
            type == PyTokenTypes.LBRACE && hasNonemptyTokenOnThisLine(this)
        }
        endsAfter { lastRightSibling(this, PyTokenTypes.RBRACE) }
        indentType = alignment
    }

    rule("py:bracket-align") {
        startsAt {
            type == PyTokenTypes.LBRACKET && hasNonemptyTokenOnThisLine(this)
        }
        endsAfter { lastRightSibling(this, PyTokenTypes.RBRACKET) }
        indentType = alignment
    }

    // Paired with py:outer-brace: a '{' ending its line starts both, this one at the brace and
    // ending before '}', the outer one before the brace and ending after '}' at the current
    // indent.
    rule("py:inner-brace") {
        startsAt {
            type == PyTokenTypes.LBRACE && !hasNonemptyTokenOnThisLine(this)
        }
        endsBefore { lastRightSibling(this, PyTokenTypes.RBRACE) }
        collapsable = true
    }

    rule("py:outer-brace") {
        startsBeforeToken {
            type == PyTokenTypes.LBRACE && !hasNonemptyTokenOnThisLine(this)
        }
        endsAfter { lastRightSibling(this, PyTokenTypes.RBRACE) }
        indentType = current
    }

    rule("py:brace-list-align") {
        startsAt {
            // Matches '(' of a def's parameter list when its very next sibling is a named
            // parameter on the same line, as in 'def f(a,'.
            type == PyTokenTypes.LPAR &&
                parent()?.type == PyElementTypes.PARAMETER_LIST &&
                parent()?.parent()?.type == PyElementTypes.FUNCTION_DECLARATION &&
                nextSibling()?.let { next ->
                    next.type == PyElementTypes.NAMED_PARAMETER && areOnSameLine(this, next)
                } == true
        }
        endsBefore { lastRightSibling(this, PyTokenTypes.RPAR) } // ')' itself should outdent
        indentType = alignment
    }

    rule("py:parameter-list-align") {
        startsAt {
            // Same start test, end and indent type as py:brace-list-align.
            type == PyTokenTypes.LPAR &&
                parent()?.type == PyElementTypes.PARAMETER_LIST &&
                parent()?.parent()?.type == PyElementTypes.FUNCTION_DECLARATION &&
                nextSibling()?.let { next ->
                    next.type == PyElementTypes.NAMED_PARAMETER && areOnSameLine(this, next)
                } == true
        }
        endsBefore { lastRightSibling(this, PyTokenTypes.RPAR) } // ')' itself should outdent
        indentType = alignment
    }

    rule("py:parameter-list-no-align") {
        startsAt {
            // Skips blank siblings, so it also matches 'def f(' followed by a newline and then the
            // first parameter; those parameters get a double indent.
            type == PyTokenTypes.LPAR &&
                parent()?.type == PyElementTypes.PARAMETER_LIST &&
                parent()?.parent()?.type == PyElementTypes.FUNCTION_DECLARATION &&
                nextSiblingSkipPyWhitespaces()?.let { next -> next.type == PyElementTypes.NAMED_PARAMETER } == true
        }
        endsBefore { lastRightSibling(this, PyTokenTypes.RPAR) } // ')' itself should outdent
        indentType = double
    }

    rule("py:pattern arg list align") {
        startsAt {
            type == PyTokenTypes.LPAR &&
                parent()?.let {
                    // Covers class patterns in match statements such as 'case Point(x,' and
                    // parenthesised group patterns.
                    it.type == PyElementTypes.PATTERN_ARGUMENT_LIST || it.type == PyElementTypes.GROUP_PATTERN
                } == true &&
                nextSiblingSkipPyWhitespaces()?.let {
                    it.type != PyTokenTypes.RPAR && // if the paren is empty
                        areOnSameLine(this, it)
                } == true
        }
        endsBefore { lastRightSibling(this, PyTokenTypes.RPAR) } // ')' itself should outdent
        indentType = alignment
    }

    rule("py:inner-parenth") {
        startsAt {
            type == PyTokenTypes.LPAR && !hasNonemptyTokenOnThisLine(this)
        }
        endsBefore { lastRightSibling(this, PyTokenTypes.RPAR) } // ')' itself should outdent
        collapsable = true
    }

    rule("py:outer-brackets") {
        startsBeforeToken {
            type == PyTokenTypes.LBRACKET && !hasNonemptyTokenOnThisLine(this)
        }
        endsAfter { lastRightSibling(this, PyTokenTypes.RBRACKET) }
        indentType = current
    }

    rule("py:inner-brackets") {
        startsAt {
            type == PyTokenTypes.LBRACKET && !hasNonemptyTokenOnThisLine(this)
        }
        endsBefore { lastRightSibling(this, PyTokenTypes.RBRACKET) } // ']' itself should outdent
        collapsable = true
    }

    rule("py:statement") {
        startsAt {
            isSingleLineStatement(type)
        }
        // A statement whose last non-blank leaf ends in a backslash, such as 'x = 1 + \',
        // continues on the next line, so the rule turns greedy.
        greedy { lastLeaf()?.skipLeftBlankNodes()?.text?.endsWith('\\') == true }
        endsAfter { this }
        collapsable = true
    }
}

private fun hasNonemptyTokenOnThisLine(node: SyntaxNode) = node.nextNonemptySiblingOnTheLine() != null

/**
 * Starts from the next sibling, never this node, and returns the first one with non-blank text, or
 * null once siblings run out.
 */
private fun SyntaxNode.nextSiblingSkipPyWhitespaces(): SyntaxNode? {
    var res = this
    do {
        res = res.nextSibling() ?: return null
    } while (res.text.isBlank())
    return res
}

/**
 * Walks leaves rightward across lines until one has non-blank text; null if none remains.
 */
private fun SyntaxNode.nextNonWSLeaf() = generateSequence(leafRight()) { it.leafRight() }.find { it.text.isNotBlank() }

/**
 * Recurses leaf by leaf: a leaf containing a newline or an end-of-line comment ends the search
 * with null, and a blank leaf is skipped.
 */
private fun nextNonWsNonCommentTokenOnThisLine(node: SyntaxNode): SyntaxNode? =
    node.leafRight()?.let {
        if (it.text.contains('\n')) {
            null
        } else if (it.type == PyTokenTypes.END_OF_LINE_COMMENT) {
            null
        } else if (it.text.isNotBlank()) {
            it
        } else {
            nextNonWsNonCommentTokenOnThisLine(it)
        }
    }

/**
 * Same rightward walk over nextToken, but comments count as content since only blank and
 * newline-bearing tokens are checked.
 */
private fun SyntaxNode.nextNonemptySiblingOnTheLine(): SyntaxNode? = nextToken()?.let {
    when {
        it.text.contains('\n') -> null
        it.text.isBlank() -> it.nextNonemptySiblingOnTheLine()
        else -> it
    }
}
