/*
 * Maps Python token and element types to editor node aspects by registering, on an
 * AspectsRegistrar, one factory lambda per key built from an aspect id and a type. Whitespace,
 * comment, word, value and brace aspects are keyed by lexer tokens, while folding, indent guide
 * and presentation aspects are keyed by parser element types. Several element types are registered
 * under more than one aspect id, so one node can carry folding, guide and presentation data
 * together. The function only registers factories; the registrar decides when they run.
 */
package fleet.language.python

import fleet.ast.CommentNodeAspect
import fleet.ast.WhitespaceNodeAspect
import fleet.com.jetbrains.python.PyElementTypes
import fleet.com.jetbrains.python.PyTokenTypes
import fleet.com.jetbrains.python.psi.PyFileElementType
import fleet.frontend.lang.AspectsRegistrar
import fleet.frontend.lang.BraceNodeAspect
import fleet.frontend.lang.FoldableNodeAspect
import fleet.frontend.lang.NodeAspectKey
import fleet.frontend.lang.NodeIndentGuideAspect
import fleet.frontend.lang.PresentableNodeAspect
import fleet.frontend.lang.ValueNodeAspect
import fleet.frontend.lang.WordNodeAspect

/**
 * Must be called on the registrar before Python nodes are looked up, since it keeps no state of
 * its own and only adds entries.
 */
fun AspectsRegistrar.pythonNodeAspects() {
  // The five whitespace tokens each get a distinct constant, so line breaks, indentation changes
  // and plain spaces stay distinguishable rather than collapsing into one whitespace kind.
  register(NodeAspectKey(WhitespaceNodeAspect.Id, PyTokenTypes.LINE_BREAK)) { WhitespaceNodeAspect.LINE_BREAK }
  register(NodeAspectKey(WhitespaceNodeAspect.Id, PyTokenTypes.INDENT)) { WhitespaceNodeAspect.INDENT }
  register(NodeAspectKey(WhitespaceNodeAspect.Id, PyTokenTypes.DEDENT)) { WhitespaceNodeAspect.DEDENT }
  // STATEMENT_BREAK maps to ZERO_WIDTH, unlike the other whitespace tokens, which map to a
  // constant named after themselves.
  register(NodeAspectKey(WhitespaceNodeAspect.Id, PyTokenTypes.STATEMENT_BREAK)) { WhitespaceNodeAspect.ZERO_WIDTH }
  register(NodeAspectKey(WhitespaceNodeAspect.Id, PyTokenTypes.SPACE)) { WhitespaceNodeAspect.SPACE }

  // Python line comments are introduced by the hash character, which is passed as the single-line
  // prefix.
  register(NodeAspectKey(CommentNodeAspect, PyTokenTypes.END_OF_LINE_COMMENT)) { CommentNodeAspect.SingleLine("#") }
  register(NodeAspectKey(WordNodeAspect, PyTokenTypes.IDENTIFIER)) { WordNodeAspect.Regular }
  // In this function only these two quoted string token types are given the String value aspect.
  register(NodeAspectKey(ValueNodeAspect, PyTokenTypes.SINGLE_QUOTED_STRING)) { ValueNodeAspect.String }
  register(NodeAspectKey(ValueNodeAspect, PyTokenTypes.SINGLE_QUOTED_UNICODE)) { ValueNodeAspect.String }

  // Each opening token maps to Left and its closing partner to Right, four pairs in all.
  register(NodeAspectKey(BraceNodeAspect.Id, PyTokenTypes.LBRACE)) { BraceNodeAspect.Left }
  register(NodeAspectKey(BraceNodeAspect.Id, PyTokenTypes.RBRACE)) { BraceNodeAspect.Right }
  // f-string fragment delimiters are treated as braces alongside the ordinary bracket pairs.
  register(NodeAspectKey(BraceNodeAspect.Id, PyTokenTypes.FSTRING_FRAGMENT_START)) { BraceNodeAspect.Left }
  register(NodeAspectKey(BraceNodeAspect.Id, PyTokenTypes.FSTRING_FRAGMENT_END)) { BraceNodeAspect.Right }
  register(NodeAspectKey(BraceNodeAspect.Id, PyTokenTypes.LBRACKET)) { BraceNodeAspect.Left }
  register(NodeAspectKey(BraceNodeAspect.Id, PyTokenTypes.RBRACKET)) { BraceNodeAspect.Right }
  register(NodeAspectKey(BraceNodeAspect.Id, PyTokenTypes.LPAR)) { BraceNodeAspect.Left }
  register(NodeAspectKey(BraceNodeAspect.Id, PyTokenTypes.RPAR)) { BraceNodeAspect.Right }

  // The integer passed to PyFoldablePsiElement differs by construct: 0 for if, elif, while, for
  // and try parts, 1 for else, except, finally, with, match and case, and 2 for class and function
  // declarations.
  register(NodeAspectKey(FoldableNodeAspect.Id, PyElementTypes.IF_PART_IF)) { PyFoldablePsiElement(0) }
  register(NodeAspectKey(FoldableNodeAspect.Id, PyElementTypes.ELSE_PART)) { PyFoldablePsiElement(1) }
  register(NodeAspectKey(FoldableNodeAspect.Id, PyElementTypes.IF_PART_ELIF)) { PyFoldablePsiElement(0) }
  register(NodeAspectKey(FoldableNodeAspect.Id, PyElementTypes.WHILE_PART)) { PyFoldablePsiElement(0) }
  register(NodeAspectKey(FoldableNodeAspect.Id, PyElementTypes.FOR_PART)) { PyFoldablePsiElement(0) }
  register(NodeAspectKey(FoldableNodeAspect.Id, PyElementTypes.TRY_PART)) { PyFoldablePsiElement(0) }
  register(NodeAspectKey(FoldableNodeAspect.Id, PyElementTypes.EXCEPT_PART)) { PyFoldablePsiElement(1) }
  register(NodeAspectKey(FoldableNodeAspect.Id, PyElementTypes.FINALLY_PART)) { PyFoldablePsiElement(1) }
  register(NodeAspectKey(FoldableNodeAspect.Id, PyElementTypes.WITH_STATEMENT)) { PyFoldablePsiElement(1) }
  register(NodeAspectKey(FoldableNodeAspect.Id, PyElementTypes.CLASS_DECLARATION)) { PyFoldablePsiElement(2) }
  register(NodeAspectKey(FoldableNodeAspect.Id, PyElementTypes.FUNCTION_DECLARATION)) { PyFoldablePsiElement(2) }
  register(NodeAspectKey(FoldableNodeAspect.Id, PyElementTypes.MATCH_STATEMENT)) { PyFoldablePsiElement(1) }
  register(NodeAspectKey(FoldableNodeAspect.Id, PyElementTypes.CASE_CLAUSE)) { PyFoldablePsiElement(1) }
  // Statement lists, string literals and the file root each use their own dedicated folding object
  // instead of PyFoldablePsiElement.
  register(NodeAspectKey(FoldableNodeAspect.Id, PyElementTypes.STATEMENT_LIST)) { PyFoldableStatementList }
  register(NodeAspectKey(FoldableNodeAspect.Id, PyElementTypes.STRING_LITERAL_EXPRESSION)) { PyFoldableStringLiteral }
  // The file element type is keyed by its INSTANCE object rather than a PyElementTypes constant.
  register(NodeAspectKey(FoldableNodeAspect.Id, PyFileElementType.INSTANCE)) { PyRootFoldingsBlock }
  // Every element type in FOLDABLE_COLLECTIONS_LITERALS gets the same PyFoldableCollection object,
  // so adding a type to that list registers its folding here without editing this function.
  for (ft in PyFoldableCollection.FOLDABLE_COLLECTIONS_LITERALS) {
    register(NodeAspectKey(FoldableNodeAspect.Id, ft)) { PyFoldableCollection }
  }
  // Bracketed expressions, comprehensions, patterns, imports, statement lists and with statements
  // use the Regular guide.
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.WITH_STATEMENT)) { NodeIndentGuideAspect.Regular }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.STATEMENT_LIST)) { NodeIndentGuideAspect.Regular }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.PARENTHESIZED_EXPRESSION)) { NodeIndentGuideAspect.Regular }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.SET_LITERAL_EXPRESSION)) { NodeIndentGuideAspect.Regular }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.LIST_LITERAL_EXPRESSION)) { NodeIndentGuideAspect.Regular }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.DICT_LITERAL_EXPRESSION)) { NodeIndentGuideAspect.Regular }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.TUPLE_EXPRESSION)) { NodeIndentGuideAspect.Regular }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.ARGUMENT_LIST)) { NodeIndentGuideAspect.Regular }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.PARAMETER_LIST)) { NodeIndentGuideAspect.Regular }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.LIST_COMP_EXPRESSION)) { NodeIndentGuideAspect.Regular }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.SET_COMP_EXPRESSION)) { NodeIndentGuideAspect.Regular }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.DICT_COMP_EXPRESSION)) { NodeIndentGuideAspect.Regular }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.FROM_IMPORT_STATEMENT)) { NodeIndentGuideAspect.Regular }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.SEQUENCE_PATTERN)) { NodeIndentGuideAspect.Regular }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.PATTERN_ARGUMENT_LIST)) { NodeIndentGuideAspect.Regular }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.GROUP_PATTERN)) { NodeIndentGuideAspect.Regular }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.MAPPING_PATTERN)) { NodeIndentGuideAspect.Regular }
  // Class declarations, function declarations and target expressions use the Declaration guide
  // instead of Regular.
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.CLASS_DECLARATION)) { NodeIndentGuideAspect.Declaration }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.FUNCTION_DECLARATION)) { NodeIndentGuideAspect.Declaration }
  register(NodeAspectKey(NodeIndentGuideAspect.Id, PyElementTypes.TARGET_EXPRESSION)) { NodeIndentGuideAspect.Declaration }

  // The same three types given Declaration guides above each receive their own presentation
  // object.
  register(NodeAspectKey(PresentableNodeAspect.Id, PyElementTypes.CLASS_DECLARATION)) { PythonClassPresentation }
  register(NodeAspectKey(PresentableNodeAspect.Id, PyElementTypes.FUNCTION_DECLARATION)) { PythonFunctionPresentation }
  register(NodeAspectKey(PresentableNodeAspect.Id, PyElementTypes.TARGET_EXPRESSION)) { PythonTargetExpressionPresentation }
}
