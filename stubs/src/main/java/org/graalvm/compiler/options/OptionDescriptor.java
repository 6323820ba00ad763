/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.options;

/** Describes one option: its name, type, help and the key that holds it. */
public final class OptionDescriptor {
    private final String name;
    private final Class<?> optionValueType;
    private final String help;
    private final OptionKey<?> optionKey;

    private OptionDescriptor(String name, Class<?> optionValueType, String help, OptionKey<?> optionKey) {
        this.name = name;
        this.optionValueType = optionValueType;
        this.help = help;
        this.optionKey = optionKey;
    }

    public static OptionDescriptor create(String name, OptionType optionType, Class<?> optionValueType, String help, Class<?> declaringClass, String fieldName, OptionKey<?> option,
                    boolean deprecated, String deprecationMessage) {
        // The option type, declaring class, field name and deprecation arguments are dropped here,
        // unlike the host, which keeps them for its getters.
        OptionDescriptor descriptor = new OptionDescriptor(name, optionValueType, help, option);
        option.setDescriptor(descriptor);
        return descriptor;
    }

    public static OptionDescriptor create(String name, OptionType optionType, Class<?> optionValueType, String help, Class<?> declaringClass, String fieldName, OptionKey<?> option) {
        return create(name, optionType, optionValueType, help, declaringClass, fieldName, option, false, "");
    }

    public String getName() {
        return name;
    }

    public Class<?> getOptionValueType() {
        return optionValueType;
    }

    public String getHelp() {
        return help;
    }

    public OptionKey<?> getOptionKey() {
        return optionKey;
    }

    @Override
    public String toString() {
        return name;
    }
}
