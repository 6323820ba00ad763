/*
 * Exposes the single BouncyCastleIntrinsics option to the option system: get finds its descriptor
 * by name, and the iterator yields just that one descriptor.
 */
package com.oracle.graal.vector.replacements;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.graalvm.compiler.options.OptionDescriptor;
import org.graalvm.compiler.options.OptionDescriptors;
import org.graalvm.compiler.options.OptionType;

/**
 * Option descriptors for {@link BouncyCastleIntrinsics.Options}.
 */
public class BouncyCastleOptionDescriptors implements OptionDescriptors {
    @Override
    public OptionDescriptor get(String value) {
        switch (value) {
            // Describes a Debug-type Boolean option whose default comes from the OptionKey in
            // BouncyCastleIntrinsics.Options.
            case "BouncyCastleIntrinsics": return OptionDescriptor.create("BouncyCastleIntrinsics", OptionType.Debug, Boolean.class, "Enable native intrinsics for BouncyCastle.", BouncyCastleIntrinsics.Options.class, "BouncyCastleIntrinsics", BouncyCastleIntrinsics.Options.BouncyCastleIntrinsics, false, "");
            // Any other name returns null, meaning this group has no such option.
            default: return null;
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            // Counts the descriptors handed out so far.
            @SuppressWarnings("hiding") int index = 0;

            @Override
            public boolean hasNext() {
                // Exactly one descriptor exists, so iteration stops after index reaches 1.
                return index < 1;
            }

            @Override
            public OptionDescriptor next() {
                // The post-increment moves past the only entry, so a second call to next throws.
                switch (index++) {
                    case 0: return get("BouncyCastleIntrinsics");
                    default: throw new NoSuchElementException();
                }
            }
        };
    }
}
