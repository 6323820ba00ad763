/*
 * Supplies the Truffle runtime with the class returned by UnsafeAccessClass.getUnsafeAccessClass
 * plus DynamicObject and Shape, as a fresh three-element array on every getTypes call.
 */
package com.oracle.graal.enterprise.truffletypes;

import com.oracle.truffle.api.object.DynamicObject;
import com.oracle.truffle.api.object.Shape;
import com.oracle.truffle.object.enterprise.UnsafeAccessClass;

import org.graalvm.compiler.truffle.runtime.TruffleTypes;

public final class TruffleTypeList implements TruffleTypes {

    @Override
    public Class<?>[] getTypes() {
        return new Class<?>[]{
                UnsafeAccessClass.getUnsafeAccessClass(),
                DynamicObject.class,
                Shape.class,
        };
    }
}
