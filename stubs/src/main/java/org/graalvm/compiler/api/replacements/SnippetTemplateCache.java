/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.api.replacements;

/** Templates of snippets that a backend registers once and finds again by their class. */
public interface SnippetTemplateCache {
}
