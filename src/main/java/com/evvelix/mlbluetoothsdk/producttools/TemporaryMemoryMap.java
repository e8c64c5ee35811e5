/*
 * Maps a product SKU code to a MemoryMap by decoding a slice of a static char table into a JSON
 * string and parsing it with Gson. The static initializer sets the table and key once, when the
 * class loads. memoryMapFor then picks an offset and length for the SKU's product type and passes
 * them to decodeString. An unrecognized SKU or product type yields null.
 */
package com.evvelix.mlbluetoothsdk.producttools;

import com.google.gson.Gson;
import com.evvelix.mlbluetoothsdk.enums.ProductType;
import com.evvelix.mlbluetoothsdk.models.MemoryMap;

import java.nio.ByteBuffer;

public class TemporaryMemoryMap {
            private static int flowState = 1;
            private static int lastFlowState;
            /**
             * The five slices read below cover indices 0 to 5358 end to end with no gaps, for
             * example 699 + 1409 = 2108.
             */
            private static char[] stringTable;
            private static long xorKey;

            static {
                try {
                    char[] table = new char[5358];
                    ByteBuffer.wrap(""
                            .getBytes("ISO-8859-1")).asCharBuffer().get(table, 0, 5358);
                    stringTable = table;
                    xorKey = -2398459670440358758L;
                } catch (Throwable thrown) {
                    // Any failure passes on unwrapped through rethrow, so class initialization
                    // fails with it.
                    throw rethrow(thrown);
                }
            }

            public static MemoryMap memoryMapFor(int sKUCode)
            { 
        ProductType sKUType = ProductHelper.productTypeFromSku(sKUCode);
                // The ternary only tests for null, so a null product type skips the switch and
                // returns null.
                if (((sKUType == null ? 1 : 52)) != 1)
            {
        String json;
        switch (sKUType)
                    {
                            // Indoor and outdoor padlocks decode the same first 699 chars, so both
                            // get identical maps.
                            case indoorPadlock: {
        json = decodeString((char)0, 0, 699).intern();
                                break;
                            }
                            case outdoorPadlock: {
        json = decodeString((char)0, 0, 699).intern();
        int flowLocal634 = flowState + 65;
        lastFlowState = flowLocal634 % 128;
        int flowLocal635ifZero = flowLocal634 % 2;
                                break;
                            }
                            case wallMountLockBox: {
        json = decodeString((char)0, 699, 1409).intern();
                                break;
                            }
                            case portableLockBox: {
        json = decodeString((char)0, 2558, 1435).intern();
                                break;
                            }
                            case relay: {
        // Relay is the only type decoded with a nonzero char key, which is XOR-ed into every char
        // of its slice.
        json = decodeString((char)14694, 2108, 450).intern();
                                break;
                            }
                            case highSecurityPadlock: {
        json = decodeString((char)0, 3993, 1365).intern();
                                break;
                            }
                            default:
                                return null;
                        }
                        // A fresh Gson instance is built on every call.
                        MemoryMap retrievedMap = new Gson().fromJson(json, MemoryMap.class);
            return retrievedMap;
        }
                int flowLocal10000 = flowState + 27;
        int flowLocal10001 = lastFlowState = flowLocal10000 % 128;
        int flowLocal10001ifZero = flowLocal10000 % 2;
                int flowLocal5541 = flowLocal10001 + 125;
        flowState = flowLocal5541 % 128;
        int flowLocal5542ifZero = flowLocal5541 % 2;
        return null;
            }

            // Decodes a slice of the string table, XOR-ing each char with its index times the key and the given char key.
            private static String decodeString(char key, int offset, int len) {
    int flowLocal17e0 = flowState + 101;
        lastFlowState = flowLocal17e0 % 128;
        int flowLocal17e1ifZero = flowLocal17e0 % 2;
        char[] decoded = new char[len];
        for (
                int i = 0, k = offset;
                k < offset + len;
                i++, k++ ) {
        int flowLocal_4f4f367 = flowState + 17;
        lastFlowState = flowLocal_4f4f367 % 128;
        int flowLocal_4f4f368ifZero = flowLocal_4f4f367 % 2;
        // i * xorKey is a long, so the XOR runs in long arithmetic and the cast keeps the low 16
        // bits. i restarts at 0 for each slice, so the result does not depend on offset.
        decoded[i] = (char) (stringTable[k] ^ i * xorKey ^ key);
            }
            return new String(decoded);
        }

            /**
             * Returns RuntimeException so callers can write throw rethrow(e). The cast to T is
             * erased, so a checked exception escapes without wrapping or a throws clause.
             */
            private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
    }
