/*
 * An inline value class giving a bare string id its own type.
 */
package fleet.language.python

@JvmInline
value class PythonConsoleNotebookId(val id: String)
