/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.options;

/** A key for an option; its value lives in an {@link OptionValues}. */
public class OptionKey<T> {
    private final T defaultValue;
    private OptionDescriptor descriptor;

    public OptionKey(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public final T getDefaultValue() {
        return defaultValue;
    }

    final void setDescriptor(OptionDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public final String getName() {
        return descriptor == null ? super.toString() : descriptor.getName();
    }

    @SuppressWarnings("unchecked")
    public T getValue(OptionValues values) {
        return (T) values.get(this);
    }

    /** Turns the text of a value given by name into a value of this key's type. */
    public Object parse(String text) {
        Class<?> type = descriptor.getOptionValueType();
        try {
            if (type == Boolean.class) {
                if (!text.equals("true") && !text.equals("false")) {
                    throw new IllegalArgumentException("expected true or false");
                }
                return Boolean.valueOf(text);
            } else if (type == Integer.class) {
                return Integer.valueOf(text);
            } else if (type == Long.class) {
                return Long.valueOf(text);
            } else if (type == Double.class) {
                return Double.valueOf(text);
            } else if (type == Float.class) {
                return Float.valueOf(text);
            } else if (type == String.class) {
                return text;
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("expected a value of type " + type.getSimpleName());
        }
        throw new IllegalArgumentException("options of type " + type.getName() + " cannot be set by name");
    }

    @Override
    public String toString() {
        return getName();
    }
}
