/*
 * Maps the two constant-blinding option names to their descriptors and lists those same
 * descriptors in a fixed order. The iterator never builds descriptors itself; it calls get with
 * each known name, so the switch in get and the iterator's count must list the same options.
 */
package com.oracle.graal.enterprise.blinding;

public class BlindingOptionDescriptors implements org.graalvm.compiler.options.OptionDescriptors
{
    
    public org.graalvm.compiler.options.OptionDescriptor get( String paramString ) {
    
        // Matching is exact and case-sensitive, so a name outside these two cases falls through to
        // the null return below.
        switch( paramString )
        {
            case "BlindConstants":
                return org.graalvm.compiler.options.OptionDescriptor.create( "BlindConstants", org.graalvm.compiler.options.OptionType.User, Boolean.class, 
                                    "Blind constants in code with a random key.", BlindConstantsPhase.BlindConstantsOptions.class, 
                                    "BlindConstants", BlindConstantsPhase.BlindConstantsOptions.BlindConstants, false, "" );
            case "MinimumBlindedConstantSize":
                return org.graalvm.compiler.options.OptionDescriptor.create( "MinimumBlindedConstantSize", org.graalvm.compiler.options.OptionType.User, Integer.class, 
                                    "Minimum size (in bytes) of constants to blind.", BlindConstantsPhase.BlindConstantsOptions.class, 
                                    "MinimumBlindedConstantSize", BlindConstantsPhase.BlindConstantsOptions.MinimumBlindedConstantSize, false, "" );
        }
        
        // Returning null, rather than throwing, tells the caller that this set has no option with
        // that name.
        return null;
    }
    
    public java.util.Iterator<org.graalvm.compiler.options.OptionDescriptor> iterator() {
    
        return new java.util.Iterator<org.graalvm.compiler.options.OptionDescriptor>() {
            
            // Position of the next option to hand out; it starts at 0 and only nextOption advances
            // it.
            int i;
            
            public boolean hasNext()
            {
                // The 2 is the number of cases handled by nextOption, so adding an option means
                // raising this bound too.
                return i < 2;
            }
            
            public org.graalvm.compiler.options.OptionDescriptor nextOption() {
                // Post-increment returns the current slot and then advances: the first call sees 0
                // and leaves i at 1, the second sees 1 and leaves i at 2, where hasNext turns
                // false.
                switch( i++ )
                {
                    case 0:
                        return get( "BlindConstants" );
                    case 1:
                        return get( "MinimumBlindedConstantSize" );
                }
                
                // A call after both options were returned finds i at 2 or more and throws, as the
                // Iterator contract requires.
                throw new java.util.NoSuchElementException();
            }

            @Override
            public org.graalvm.compiler.options.OptionDescriptor next()
            {
                return nextOption();
            }
        };
    }
}
