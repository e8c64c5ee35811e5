/*
 * Decodes one lock state byte into three flags, each set when its bit in the byte is set. toString
 * lists the flags that are true.
 */
package com.evvelix.mlbluetoothsdk.enums;

public class MLState {
    public final boolean isKeypadActive;
    public boolean isOpen;
    public boolean isUnlocked;

    /**
     * Each test masks one bit, so state 0x05 gives keypad active and unlocked but not open. Any
     * other bits are ignored.
     */
    public MLState(byte state) {

        this.isKeypadActive = (StateBit.touched.getValue() & state) == StateBit.touched.getValue();
        this.isOpen = (StateBit.opened.getValue() & state) == StateBit.opened.getValue();
        this.isUnlocked = (state & StateBit.unlocked.getValue()) == StateBit.unlocked.getValue();


    }

    @Override
    public String toString() {

        // Adds a marker for each true flag in keypad, open, unlocked order, so 0x03 prints "State
        // (|Open||Unlocked|)".
        String output = "State (";

        if (this.isKeypadActive) {
            output += "|Keypad Active|";
        }

        if (this.isOpen) {
            output += "|Open|";
        }

        if (this.isUnlocked) {
            output += "|Unlocked|";
        }

        output += ")";

        return output;
    }

    /**
     * Single-bit masks for the state byte, visible only inside this class.
     */
    private enum StateBit {
        unlocked ((byte) 0x01),
        opened ((byte) 0x02),
        touched ((byte) 0x04);

        private byte value;

        private StateBit(byte value) {
            this.value = value;
        }

        public final byte getValue() {
            return value;
        }
    }
}
