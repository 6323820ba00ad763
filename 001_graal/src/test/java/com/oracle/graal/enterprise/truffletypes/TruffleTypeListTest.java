/*
 * Checks that a service lookup of TruffleTypes finds the TruffleTypeList provider. Its types must
 * be UnsafeAccessClass, DynamicObject and Shape, in that order, and each getTypes call must return
 * a fresh array.
 */
package com.oracle.graal.enterprise.truffletypes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.util.ServiceLoader;

import org.graalvm.compiler.truffle.runtime.TruffleTypes;
import org.junit.jupiter.api.Test;

import com.oracle.truffle.api.object.DynamicObject;
import com.oracle.truffle.api.object.Shape;
import com.oracle.truffle.object.enterprise.UnsafeAccessClass;

public class TruffleTypeListTest {

    @Test
    public void hostFindsTypeListThroughServiceLoader() {
        TruffleTypes types = ServiceLoader.load(TruffleTypes.class).stream().map(ServiceLoader.Provider::get).filter(t -> t instanceof TruffleTypeList).findFirst().orElseThrow();
        assertArrayEquals(new Class<?>[]{UnsafeAccessClass.class, DynamicObject.class, Shape.class}, types.getTypes());
        // assertNotSame compares references, so two calls must never share one array.
        assertNotSame(types.getTypes(), types.getTypes());
    }
}
