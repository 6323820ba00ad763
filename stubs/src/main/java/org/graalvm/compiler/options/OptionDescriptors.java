/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.options;

/** A table of option descriptors; the host finds the tables through ServiceLoader. */
public interface OptionDescriptors extends Iterable<OptionDescriptor> {
    OptionDescriptor get(String value);
}
