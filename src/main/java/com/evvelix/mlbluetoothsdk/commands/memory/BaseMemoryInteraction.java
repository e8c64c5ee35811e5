/*
 * Builds encrypted memory read and write frames for lock settings and decodes read replies into
 * numbers. A subclass sets product, setting, actionType and, for writes, data, usually in its
 * read, write or isValid methods; then the manager calls execute. execute chooses between the
 * plain and 32-bit opcode variants by checking what the product's memory map lists, lays out the
 * frame for the action type, encrypts it and writes it. Replies are decoded by toInt or toLong
 * according to setting.Size, and findSetting finds a setting by its ID.
 */
package com.evvelix.mlbluetoothsdk.commands.memory;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.commands.BaseCommand;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.SettingType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;
import com.evvelix.mlbluetoothsdk.models.MemoryMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Base class for commands that read or write lock memory settings
 */
public abstract class BaseMemoryInteraction extends BaseCommand {

    /**
     * read and write frames carry the setting's address, while writeAuthenticated sends only the
     * opcode followed by the data.
     */
    public enum MemoryActionType {
        read,
        write,
        writeAuthenticated
    }

    /**
     * Filled by a subclass before execute for write actions; reads never touch it.
     */
    byte[] data; // For writing
    MemoryActionType actionType;
    public MLProduct product;
    /**
     * Must be set before execute, toBytes, toInt or toLong, since Address and Size come from it;
     * subclasses get it with findSetting.
     */
    MemoryMap.SettingItem setting;

    /**
     * Will execute the command, converts all data to little endian before writing
     * @param device : Client device
     * @param product : Product being interacted with
     */
    @Override
    public void execute(ClientDevice device, MLProduct product) {
        ByteBuffer buffer = null;

        if (actionType == MemoryActionType.read) {
            // Layout is opcode, 2-byte address, 2-byte size; e.g. address 0x0010 with size 4 gives
            // op, 10 00, 04 00.
            buffer = ByteBuffer.allocate(5);
            buffer.put(readOpcode()); // Opcode
            buffer.order(ByteOrder.LITTLE_ENDIAN).putShort((short) setting.Address); // Address
            buffer.order(ByteOrder.LITTLE_ENDIAN).putShort((short) setting.Size); // Size
        }
        else if (actionType == MemoryActionType.write) {

            byte op = writeOpcode();

            if (op == CommandType.WriteMemory32.getValue()) {
                // Five extra bytes (opcode, address, length) for the 32-bit variant, three
                // (opcode, address) otherwise; 4 data bytes give 9 or 7.
                buffer = ByteBuffer.allocate(data.length + 5);
            }
            else {
                buffer = ByteBuffer.allocate(data.length + 3);
            }

            buffer.put(op); // Opcode
            buffer.order(ByteOrder.LITTLE_ENDIAN).putShort((short) setting.Address); // Address

            if (op == CommandType.WriteMemory32.getValue()) {
                // The length field is the data length, not setting.Size.
                buffer.order(ByteOrder.LITTLE_ENDIAN).putShort((short) data.length); // Size
            }
            buffer.put(data);
        }

        else if (actionType == MemoryActionType.writeAuthenticated) {
            buffer = ByteBuffer.allocate(data.length + 1);
            buffer.put(writeAuthenticatedOpcode());
            buffer.put(data);
        }

        device.characteristic.setValue(encryptCommand(buffer, device, product));
        advanceNonceAndWrite(device, product);
    }

    /**
     * Read everything, do not call this directly
     *
     * @param product : Product that is being interacted with
     */
    public abstract void read(MLProduct product);

    /**
     * Write everything, do not call this directly
     *
     * @param product : Product that is being interacted with
     */
    public abstract void write(MLProduct product);

    /**
     * Reads the product field, not the parameter passed to execute, so product must be set first.
     */
    private byte readOpcode() {
        if (product.memoryMap.hasCommand(CommandType.ReadMemory32)) {
            return (byte) CommandType.ReadMemory32.getValue();
        }
        else {
            return (byte) CommandType.ReadMemory.getValue();
        }
    }

    private byte writeOpcode() {
        if (product.memoryMap.hasCommand(CommandType.WriteMemory32)) {
            return (byte) CommandType.WriteMemory32.getValue();
        }
        else {
            return (byte) CommandType.WriteMemory.getValue();
        }
    }

    private byte writeAuthenticatedOpcode() {
        if (product.memoryMap.hasCommand(CommandType.WriteAuthenticatedMemory32)) {
            return (byte) CommandType.WriteAuthenticatedMemory32.getValue();
        }
        else {
            return (byte) CommandType.WriteAuthenticatedMemory.getValue();
        }
    }

    @Override
    public ValidationState isValid(MLProduct product) {

        // Only the license is checked here, not hardware support; the result is CommandNotAllowed
        // when actionType is unset or the license refuses.
        if (actionType == MemoryActionType.read) {
            if (LicenseManager.isCommandAllowed(CommandType.ReadMemory)) {
                return ValidationState.Valid;
            }
        }
        else if (actionType == MemoryActionType.write) {
            if (LicenseManager.isCommandAllowed(CommandType.WriteMemory)) {
                return ValidationState.Valid;
            }
        }
        else if (actionType == MemoryActionType.writeAuthenticated) {
            if (LicenseManager.isCommandAllowed(CommandType.WriteAuthenticatedMemory)) {
                return ValidationState.Valid;
            }
        }

        return ValidationState.CommandNotAllowed;
    }

    /**
     * Linear scan that returns the first setting whose ID matches, or null if the memory map has
     * none.
     */
    static MemoryMap.SettingItem findSetting(MLProduct product, SettingType settingType) {
        for (int i = 0; i < product.memoryMap.Settings.size(); i++) {
            MemoryMap.SettingItem setting = product.memoryMap.Settings.get(i);
            if (setting.ID == settingType.getValue()) {
                return setting;
            }
        }
        return null;
    }

    /**
     * The buffer is sized from setting.Size, with 4 for any other size, and holds the value
     * little-endian; for example, 0x1234 with Size 2 gives {0x34, 0x12}.
     */
    final byte[] toBytes (int value) {
        switch (setting.Size) {
            case 1:
                return ByteBuffer.allocate(1).put((byte) value).array();
            case 2:
                return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) value).array();
            case 4:
                return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
            case 8:
                // putLong sign-extends the int, so -1 becomes eight 0xFF bytes.
                return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array();
            default:
                return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
        }
    }

    /**
     * The value starts at index 1 of the decrypted data; when ReadMemory32 is listed, two leading
     * bytes are dropped first. For example, Size 2 and data {a, b, c, 0x34, 0x12} trim to {c,
     * 0x34, 0x12}, and getShort(1) gives 0x1234.
     */
    final int toInt (byte[] bytes){

        if (product.memoryMap.hasCommand(CommandType.ReadMemory32)) {
            // Keyed on the same ReadMemory32 check as readOpcode, so the trimming matches the
            // opcode that was sent.
            bytes = Arrays.copyOfRange(bytes, 2, bytes.length);
        }

        switch (setting.Size) {
            case 1:
                // The byte is signed, so 0xFF returns -1; size 2 is sign-extended the same way.
                return bytes[1];
            case 2:
                return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getShort(1);
            case 4:
                return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(1);
            case 8:
                // For Size 8 only the low four bytes are read as an int; toLong reads all eight.
                return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(1);
            default:
                if (bytes.length > 1) {
                    return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(1);
                } else {
                    return bytes[1];
                }
        }
    }

    /**
     * Trimming follows the same rule as toInt, and sizes 1, 2 and 4 are read as toInt reads them.
     * Size 8 and any other size read eight bytes from index 1.
     */
    final long toLong(byte[] bytes) {

        if (product.memoryMap.hasCommand(CommandType.ReadMemory32)) {
            bytes = Arrays.copyOfRange(bytes, 2, bytes.length);
        }

        switch (setting.Size) {
            case 1:
                return bytes[1];
            case 2:
                return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getShort(1);
            case 4:
                return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt(1);
            case 8:
                // Reads bytes 1 to 8 after trimming, so the trimmed data needs at least nine
                // bytes.
                return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getLong(1);
            default:
                if (bytes.length > 1) {
                    return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getLong(1);
                } else {
                    return bytes[1];
                }
        }
    }
}
