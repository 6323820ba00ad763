/*
 * A JVMCI Constant for whole vectors. The lane array is copied on the way in and out, equality and
 * hashing go lane by lane, and static helpers build broadcasts, wrap lanes into a ConstantNode
 * with one stamp per lane, and test for all-ones. Lowering uses the uniformity and default-value
 * checks.
 */
package com.oracle.graal.enterprise.vectorplugins;

import java.util.Arrays;

import jdk.vm.ci.code.CodeUtil;
import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.PrimitiveConstant;

import org.graalvm.compiler.core.common.type.IntegerStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.nodes.ConstantNode;

/**
 * A constant vector: one constant per lane, lane 0 first.
 */
public final class VectorConstant implements Constant {
    private final Constant[] elements;

    public VectorConstant(Constant[] elements) {
        // Copied so that later writes to the caller's array cannot change this constant.
        this.elements = elements.clone();
    }

    /**
     * A vector of {@code length} lanes that all hold {@code element}.
     */
    public static VectorConstant broadcast(Constant element, int length) {
        Constant[] elements = new Constant[length];
        // Every lane refers to the same element object. A length of 0 gives an empty constant, for
        // which isUniform and isDefaultForKind both return true.
        Arrays.fill(elements, element);
        return new VectorConstant(elements);
    }

    /**
     * A constant node of {@code length} lanes that all hold {@code element}.
     */
    public static ConstantNode createNode(JavaConstant element, int length) {
        JavaConstant[] elements = new JavaConstant[length];
        Arrays.fill(elements, element);
        return createNode(elements);
    }

    /**
     * A constant node of the given lanes, each with the stamp of its constant.
     */
    public static ConstantNode createNode(JavaConstant[] elements) {
        Stamp[] stamps = new Stamp[elements.length];
        for (int i = 0; i < elements.length; i++) {
            JavaKind kind = elements[i].getJavaKind();
            // An integer lane keeps the width of its kind, e.g. 8 bits for a byte constant.
            stamps[i] = kind.isNumericInteger() ? IntegerStamp.createConstant(kind.getBitCount(), CodeUtil.signExtend(elements[i].asLong(), kind.getBitCount()))
                            : StampFactory.forConstant(elements[i]);
        }
        return new ConstantNode(new VectorConstant(elements), new VectorStamp(stamps));
    }

    /**
     * True for a vector whose lanes are primitive constants with every bit set, e.g. the byte -1
     * or the char 0xFFFF.
     */
    public static boolean isAllOnes(Constant constant) {
        // Non-vector constants, and vectors with any non-primitive lane such as an object, are
        // never all-ones.
        if (!(constant instanceof VectorConstant)) {
            return false;
        }
        for (Constant element : ((VectorConstant) constant).elements) {
            if (!(element instanceof PrimitiveConstant)) {
                return false;
            }
            PrimitiveConstant primitive = (PrimitiveConstant) element;
            // The mask covers only the lane's width. Example: for a short lane CodeUtil.mask(16)
            // is 0xFFFF, so -1 passes and 0x7FFF fails.
            long mask = CodeUtil.mask(primitive.getJavaKind().getBitCount());
            if ((rawBits(primitive) & mask) != mask) {
                return false;
            }
        }
        return true;
    }

    /**
     * The bits of a primitive constant as they sit in a lane; floating-point values keep their
     * NaN payload.
     */
    static long rawBits(PrimitiveConstant constant) {
        // Float and double lanes are read as raw bit patterns. Example: a float whose raw bits are
        // 0xFFFFFFFF is a NaN and counts as all ones for its 32-bit lane.
        if (constant.getJavaKind() == JavaKind.Float) {
            return Float.floatToRawIntBits(constant.asFloat());
        } else if (constant.getJavaKind() == JavaKind.Double) {
            return Double.doubleToRawLongBits(constant.asDouble());
        }
        // Any bits above the lane width are cut off by the mask in isAllOnes.
        return constant.asLong();
    }

    public int getLength() {
        return elements.length;
    }

    public Constant getElement(int index) {
        return elements[index];
    }

    public Constant[] getElements() {
        // Returns a copy; getElement reads one lane without copying.
        return elements.clone();
    }

    /**
     * True when every lane holds the same constant.
     */
    public boolean isUniform() {
        for (Constant element : elements) {
            // Compares with equals, so two distinct but equal constant objects count as the same
            // lane value.
            if (!element.equals(elements[0])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isDefaultForKind() {
        // True only when every lane is its kind's default, such as all int 0; ValueLowering keeps
        // such vectors as constants.
        for (Constant element : elements) {
            if (!element.isDefaultForKind()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toValueString() {
        // Example: int lanes 1, 2 and 3 render as <1, 2, 3>, and toString puts vector in front.
        StringBuilder sb = new StringBuilder("<");
        for (int i = 0; i < elements.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(elements[i].toValueString());
        }
        return sb.append('>').toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Compares lane by lane, which keeps equals consistent with hashCode below.
        return obj instanceof VectorConstant && Arrays.equals(elements, ((VectorConstant) obj).elements);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(elements);
    }

    @Override
    public String toString() {
        return "vector" + toValueString();
    }
}
