/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.code;

import java.util.ArrayList;
import java.util.List;

import jdk.vm.ci.meta.Constant;

/** The constants a compiled method reads from memory next to its code. */
public class DataSection {
    /** One item of the data section: constants laid out one after the other, with an alignment. */
    public static class Data {
        private final List<Constant> constants;
        private int alignment;

        public Data(List<Constant> constants, int alignment) {
            this.constants = constants;
            this.alignment = alignment;
        }

        public List<Constant> getConstants() {
            return constants;
        }

        public int getAlignment() {
            return alignment;
        }

        public void updateAlignment(int newAlignment) {
            alignment = Math.max(alignment, newAlignment);
        }

        @Override
        public String toString() {
            return constants + " align " + alignment;
        }
    }

    private final List<Data> items = new ArrayList<>();

    /** Adds the item and gives its index. */
    public int insertData(Data data) {
        items.add(data);
        return items.size() - 1;
    }
}
