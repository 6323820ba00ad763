/*
 * Reads java.lang.String constants at compile time through the VM's constant reflection, handling
 * both the char[] layout and the byte[] layout that has a coder. The constructor looks up the
 * value, coder and COMPACT_STRINGS fields once. getCoder, getLength, readArray and readChars then
 * use those fields to give the length and content of constant strings. The static helpers read and
 * write UTF16 chars packed two bytes each into byte arrays.
 */
package com.oracle.graal.enterprise.stringopt;

import java.util.Arrays;

import jdk.vm.ci.meta.ConstantReflectionProvider;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.compiler.core.common.type.ObjectStamp;
import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.core.common.type.TypeReference;

public final class StringConstantReader {
    private final ConstantReflectionProvider constantReflection;
    private final ResolvedJavaType stringType;
    /**
     * Component type of the value array, byte or char, depending on the layout found.
     */
    private final ResolvedJavaType elementType;
    private final ResolvedJavaField valueField;
    private final ResolvedJavaField coderField;
    private final ResolvedJavaField compactStringsField;
    /**
     * True when a coder field exists, which is taken to mean that value is a byte array.
     */
    private final boolean compact;
    private final ObjectStamp stringStamp;

    public ResolvedJavaType getStringType() {
        return stringType;
    }

    public ResolvedJavaType getElementType() {
        return elementType;
    }

    public ResolvedJavaField getValueField() {
        return valueField;
    }

    public ResolvedJavaField getCoderField() {
        return coderField;
    }

    public boolean isCompact() {
        return compact;
    }

    /**
     * True for the byte[] layout with a coder while the runtime's COMPACT_STRINGS is on. With it
     * off every string is UTF16, as in getCoder.
     */
    public boolean isCompactStrings() {
        // COMPACT_STRINGS is static, hence the null receiver; the char layout or a missing field
        // gives false before any read.
        return compact && compactStringsField != null && constantReflection.readFieldValue(compactStringsField, null).asBoolean();
    }

    public ObjectStamp getStringStamp() {
        return stringStamp;
    }

    public StringConstantReader(MetaAccessProvider metaAccess, ConstantReflectionProvider providers) {
        this.constantReflection = providers;
        this.stringType = metaAccess.lookupJavaType(String.class);
        ResolvedJavaField[] declaredFields = stringType.getInstanceFields(false);
        ResolvedJavaField found = null;
        ResolvedJavaField foundCoder = null;
        ResolvedJavaField foundcompactStrings = null;
        ResolvedJavaType byteOrChar = null;
        // The scan stops once both value and coder are found; on a layout without coder it runs
        // through every field.
        for (ResolvedJavaField field : declaredFields) {
            String name = field.getName();
            if (name.equals("value")) {
                found = field;
                byteOrChar = field.getType().resolve(stringType).getElementalType();
            }
            if (name.equals("coder")) {
                foundCoder = field;
            }
            if (foundCoder != null && found != null) {
                break;
            }
        }

        ResolvedJavaField[] staticFields = stringType.getStaticFields();
        for (ResolvedJavaField field : staticFields) {
            if (field.getName().equals("COMPACT_STRINGS")) {
                foundcompactStrings = field;
                break;
            }
        }
        assert found != null : "Unable to find field String.value " + Arrays.toString(declaredFields);
        valueField = found;
        coderField = foundCoder;
        compactStringsField = foundcompactStrings;
        elementType = byteOrChar;
        compact = foundCoder != null;

        stringStamp = StampFactory.object(TypeReference.createWithoutAssumptions(stringType));

        assert valueField != null;
    }

    /**
     * Length in chars is the array length shifted right by the coder. For a 10-byte value, coder 0
     * gives 10 and coder 1 gives 5; the char layout always has coder 0. A null constant gives -1.
     */
    public int getLength(JavaConstant constant) {
        if (constant.isNull()) {
            return -1;
        }
        JavaConstant value = constantReflection.readFieldValue(valueField, constant);
        return constantReflection.readArrayLength(value).intValue() >> getCoder(constant);
    }

    /**
     * Returns 0 when COMPACT_STRINGS is absent, and 1 when it is off. Otherwise it returns the
     * string's own coder field, or 0 for a null constant.
     */
    public byte getCoder(JavaConstant constant) {
        if (compactStringsField != null) {
            JavaConstant compactStrings = constantReflection.readFieldValue(compactStringsField, constant);
            if (compactStrings.asBoolean()) {
                if (constant.isNull()) {
                    return 0;
                }
                JavaConstant coder = constantReflection.readFieldValue(coderField, constant);
                return ((byte) coder.asInt());
            } else {
                // It's UTF16
                return 1;
            }
        }
        return 0;
    }

    /**
     * Copies the constant's value array, one element at a time, into a new host array: byte[] for
     * the coder layout, char[] otherwise.
     */
    public Object readArray(JavaConstant constant) {
        JavaConstant values = constantReflection.readFieldValue(valueField, constant);
        int length = constantReflection.readArrayLength(values);
        if (compact) {
            byte[] value = new byte[length];
            for (int index = 0; index < length; index++) {
                value[index] = (byte) constantReflection.readArrayElement(values, index).asInt();
            }
            return value;
        }
        char[] value = new char[length];
        for (int index = 0; index < length; index++) {
            value[index] = (char) constantReflection.readArrayElement(values, index).asInt();
        }
        return value;
    }

    // UTF16 chars are stored low byte first
    public static final int BYTE_SHIFT_LOW = 0;
    public static final int BYTE_SHIFT_HIGH = 8;

    public static int charCount(byte[] value) {
        return value.length >> 1;
    }

    /**
     * Writes c as two bytes at byte offset 2*index, low byte first. For example, c = 0x1234 at
     * index 1 gives val[2] = 0x34 and val[3] = 0x12. index must be below charCount(val).
     */
    static void putChar(byte[] val, int index, int c) {
        assert index >= 0 && index < charCount(val) : "Trusted caller missed bounds check";
        index <<= 1;
        val[index++] = (byte) (c >> BYTE_SHIFT_LOW);
        val[index] = (byte) (c >> BYTE_SHIFT_HIGH);
    }

    /**
     * Inverse of putChar. Masking each byte with 0xff stops sign extension from spilling into the
     * other byte.
     */
    public static char getChar(byte[] val, int index) {
        assert index >= 0 && index < charCount(val) : "Trusted caller missed bounds check";
        index <<= 1;
        return (char) (((val[index++] & 0xff) << BYTE_SHIFT_LOW) | ((val[index] & 0xff) << BYTE_SHIFT_HIGH));
    }

    /**
     * Always returns chars. A char array is returned directly. With coder 0, bytes are widened as
     * unsigned, so byte -1 becomes char 255. Otherwise bytes are paired through getChar, so 6
     * bytes give 3 chars.
     */
    public char[] readChars(JavaConstant constant) {
        byte coder = getCoder(constant);
        Object data = readArray(constant);
        if (data instanceof char[]) {
            return (char[]) data;
        }
        byte[] bytes = (byte[]) data;
        if (coder == 0) {
            char[] chars = new char[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                chars[i] = (char) (bytes[i] & 0xff);
            }
            return chars;
        }
        char[] chars = new char[bytes.length / 2];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = getChar(bytes, i);
        }
        return chars;
    }
}
