/*
 * Adds AvxKindProvider vector kinds to the HotSpot AMD64 LIR kind tool.
 */
package com.oracle.graal.enterprise.amd64;

import com.oracle.graal.enterprise.vectorlir2.AvxKindProvider;

import org.graalvm.compiler.hotspot.amd64.AMD64HotSpotLIRKindTool;

public class AMD64HotSpotKindTool extends AMD64HotSpotLIRKindTool implements AvxKindProvider {
}
