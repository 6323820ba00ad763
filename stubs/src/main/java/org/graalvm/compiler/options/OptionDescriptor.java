/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.options;

/** Describes one option: its name, type, help and the key that holds it. */
public final class OptionDescriptor {
    private final String name;
    private final OptionType optionType;
    private final Class<?> optionValueType;
    private final String help;
    private final Class<?> declaringClass;
    private final String fieldName;
    private final OptionKey<?> optionKey;
    private final boolean deprecated;
    private final String deprecationMessage;

    private OptionDescriptor(String name, OptionType optionType, Class<?> optionValueType, String help, Class<?> declaringClass, String fieldName, OptionKey<?> optionKey, boolean deprecated,
                    String deprecationMessage) {
        this.name = name;
        this.optionType = optionType;
        this.optionValueType = optionValueType;
        this.help = help;
        this.declaringClass = declaringClass;
        this.fieldName = fieldName;
        this.optionKey = optionKey;
        this.deprecated = deprecated;
        this.deprecationMessage = deprecationMessage;
    }

    public static OptionDescriptor create(String name, OptionType optionType, Class<?> optionValueType, String help, Class<?> declaringClass, String fieldName, OptionKey<?> option,
                    boolean deprecated, String deprecationMessage) {
        OptionDescriptor descriptor = new OptionDescriptor(name, optionType, optionValueType, help, declaringClass, fieldName, option, deprecated, deprecationMessage);
        option.setDescriptor(descriptor);
        return descriptor;
    }

    public static OptionDescriptor create(String name, OptionType optionType, Class<?> optionValueType, String help, Class<?> declaringClass, String fieldName, OptionKey<?> option) {
        return create(name, optionType, optionValueType, help, declaringClass, fieldName, option, false, "");
    }

    public String getName() {
        return name;
    }

    public OptionType getOptionType() {
        return optionType;
    }

    public Class<?> getOptionValueType() {
        return optionValueType;
    }

    public String getHelp() {
        return help;
    }

    public Class<?> getDeclaringClass() {
        return declaringClass;
    }

    public String getFieldName() {
        return fieldName;
    }

    public OptionKey<?> getOptionKey() {
        return optionKey;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    public String getDeprecationMessage() {
        return deprecationMessage;
    }

    @Override
    public String toString() {
        return name;
    }
}
