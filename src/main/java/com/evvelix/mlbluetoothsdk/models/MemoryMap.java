/*
 * Describes a device's supported commands and its setting layout. hasCommand and hasSetting scan
 * these lists in order and match each entry's ID against the enum's getValue().
 */
package com.evvelix.mlbluetoothsdk.models;

import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.SettingType;

import java.util.ArrayList;

@SuppressWarnings({"SameParameterValue", "WeakerAccess", "unused"})
public class MemoryMap {
    public String DeviceId;
    public int FirmwareVersion;
    public ArrayList<Command> Commands;
    public ArrayList<SettingItem> Settings;

    // Returns on the first match. Commands must be assigned before this is called, since iterating
    // over a null list throws NullPointerException.
    public boolean hasCommand(CommandType command) {
        for (Command c : Commands) {
            if (c.ID == command.getValue()) {
                return true;
            }
        }

        return false;
    }

    public boolean hasSetting(SettingType settingType) {
        for (SettingItem i : Settings) {
            if (i.ID == settingType.getValue()) {
                return true;
            }
        }

        return false;
    }

    // These are inner, non-static classes, so each instance needs an enclosing MemoryMap.
    public class SettingItem {
        public int ID;
        public int Address;
        public int Size;
        public String DataType;
        public String Validation;
    }

    public class Command {
        public int ID;
    }
}
