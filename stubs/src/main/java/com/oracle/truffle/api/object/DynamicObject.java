/* Stand-in of the host compiler API, written from its callers in this project. */
package com.oracle.truffle.api.object;

/**
 * Empty and concrete here, unlike Truffle's DynamicObject, which is abstract and carries the
 * object's shape and properties.
 */
public class DynamicObject {
}
