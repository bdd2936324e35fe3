/*
 * Helpers for walking a Python syntax tree: they sort node types into statement kinds, test
 * whether two nodes share a line by scanning the tokens between them for a LINE_BREAK, skip blank
 * leaves to the left, and climb parent links to find a containing statement or a matching
 * ancestor. findParentOfType is built on findParent, while getIdentifier and getDecorators look
 * only at direct children. The functions keep no state, so they can be called in any order.
 */
package fleet.language.python

import boringFormatter.nextToken

import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.ancestors
import fleet.com.jetbrains.lang.syntax.children
import fleet.com.jetbrains.lang.syntax.leafLeft
import fleet.com.jetbrains.lang.syntax.next
import fleet.com.jetbrains.python.PyElementTypes.*
import fleet.com.jetbrains.python.PyTokenTypes.*
import fleet.com.jetbrains.python.psi.PyElementType
import fleet.com.jetbrains.python.psi.PyFileElementType

/**
 * Any single-line kind counts, plus the compound kinds named here; every type not listed returns
 * false.
 */
internal fun SyntaxNode.isStatement(): Boolean = isSingleLineStatement(type)
                                                 || type == FOR_STATEMENT
                                                 || type == IF_STATEMENT
                                                 || type == WHILE_STATEMENT
                                                 || type == TYPE_DECLARATION_STATEMENT
                                                 || type == TRY_EXCEPT_STATEMENT
                                                 || type == WITH_STATEMENT

/**
 * Takes Any so a raw type value can be passed, and matches by plain equality against the listed
 * statement types.
 */
internal fun isSingleLineStatement(type: Any) = type == EXPRESSION_STATEMENT
                                                || type == ASSIGNMENT_STATEMENT
                                                || type == AUG_ASSIGNMENT_STATEMENT
                                                || type == RETURN_STATEMENT
                                                || type == GLOBAL_STATEMENT
                                                || type == ASSERT_STATEMENT
                                                || type == BREAK_STATEMENT
                                                || type == CONTINUE_STATEMENT
                                                || type == DEL_STATEMENT
                                                || type == EXEC_STATEMENT
                                                || type == PASS_STATEMENT
                                                || type == PRINT_STATEMENT
                                                || type == RAISE_STATEMENT

/**
 * Nodes that touch (first ends exactly where second starts) are on one line without scanning;
 * otherwise tokens are walked from the one after first until second, and any LINE_BREAK met on the
 * way gives false.
 */
internal fun areOnSameLine(first: SyntaxNode, second: SyntaxNode): Boolean {
  if (first.endOffset == second.startOffset) return true
  var next = first.nextToken()
         ?: throw Exception("areOnSameLine error")
  while (next != second) {
    if (next.type == LINE_BREAK) return false
    // Running out of tokens before reaching second throws, so second must come after first in the
    // same tree.
    next = next.next() ?: throw Exception("areOnSameLine error")
  }
  return true
}

internal fun SyntaxNode.skipLeftBlankNodes(): SyntaxNode? {
  var result = this
  // Steps left one leaf at a time while the text is empty or whitespace; returns the node itself
  // if it is already non-blank, or null when no non-blank leaf lies to the left.
  while (result.text.isBlank()) {
    result = result.leafLeft() ?: return null
  }
  return result
}

internal fun SyntaxNode.findContainingStatement(): SyntaxNode? {
  // Self is excluded, so for a statement node this gives its enclosing statement. The first
  // ancestor whose parent is a statement list or the file root is a statement inside a block or at
  // top level; null if there is none.
  return ancestors(includeSelf = false)
    .find { it.parent()?.type == STATEMENT_LIST || it.parent()?.type == PyFileElementType.INSTANCE }
}

internal fun SyntaxNode.getIdentifier(): SyntaxNode? {
  return this.children.find { it.type == IDENTIFIER }
}

internal fun SyntaxNode.findParent(cond: (SyntaxNode) -> Boolean): SyntaxNode? {
  // The search starts at the parent, so the node itself is never tested; null is returned once the
  // root is passed.
  var node = this.parent()
  while (node != null) {
    if (cond(node)) {
      return node
    }
    node = node.parent()
  }
  return null
}

internal fun SyntaxNode.findParentOfType(type: PyElementType): SyntaxNode? {
  return findParent { it.type == type }
}

/**
 * Only DECORATOR_CALL children of the first direct DECORATOR_LIST child are returned; a node
 * without that list gives an empty list.
 */
internal fun SyntaxNode.getDecorators(): List<SyntaxNode> = this.children.find { it.type == DECORATOR_LIST }?.children?.filter { it.type == DECORATOR_CALL }?.toList() ?: emptyList()
