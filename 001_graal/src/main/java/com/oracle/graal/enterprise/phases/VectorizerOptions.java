/*
 * Describes the ten loop-vectorization options, all Debug-type Booleans declared in
 * LoopVectorizationPhase.LoopVectorizationOptions, to the options registry. get maps each exact
 * option name to a descriptor built on every call and returns null for any unknown name. The
 * iterator walks indices 0 to 9, and each index asks get for one name, so the switch cases and the
 * iterator's name list must be kept in step. The cases are listed in alphabetical order, which is
 * also the order the iterator returns them in.
 */
package com.oracle.graal.enterprise.phases;

import java.util.Iterator;
import java.util.NoSuchElementException;

// Checkstyle: stop

// @formatter:off
@SuppressWarnings("all")
public class VectorizerOptions implements org.graalvm.compiler.options.OptionDescriptors {
  @Override
  public org.graalvm.compiler.options.OptionDescriptor get(String value) {
    // Names match exactly and case-sensitively; each descriptor names the same-named field in
    // LoopVectorizationOptions as its declaring field.
    switch (value) {
      // Iterator index 0; the first of the alphabetically ordered cases.
      case "VectorizeConditional": return org.graalvm.compiler.options.OptionDescriptor.create(
          "VectorizeConditional",
          org.graalvm.compiler.options.OptionType.Debug,
          Boolean.class,
          "Enable vectorization of conditional code.",
          LoopVectorizationPhase.LoopVectorizationOptions.class,
          "VectorizeConditional",
          LoopVectorizationPhase.LoopVectorizationOptions.VectorizeConditional,
          false,
          "");
      // Iterator index 1.
      case "VectorizeDeopts": return org.graalvm.compiler.options.OptionDescriptor.create(
          "VectorizeDeopts",
          org.graalvm.compiler.options.OptionType.Debug,
          Boolean.class,
          "Enable vectorization of loops with conditional deopts before writes.",
          LoopVectorizationPhase.LoopVectorizationOptions.class,
          "VectorizeDeopts",
          LoopVectorizationPhase.LoopVectorizationOptions.VectorizeDeopts,
          false,
          "");
      // Iterator index 2.
      case "VectorizeFoldShaped": return org.graalvm.compiler.options.OptionDescriptor.create(
          "VectorizeFoldShaped",
          org.graalvm.compiler.options.OptionType.Debug,
          Boolean.class,
          "Enable vectorization of loops implementing a higher-order 'fold' function.",
          LoopVectorizationPhase.LoopVectorizationOptions.class,
          "VectorizeFoldShaped",
          LoopVectorizationPhase.LoopVectorizationOptions.VectorizeFoldShaped,
          false,
          "");
      // Iterator index 3.
      case "VectorizeGather": return org.graalvm.compiler.options.OptionDescriptor.create(
          "VectorizeGather",
          org.graalvm.compiler.options.OptionType.Debug,
          Boolean.class,
          "Enable vectorization of vector gather operations.",
          LoopVectorizationPhase.LoopVectorizationOptions.class,
          "VectorizeGather",
          LoopVectorizationPhase.LoopVectorizationOptions.VectorizeGather,
          false,
          "");
      // Iterator index 4.
      case "VectorizeLoops": return org.graalvm.compiler.options.OptionDescriptor.create(
          "VectorizeLoops",
          org.graalvm.compiler.options.OptionType.Debug,
          Boolean.class,
          "Enable vectorization of loops",
          LoopVectorizationPhase.LoopVectorizationOptions.class,
          "VectorizeLoops",
          LoopVectorizationPhase.LoopVectorizationOptions.VectorizeLoops,
          false,
          "");
      // Iterator index 5.
      case "VectorizeMapShaped": return org.graalvm.compiler.options.OptionDescriptor.create(
          "VectorizeMapShaped",
          org.graalvm.compiler.options.OptionType.Debug,
          Boolean.class,
          "Enable vectorization of loops implementing a higher-order 'map' function.",
          LoopVectorizationPhase.LoopVectorizationOptions.class,
          "VectorizeMapShaped",
          LoopVectorizationPhase.LoopVectorizationOptions.VectorizeMapShaped,
          false,
          "");
      // Iterator index 6.
      case "VectorizeNegativeStride": return org.graalvm.compiler.options.OptionDescriptor.create(
          "VectorizeNegativeStride",
          org.graalvm.compiler.options.OptionType.Debug,
          Boolean.class,
          "Enable vectorization of loops with negative strides.",
          LoopVectorizationPhase.LoopVectorizationOptions.class,
          "VectorizeNegativeStride",
          LoopVectorizationPhase.LoopVectorizationOptions.VectorizeNegativeStride,
          false,
          "");
      // Iterator index 7.
      case "VectorizeSafepoints": return org.graalvm.compiler.options.OptionDescriptor.create(
          "VectorizeSafepoints",
          org.graalvm.compiler.options.OptionType.Debug,
          Boolean.class,
          "Enable vectorization of loops with safepoints.",
          LoopVectorizationPhase.LoopVectorizationOptions.class,
          "VectorizeSafepoints",
          LoopVectorizationPhase.LoopVectorizationOptions.VectorizeSafepoints,
          false,
          "");
      // Iterator index 8.
      case "VectorizeSequence": return org.graalvm.compiler.options.OptionDescriptor.create(
          "VectorizeSequence",
          org.graalvm.compiler.options.OptionType.Debug,
          Boolean.class,
          "Enable vectorization of sequence values.",
          LoopVectorizationPhase.LoopVectorizationOptions.class,
          "VectorizeSequence",
          LoopVectorizationPhase.LoopVectorizationOptions.VectorizeSequence,
          false,
          "");
      // Iterator index 9, the last; its name is the only one that does not begin with Vectorize.
      case "VerifyLoopVectorization": return org.graalvm.compiler.options.OptionDescriptor.create(
          "VerifyLoopVectorization",
          org.graalvm.compiler.options.OptionType.Debug,
          Boolean.class,
          "Run expensive checks to verify the graph after loop vectorization.",
          LoopVectorizationPhase.LoopVectorizationOptions.class,
          "VerifyLoopVectorization",
          LoopVectorizationPhase.LoopVectorizationOptions.VerifyLoopVectorization,
          false,
          "");
    }
    // Any name outside the ten cases falls through to null rather than throwing.
    return null;
  }

  @Override
  public Iterator<org.graalvm.compiler.options.OptionDescriptor> iterator() {
    return new Iterator<org.graalvm.compiler.options.OptionDescriptor>() {
        int index = 0;

        @Override
        public boolean hasNext() {
          // The bound 10 must equal the number of cases in next; adding an option means raising it
          // and adding both a get case and an iterator case.
          return index < 10;
        }

        @Override
        public org.graalvm.compiler.options.OptionDescriptor next() {
          // index is post-incremented, so the first call returns index 0 and leaves index at 1.
          switch (index++) {
            case 0: return VectorizerOptions.this.get("VectorizeConditional");
            case 1: return VectorizerOptions.this.get("VectorizeDeopts");
            case 2: return VectorizerOptions.this.get("VectorizeFoldShaped");
            case 3: return VectorizerOptions.this.get("VectorizeGather");
            case 4: return VectorizerOptions.this.get("VectorizeLoops");
            case 5: return VectorizerOptions.this.get("VectorizeMapShaped");
            case 6: return VectorizerOptions.this.get("VectorizeNegativeStride");
            case 7: return VectorizerOptions.this.get("VectorizeSafepoints");
            case 8: return VectorizerOptions.this.get("VectorizeSequence");
            case 9: return VectorizerOptions.this.get("VerifyLoopVectorization");
          }
          // Reached once index has passed 9, that is whenever hasNext already returned false.
          throw new NoSuchElementException();
        }
      };
  }
}
// @formatter:on
