/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.options;

public class EnumOptionKey<T extends Enum<T>> extends OptionKey<T> {
    private final Class<T> enumClass;

    @SuppressWarnings("unchecked")
    public EnumOptionKey(T defaultValue) {
        super(defaultValue);
        this.enumClass = (Class<T>) defaultValue.getDeclaringClass();
    }

    @Override
    public Object parse(String text) {
        try {
            return Enum.valueOf(enumClass, text);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("expected one of " + java.util.Arrays.toString(enumClass.getEnumConstants()));
        }
    }
}
