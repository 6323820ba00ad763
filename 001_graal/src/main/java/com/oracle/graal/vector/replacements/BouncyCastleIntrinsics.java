/*
 * Lets the compiler replace Bouncy Castle AES engine methods and helper snippet calls with direct
 * memory reads, writes and vector graph nodes. registerBlockPlugins installs block plugins per
 * engine class. Each block plugin first calls verifyEngine, which hashes the engine's method
 * bytecode with SHA-256, compares it with the static tables and caches the verdict per type. Only
 * on success does a plugin look up field offsets, also cached per type, and emit nodes. The
 * plugins that registerAesPlugins installs on BouncyCastleSnippets move four-int vectors at given
 * offsets without any verification. The shared caches are created lazily and touched only inside
 * synchronized methods.
 */
package com.oracle.graal.vector.replacements;

import com.oracle.graal.enterprise.vectorplugins.VectorStamp;
import com.oracle.graal.vector.nodes.type.Vector;
import com.oracle.graal.vector.replacements.MemoryKillNodes.AddressCopyKill;
import com.oracle.graal.vector.replacements.MemoryKillNodes.AddressStoreKill;
import com.oracle.graal.vector.replacements.MemoryKillNodes.ValueCopyKill;
import com.oracle.graal.vector.replacements.MemoryKillNodes.ValueStoreKill;

import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.function.Predicate;

import jdk.vm.ci.common.NativeImageReinitialize;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.MapCursor;
import org.graalvm.compiler.bytecode.ResolvedJavaMethodBytecode;
import org.graalvm.compiler.core.common.CompressEncoding;
import org.graalvm.compiler.core.common.type.ObjectStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.core.common.util.Util;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.hotspot.nodes.HotSpotCompressionNode;
import org.graalvm.compiler.hotspot.nodes.type.HotSpotNarrowOopStamp;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.NamedLocationIdentity;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugin;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugin.Receiver;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugins;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugins.Registration;
import org.graalvm.compiler.nodes.memory.OnHeapMemoryAccess.BarrierType;
import org.graalvm.compiler.nodes.memory.ReadNode;
import org.graalvm.compiler.nodes.memory.WriteNode;
import org.graalvm.compiler.nodes.memory.address.IndexAddressNode;
import org.graalvm.compiler.nodes.memory.address.OffsetAddressNode;
import org.graalvm.compiler.nodes.spi.Replacements;
import org.graalvm.compiler.options.OptionKey;
import org.graalvm.word.LocationIdentity;

public class BouncyCastleIntrinsics {
    /**
     * Holds the on/off switch, which defaults to true; BouncyCastleOptionDescriptors describes it
     * to the option system.
     */
    public static class Options {
        /** Enable native intrinsics for BouncyCastle. */
        public static final OptionKey<Boolean> BouncyCastleIntrinsics = new OptionKey<>(true);
    }

    /**
     * This table holds the hash values of key Bouncy Castle methods. Each entry denotes the engine
     * class, which maps each Bouncy Castle version to a table of hash values of the methods that
     * implement AES encryption and decryption and the packing of the engine state. Every hash value
     * is represented as a hex string.
     */
    private static final EconomicMap<String, EconomicMap<String, EconomicMap<String, String>>> bouncyCastleTables = EconomicMap.create();

    /**
     * When the first AES engine of a certain type is needed, it is checked if the declared methods
     * in this engine type match the table of verification hashes.
     */
    @NativeImageReinitialize private static EconomicMap<ResolvedJavaType, Boolean> verifiedTypes;

    /** Value stamp for a vector of four 32-bit ints */
    private static final Stamp valueStamp = VectorStamp.create(StampFactory.forKind(JavaKind.Int), 4);

    /** The offset of the ROUNDS field for each engine type */
    @NativeImageReinitialize private static EconomicMap<ResolvedJavaType, Integer> roundsOffsets;
    /** The offset of the C0 field for each engine type */
    @NativeImageReinitialize private static EconomicMap<ResolvedJavaType, Integer> c0Offsets;

    static {
        // Keys of the outer table, matched against ResolvedJavaType.toJavaName() in verifyEngine
        // and used as class names in registerBlockPlugins, so they must be fully qualified binary
        // names.
        String[] bouncyCastleTypes = {
            "org.bouncycastle.crypto.engines.AESEngine",
            "org.bouncycastle.crypto.engines.AESLightEngine",
            "org.bouncycastle.crypto.engines.AESFastEngine"
        };
        // Index j here selects the second level of the hashes array.
        String[] versions = {"1.68", "1.69"};
        // Index k names the k-th hash string of a version, so this order must match the order of
        // the hash strings below.
        String[] methods = {"encryptBlock", "decryptBlock", "packBlock", "unpackBlock"};

        // Indexed as hashes[type][version][method], parallel to the three arrays above; each
        // string is the hex form of a 32-byte SHA-256 digest of one method's bytecode.
        String[][][] hashes = new String[][][] {
        {
            // AESEngine
            {
                // 1.68
                "68D9B0ECE93186624C6C1CC5EF437EF55ABD2032CB42ECE8AB3C00B68883DC6D",
                "E253C0C655A28F77E1A9F055B5DE65B49A7689088E52B9D223E52228948AFF74",
                "219B4A44BF5FC420FD200D51BAEA61B5CE410CE426CF30D39A0B9E3D62D78DC8",
                "C5D98F9DDED0F2913CB0AF7381D43710F0BFF6B49964954AB4D536D71BEF0897"
            },
            {
                // 1.69
                "4D8A9472AD2E28F488CA4C461B28EC26424B7E590D3DFB324428EC3154AA4418",
                "AEA3AD953E8992A1480304A7A0A62AE90A5DE1FE7C1A1BDF1DF1808F779CDD5F"
            }
        },
        {
            // AESLightEngine
            {
                // 1.68
                "F2CD2C04BD7A661864BD143255CC13F1B6AFF68AEA49CB0B8B347745051C182F",
                "A127F52F86C74B7B7F748899006D68B50EC53074031F334749C046508D0C95CA",
                "219B4A44BF5FC420FD200D51BAEA61B5CE410CE426CF30D39A0B9E3D62D78DC8",
                "C5D98F9DDED0F2913CB0AF7381D43710F0BFF6B49964954AB4D536D71BEF0897"
            },
            {
                // 1.69
                "D39645FBFD487BED743A34821282919FE3CBC1E1E4F60FF7995973598E2F7545",
                "0FDDC684590942228AED057356C4B661906C531CFCF402FACB5567A2ABCC4236"
            }
        },
        {
            // AESFastEngine
            {
                // 1.68
                "DF174795C0C97FA7F237DF9D11FEFFB159ED6E418DC6FC5521821F5F06DE9867",
                "98D603AFF667B03B63848A4DF0C5A82B0F45CBE72CBE3D726C4EFE5F87A8919B",
                "E5049A7192E6ED231AF58A756220DD8054E378A0EB9FBA8AC7BA8D14B0FD1144",
                "8504E3615735FA73AE59ECF891D1C79360263C4F28DDB7C8AF00CECC6F02AA69"
            },
            {
                // 1.69
                "76365025F94D5816EE9FDFF747E912749F152A45A4B6EEB30C96027D654FF62B",
                "6703DE83A40E05A9DE1A922EF91AFA64C4C53B421C3213EB8C8C0A260D090F0A"
            }
        }
        };

        // Builds type name to version to method name to hash; a type or version added to the
        // arrays above needs a matching row here.
        for (int i = 0; i < bouncyCastleTypes.length; i++) {
            EconomicMap<String, EconomicMap<String, String>> version = EconomicMap.create();
            bouncyCastleTables.put(bouncyCastleTypes[i], version);
            for (int j = 0; j < versions.length; j++) {
                EconomicMap<String, String> table = EconomicMap.create();
                version.put(versions[j], table);
                // A version may list hashes for only the first few methods
                for (int k = 0; k < hashes[i][j].length; k++) {
                    // Example: hashes[0][1] has two entries, so the AESEngine 1.69 table maps only
                    // encryptBlock and decryptBlock, and verifying that version checks no pack or
                    // unpack method.
                    table.put(methods[k], hashes[i][j][k]);
                }
            }
        }
    }

    /**
     * Checks whether the declared methods of the engine type match the hashes of any known Bouncy
     * Castle version. The result is cached per type; if it is false, the plugins do not apply.
     */
    public static synchronized boolean verifyEngine(ResolvedJavaType type, DebugContext debug) {
        // Created lazily because the annotation resets this field in a native image; the method's
        // synchronization guards the map.
        if (verifiedTypes == null) {
            verifiedTypes = EconomicMap.create();
        }
        // Both positive and negative verdicts are cached, so each type is hashed at most once.
        if (verifiedTypes.containsKey(type)) {
            return verifiedTypes.get(type);
        }
        MessageDigest sha256 = null;
        try {
            // A fresh digest per call keeps it out of shared state; if the runtime lacks SHA-256,
            // the type is permanently recorded as unverified.
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            debug.log("SHA-256 algorithm for hashcode not found");
            verifiedTypes.put(type, false);
            return false;
        }

        // Looked up by the type's Java name, so only the three engine classes listed in the static
        // tables have an entry.
        EconomicMap<String, EconomicMap<String, String>> methods = bouncyCastleTables.get(type.toJavaName());
        // Succeed as soon as all listed methods of one Bouncy Castle version hash correctly
        for (EconomicMap<String, String> table : methods.getValues()) {
            boolean verifiedVersion = true;
            MapCursor<String, String> cursor = table.getEntries();
            // Every listed method is hashed even after a mismatch, because the &= keeps the loop
            // running; only a missing method ends it early.
            while (cursor.advance()) {
                ResolvedJavaMethod m = findDeclaredMethod(type, cursor.getKey());
                // A version fails at once when one of its method names is not declared by the type
                // itself.
                if (m == null) {
                    verifiedVersion = false;
                    break;
                }
                verifiedVersion &= (hashMatches(sha256, m, Util.hexStringToBytes(cursor.getValue())));
            }
            // Example: an engine whose encryptBlock and decryptBlock bytecode match the 1.69
            // hashes passes, even though its pack methods were never checked.
            if (verifiedVersion) {
                verifiedTypes.put(type, true);
                return true;
            }
        }
        // Reached only when no version table matched in full.
        verifiedTypes.put(type, false);
        debug.log("BouncyCastle AES engine verification failed for %s", type.toJavaName());
        return false;
    }

    /**
     * Searches if there is a method found in the provided ResolvedJavaType with a specific name.
     *
     * @return the ResolvedJavaMethod if it exists in the type, null otherwise
     */
    private static ResolvedJavaMethod findDeclaredMethod(ResolvedJavaType type, String name) {
        // Returns the first declared method with the name, so for an overloaded name such as
        // encryptBlock the hash is checked against whichever overload getDeclaredMethods lists
        // first.
        for (ResolvedJavaMethod method : type.getDeclaredMethods()) {
            if (method.getName().contentEquals(name)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Compares the SHA-256 hash of the method bytecodes with the provided expectedHashCode hash.
     */
    private static boolean hashMatches(MessageDigest sha256, ResolvedJavaMethod m, byte[] expectedHashCode) {
        ResolvedJavaMethodBytecode method = new ResolvedJavaMethodBytecode(m);
        // digest() also resets the MessageDigest, which lets verifyEngine reuse one instance for
        // every method it checks.
        sha256.update(method.getCode());
        byte[] hash = sha256.digest();
        // Arrays.equals also returns false when the lengths differ, so an expected value that is
        // not 32 bytes never matches.
        return Arrays.equals(expectedHashCode, hash);
    }

    /**
     * Registers the 'stateless' AES plugins on {@link BouncyCastleSnippets}.
     *
     * @param plugins Plugin collection where intrinsic will be registered
     * @param replacements Replacements object
     * @param roundkeyCompressionEncoding Compression encoding for the round key references read
     *            from the round key array. If it has neither a base nor a shift, then no
     *            uncompression node will be added in the graph.
     * @param encryptStartPlugin Plugin for aesEncodeStart
     * @param encryptPlugin Plugin for aesEncodeStep
     * @param encryptFinishPlugin Plugin for aesEncodeFinish
     * @param decryptStartPlugin Plugin for aesDecodeStart
     * @param decryptPlugin Plugin for aesDecodeStep
     * @param decryptFinishPlugin Plugin for aesDecodeFinish
     */
    public static void registerAesPlugins(InvocationPlugins plugins, Replacements replacements, CompressEncoding roundkeyCompressionEncoding, InvocationPlugin encryptStartPlugin,
                    InvocationPlugin encryptPlugin,
                    InvocationPlugin encryptFinishPlugin,
                    InvocationPlugin decryptStartPlugin,
                    InvocationPlugin decryptPlugin,
                    InvocationPlugin decryptFinishPlugin) {

        // Restricts intrinsification to calls declared exactly by BouncyCastleSnippets, compared
        // by its binary class name.
        final Predicate<ResolvedJavaType> intrinsicTypePredicate = (type -> {
            return type.toJavaName().contentEquals(BouncyCastleSnippets.class.getName());
        });
        plugins.registerIntrinsificationPredicate(intrinsicTypePredicate);
        // Binds each BouncyCastleSnippets method, by name and parameter types, to a plugin: the
        // caller supplies the start, step and finish plugins, and the state and round-key plugins
        // are created here.
        Registration r = new Registration(plugins, BouncyCastleSnippets.class);

        r.register2("aesEncodeStart", Vector.ByteVector.class, Vector.ByteVector.class, encryptStartPlugin);
        r.register2("aesEncodeStep", Vector.ByteVector.class, Vector.ByteVector.class, encryptPlugin);
        r.register2("aesEncodeFinish", Vector.ByteVector.class, Vector.ByteVector.class, encryptFinishPlugin);

        r.register2("aesDecodeStart", Vector.ByteVector.class, Vector.ByteVector.class, decryptStartPlugin);
        r.register2("aesDecodeStep", Vector.ByteVector.class, Vector.ByteVector.class, decryptPlugin);
        r.register2("aesDecodeFinish", Vector.ByteVector.class, Vector.ByteVector.class, decryptFinishPlugin);

        // The engine-state accessors move one four-int vector between the graph and an object,
        // with the long parameter giving the byte offset inside that object.
        r.register2("getEngineState", Object.class, long.class, new GetEngineStatePlugin());
        r.register3("setEngineState", Object.class, long.class, Vector.ByteVector.class, new SetEngineStatePlugin());

        // Round-key rows are object references, so reading them needs the heap's reference
        // compression encoding.
        r.register2("getRoundKey", int[][].class, int.class, new GetRoundKeyPlugin(roundkeyCompressionEncoding));
        r.register2("writeState", long.class, Vector.ByteVector.class, new WriteStatePlugin());
        r.register1("readState", long.class, new ReadStatePlugin());
    }

    /**
     * Registers to BouncyCastle the 'block' AES plugins. The pack and unpack plugins are only
     * registered on little-endian architectures.
     *
     * @param plugins Plugin collection where intrinsic will be registered
     * @param replacements Replacements object to install snippets
     * @param byteOrder Byte order of the underlying architecture
     */
    public static void registerBlockPlugins(InvocationPlugins plugins, Replacements replacements, ByteOrder byteOrder) {

        // Repeats the registrations for each engine class name in the tables, so each engine gets
        // its own predicate and plugin instances.
        for (String name : bouncyCastleTables.getKeys()) {
            // The lambda captures this iteration's name, so each predicate admits exactly one
            // engine class.
            final Predicate<ResolvedJavaType> intrinsicTypePredicate = (type -> {
                return type.toJavaName().contentEquals(name);
            });
            plugins.registerIntrinsificationPredicate(intrinsicTypePredicate);
            Registration r = new Registration(plugins, name, replacements);

            // The two encryptBlock and two decryptBlock overloads are told apart by parameter
            // count, receiver included: two for the round-key-only form, six for the byte-array
            // form.
            r.registerOptional2("encryptBlock", Receiver.class, int[][].class, new EncryptBlockPlugin());
            r.registerOptional2("decryptBlock", Receiver.class, int[][].class, new DecryptBlockPlugin());
            r.registerOptional6("encryptBlock", Receiver.class, byte[].class, int.class, byte[].class, int.class, int[][].class, new EncryptBlockArrayPlugin());
            r.registerOptional6("decryptBlock", Receiver.class, byte[].class, int.class, byte[].class, int.class, int[][].class, new DecryptBlockArrayPlugin());
            // Pack and unpack move 16 bytes as four ints without swapping any bytes, so the lane
            // values depend on the machine byte order; they are registered only for little-endian.
            if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
                r.registerOptional3("unpackBlock", Receiver.class, byte[].class, int.class, new UnpackBlockPlugin());
                r.registerOptional3("packBlock", Receiver.class, byte[].class, int.class, new PackBlockPlugin());
            }
        }
    }

    /**
     * Looks only at instance fields declared by the type itself, not by its superclasses, and
     * returns null when no field has the name.
     */
    private static ResolvedJavaField findInstanceField(ResolvedJavaType type, String name) {
        for (ResolvedJavaField f : type.getInstanceFields(false)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Caches the byte offset of the ROUNDS field per engine type; every plugin reaches this only
     * after verifyEngine succeeded for that type.
     */
    private static synchronized int roundsOffset(ResolvedJavaType cls) {
        if (roundsOffsets == null) {
            roundsOffsets = EconomicMap.create();
        }

        if (!roundsOffsets.containsKey(cls)) {
            // The field lookup runs once per type, and every later plugin application reuses the
            // stored offset.
            roundsOffsets.put(cls, findInstanceField(cls, "ROUNDS").getOffset());
        }

        return roundsOffsets.get(cls);
    }

    /**
     * Same per-type caching as roundsOffset, for the byte offset of the C0 field.
     */
    private static synchronized int c0Offset(ResolvedJavaType cls) {
        if (c0Offsets == null) {
            c0Offsets = EconomicMap.create();
        }

        if (!c0Offsets.containsKey(cls)) {
            c0Offsets.put(cls, findInstanceField(cls, "C0").getOffset());
        }

        return c0Offsets.get(cls);
    }

    /**
     * Plugin for registering a variation of encryptBlock(int[][]) signature.
     */
    static class EncryptBlockPlugin implements InvocationPlugin {
        /**
         * Reads the int ROUNDS from the receiver, then passes the receiver, that round count, the
         * round-key array and C0's byte offset to a ValueStoreKill node. Returning false when
         * verification fails leaves the call to be compiled as a normal invoke.
         */
        public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode roundKey) {
            ResolvedJavaType clazz = targetMethod.getDeclaringClass();
            if (!verifyEngine(clazz, b.getDebug())) {
                return false;
            }
            int roundsOffset = roundsOffset(clazz);
            int c0Offset = c0Offset(clazz);
            // nullCheckedValue guards the receiver, so the raw offset read below never
            // dereferences null.
            OffsetAddressNode addr = new OffsetAddressNode(b.nullCheckedValue(receiver.get()), ConstantNode.forLong(roundsOffset));
            // A plain 32-bit int read with no barrier, tagged ANY_LOCATION.
            ReadNode ROUNDS = b.add(new ReadNode(addr, LocationIdentity.ANY_LOCATION, StampFactory.forKind(JavaKind.Int), BarrierType.NONE));
            // C0's offset is passed as a long constant node so the kill node can address the
            // receiver's state relative to the object.
            ValueNode z = b.add(ConstantNode.forLong(c0Offset));
            b.add(new ValueStoreKill(receiver.get(), ROUNDS, roundKey, z));
            return true;
        }
    }

    /**
     * Plugin for registering a variation of decryptBlock(int[][]) signature.
     */
    static class DecryptBlockPlugin implements InvocationPlugin {
        @Override
        public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode roundKey) {
            // Same steps as EncryptBlockPlugin; only the node differs, ValueCopyKill instead of
            // ValueStoreKill.
            ResolvedJavaType clazz = targetMethod.getDeclaringClass();
            if (!verifyEngine(clazz, b.getDebug())) {
                return false;
            }
            int roundsOffset = roundsOffset(clazz);
            int c0Offset = c0Offset(clazz);
            OffsetAddressNode addr = new OffsetAddressNode(b.nullCheckedValue(receiver.get()), ConstantNode.forLong(roundsOffset));
            ReadNode ROUNDS = b.add(new ReadNode(addr, LocationIdentity.ANY_LOCATION, StampFactory.forKind(JavaKind.Int), BarrierType.NONE));
            ValueNode z = b.add(ConstantNode.forLong(c0Offset));
            b.add(new ValueCopyKill(receiver.get(), ROUNDS, roundKey, z));
            return true;
        }
    }

    /**
     * Plugin for registering a variation of encryptBlock(byte[], int, byte[], int,int[][])
     * signature.
     */
    static class EncryptBlockArrayPlugin implements InvocationPlugin {
        @Override
        public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode in, ValueNode inOff, ValueNode out, ValueNode outOff, ValueNode roundKey) {
            // Needs no C0 offset: input and output are addressed directly as in[inOff] and
            // out[outOff], and AddressStoreKill receives the round count, the round keys and both
            // addresses.
            ResolvedJavaType clazz = targetMethod.getDeclaringClass();
            if (!verifyEngine(clazz, b.getDebug())) {
                return false;
            }
            int roundsOffset = roundsOffset(clazz);

            OffsetAddressNode addr = new OffsetAddressNode(b.nullCheckedValue(receiver.get()), ConstantNode.forLong(roundsOffset));
            ReadNode ROUNDS = b.add(new ReadNode(addr, LocationIdentity.ANY_LOCATION, StampFactory.forKind(JavaKind.Int), BarrierType.NONE));

            // Byte element kind and byte index scale make the address the array data start plus
            // inOff bytes; for example, inOff 16 points at in[16].
            IndexAddressNode a = new IndexAddressNode(in, inOff, JavaKind.Byte, JavaKind.Byte);
            IndexAddressNode z = new IndexAddressNode(out, outOff, JavaKind.Byte, JavaKind.Byte);
            b.add(new AddressStoreKill(ROUNDS, roundKey, a, z));
            return true;
        }
    }

    /**
     * Plugin for registering a variation of decryptBlock(byte[], int, byte[], int,int[][])
     * signature.
     */
    static class DecryptBlockArrayPlugin implements InvocationPlugin {
        @Override
        public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode in, ValueNode inOff, ValueNode out, ValueNode outOff, ValueNode roundKey) {
            // Mirrors EncryptBlockArrayPlugin but emits an AddressCopyKill node.
            ResolvedJavaType clazz = targetMethod.getDeclaringClass();
            if (!verifyEngine(clazz, b.getDebug())) {
                return false;
            }
            int roundsOffset = roundsOffset(clazz);

            OffsetAddressNode addr = new OffsetAddressNode(b.nullCheckedValue(receiver.get()), ConstantNode.forLong(roundsOffset));
            ReadNode ROUNDS = b.add(new ReadNode(addr, LocationIdentity.ANY_LOCATION, StampFactory.forKind(JavaKind.Int), BarrierType.NONE));

            IndexAddressNode a = new IndexAddressNode(in, inOff, JavaKind.Byte, JavaKind.Byte);
            IndexAddressNode z = new IndexAddressNode(out, outOff, JavaKind.Byte, JavaKind.Byte);
            b.add(new AddressCopyKill(ROUNDS, roundKey, a, z));
            return true;
        }
    }

    /**
     * Plugin for registering unpackBlock(byte[],int) signature.
     */
    static class UnpackBlockPlugin implements InvocationPlugin {
        /**
         * Reads 16 bytes starting at bytes[off] as one vector of four ints and writes it into the
         * receiver starting at C0's offset, covering the 16 bytes from that offset onward.
         */
        public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode bytes, ValueNode off) {
            ResolvedJavaType clazz = targetMethod.getDeclaringClass();
            if (!verifyEngine(clazz, b.getDebug())) {
                return false;
            }
            // Only C0 is needed, since unpacking reads no round count.
            int c0Offset = c0Offset(clazz);

            IndexAddressNode addr = new IndexAddressNode(bytes, off, JavaKind.Byte, JavaKind.Byte);
            // valueStamp makes this a single 128-bit load; for example, off 4 reads bytes[4]
            // through bytes[19].
            ReadNode aw = b.add(new ReadNode(addr, LocationIdentity.ANY_LOCATION, valueStamp, BarrierType.NONE));

            OffsetAddressNode z = new OffsetAddressNode(b.nullCheckedValue(receiver.get()), ConstantNode.forLong(c0Offset));
            b.add(new WriteNode(z, LocationIdentity.ANY_LOCATION, aw, BarrierType.FIELD));

            return true;
        }
    }

    /**
     * Plugin for registering packBlock(byte[],int) signature.
     */
    static class PackBlockPlugin implements InvocationPlugin {
        /**
         * The reverse of UnpackBlockPlugin: loads the 16 bytes from C0's offset in the receiver as
         * one vector and stores them at bytes[off] through bytes[off + 15].
         */
        public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode bytes, ValueNode off) {
            ResolvedJavaType clazz = targetMethod.getDeclaringClass();
            if (!verifyEngine(clazz, b.getDebug())) {
                return false;
            }
            int c0Offset = c0Offset(clazz);
            OffsetAddressNode z = new OffsetAddressNode(b.nullCheckedValue(receiver.get()), ConstantNode.forLong(c0Offset));
            ReadNode aw = b.add(new ReadNode(z, LocationIdentity.ANY_LOCATION, valueStamp, BarrierType.NONE));

            IndexAddressNode addr = new IndexAddressNode(bytes, off, JavaKind.Byte, JavaKind.Byte);
            // Unlike the unpack write, this store is tagged with the byte-array location instead
            // of ANY_LOCATION.
            b.add(new WriteNode(addr, NamedLocationIdentity.getArrayLocation(JavaKind.Byte), aw, BarrierType.FIELD));

            return true;
        }
    }

    /**
     * Implements getRoundKey(int[][], int): loads the row reference at index, uncompresses it when
     * references are compressed, and reads the first four ints of that row as one vector, which
     * becomes the call's result.
     */
    static class GetRoundKeyPlugin implements InvocationPlugin {
        private CompressEncoding encoding;
        private Stamp compressedStamp;
        private boolean useCompression;

        GetRoundKeyPlugin(CompressEncoding encoding) {
            this.encoding = encoding;
            // Example: an encoding with neither base nor shift means references are stored at full
            // width, so the plain object stamp is used and no uncompress node is built.
            useCompression = encoding.hasBase() || encoding.hasShift();
            // Built once per plugin: a non-null reference of unknown type in compressed form under
            // this encoding.
            compressedStamp = HotSpotNarrowOopStamp.compressed(new ObjectStamp(null, false, true, false, false), encoding);
        }

        public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode serviceArray, ValueNode index) {
            // int[] mw = aesRoundKey[index]
            ValueNode serv = b.nullCheckedValue(serviceArray);
            // Object element kind and scaling give the address of serviceArray[index].
            IndexAddressNode addr = new IndexAddressNode(serv, index, JavaKind.Object, JavaKind.Object);
            Node uncompressed;
            uncompressed = new ReadNode(addr, LocationIdentity.ANY_LOCATION, useCompression ? compressedStamp : StampFactory.object(), BarrierType.NONE);
            b.add((ValueNode) uncompressed);
            if (useCompression) {
                uncompressed = HotSpotCompressionNode.uncompress((ValueNode) uncompressed, encoding);
            }
            // Index 0 with Int elements addresses the start of the row's int data, so the vector
            // read covers row[0] through row[3].
            IndexAddressNode addr2 = new IndexAddressNode((ValueNode) uncompressed, ConstantNode.forInt(0), JavaKind.Int, JavaKind.Byte);
            ReadNode mw = new ReadNode(addr2, LocationIdentity.ANY_LOCATION, valueStamp, BarrierType.NONE);
            // Pushed with Object kind, matching the snippet's reference-typed ByteVector return.
            b.addPush(JavaKind.Object, mw);
            return true;
        }
    }

    /**
     * Reads one four-int vector from the null-checked roundKey object at byte offset kOffset and
     * returns it as the call's result.
     */
    static class GetEngineStatePlugin implements InvocationPlugin {
        @Override
        public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode roundKey, ValueNode kOffset) {
            OffsetAddressNode addr = new OffsetAddressNode(b.nullCheckedValue(roundKey), kOffset);
            ReadNode w = new ReadNode(addr, LocationIdentity.ANY_LOCATION, valueStamp, BarrierType.NONE);
            b.addPush(JavaKind.Object, w);
            return true;
        }
    }

    /**
     * Stores vector m at byte offset kOffset of the null-checked roundKey object.
     */
    static class SetEngineStatePlugin implements InvocationPlugin {
        @Override
        public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode roundKey, ValueNode kOffset, ValueNode m) {
            OffsetAddressNode addr = new OffsetAddressNode(b.nullCheckedValue(roundKey), kOffset);
            b.add(new WriteNode(addr, LocationIdentity.ANY_LOCATION, m, BarrierType.FIELD));
            return true;
        }
    }

    /**
     * Like GetEngineStatePlugin but with no base object: kOffset alone forms the address of the
     * four-int read.
     */
    static class ReadStatePlugin implements InvocationPlugin {
        public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode kOffset) {
            OffsetAddressNode addr = OffsetAddressNode.create(kOffset);
            ReadNode w = new ReadNode(addr, LocationIdentity.ANY_LOCATION, valueStamp, BarrierType.NONE);
            b.addPush(JavaKind.Object, w);
            return true;
        }
    }

    /**
     * Writes vector m to the address formed from kOffset alone, the counterpart of
     * ReadStatePlugin.
     */
    static class WriteStatePlugin implements InvocationPlugin {
        public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode kOffset, ValueNode m) {
            OffsetAddressNode addr = OffsetAddressNode.create(kOffset);
            b.add(new WriteNode(addr, LocationIdentity.ANY_LOCATION, m, BarrierType.FIELD));
            return true;
        }
    }

}
