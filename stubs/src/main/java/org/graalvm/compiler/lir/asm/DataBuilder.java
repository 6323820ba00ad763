/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir.asm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.graalvm.compiler.code.DataSection.Data;

import jdk.vm.ci.meta.Constant;

/** Makes the items of the data section from constants. */
public class DataBuilder {
    public Data createDataItem(Constant constant) {
        return new Data(new ArrayList<>(Arrays.asList(constant)), 1);
    }

    /** One item holding the constants one after the other. */
    public Data createMultiDataItem(Constant... constants) {
        return new Data(new ArrayList<>(Arrays.asList(constants)), 1);
    }

    /** One item holding the constants of the given items one after the other. */
    public Data createPackedDataItem(Data... items) {
        List<Constant> constants = new ArrayList<>();
        int alignment = 1;
        for (Data item : items) {
            constants.addAll(item.getConstants());
            alignment = Math.max(alignment, item.getAlignment());
        }
        return new Data(constants, alignment);
    }

    /** The data section of the stand-in can align an item to any power of two. */
    public boolean canForceAlignmentOf(int bytes) {
        return Integer.bitCount(bytes) == 1;
    }

    /** The smallest power of two not below the requested alignment. */
    public int ensureValidDataAlignment(int requested) {
        return requested <= 1 ? 1 : Integer.highestOneBit(requested - 1) << 1;
    }

    public void updateAlignment(Data data, int alignment) {
        data.updateAlignment(alignment);
    }
}
