package com.evvelix.mlbluetoothsdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanRecord;

import com.evvelix.mlbluetoothsdk.bluetoothscanner.AdvertisementData;
import com.evvelix.mlbluetoothsdk.bluetoothscanner.AdvertisementRecord;
import com.evvelix.mlbluetoothsdk.bluetoothscanner.AdvertisementType;
import com.evvelix.mlbluetoothsdk.bluetoothscanner.Nonce;
import com.evvelix.mlbluetoothsdk.utility.LittleEndian;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

/**
 * Class represents device that is accessible though Bluetooth protocol.
 */
public class ClientDevice {

    public final UUID serviceUUID;
    public UUID gattServiceUUID;
    public BluetoothDevice bluetoothDevice;
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic characteristic;
    public boolean isFWBootMode = false;

    public int companyId;
    public int sku;
    public long deviceId;
    public int firmwareVersion;

    public boolean isWaitingForRead;
    public boolean characteristicChanged;
    public boolean isConnecting;
    public boolean isConnected;
    public boolean isUnlocking;
    public boolean hasSession;
    public boolean isWriting;
    public Nonce nonce;

    /**
     * Reads the service UUID and the manufacturer fields from the advertisement. If a field is
     * absent or unusable, it keeps its default value instead of throwing.
     */
    public ClientDevice(BluetoothDevice inDevice, ScanRecord inRecord) {

        AdvertisementData data = new AdvertisementData(inRecord.getBytes());
        Map<AdvertisementType, AdvertisementRecord> records = data.getRecords();

        UUID tmpServiceUUID = UUID.fromString("00000000-0000-0000-0000-000000000000");
        AdvertisementRecord record = records.get(AdvertisementType.UUID128);

        if(record != null) {
            byte[] rawUuid = record.getData();
            if (rawUuid.length >= 16) {
                // A UUID128 record shorter than 16 bytes keeps the default. Bytes after the first
                // 16 are ignored.
                final ByteBuffer bb = ByteBuffer.wrap(rawUuid, 0, 16).order(ByteOrder.LITTLE_ENDIAN);
                long mostSigBits = bb.getLong();
                long leastSigBits = bb.getLong();
                // The UUID is advertised in little-endian order, so the first long read holds the
                // low 64 bits. That is why the arguments are swapped.
                tmpServiceUUID = new UUID(leastSigBits, mostSigBits);
            }
        }

        serviceUUID = tmpServiceUUID;

        record = records.get(AdvertisementType.MANUFACTURER_SPECIFIC_DATA);

        if(record != null) {
            try {
                byte[] rawData = records.get(AdvertisementType.MANUFACTURER_SPECIFIC_DATA).getData();
                // The layout is 2 bytes company id, 4 bytes SKU, 6 bytes device id and 4 bytes
                // firmware version, all little-endian. Any other length leaves bluetoothDevice
                // null and the numeric fields 0.
                if (rawData.length == 16) {
                    bluetoothDevice = inDevice;
                    companyId = LittleEndian.getInt(Arrays.copyOfRange(rawData, 0, 2));
                    sku = LittleEndian.getInt(Arrays.copyOfRange(rawData, 2, 6));
                    deviceId = LittleEndian.getLong(Arrays.copyOfRange(rawData, 6, 12));
                    ByteBuffer bb = ByteBuffer.wrap(Arrays.copyOfRange(rawData, 12, 16));
                    bb.order(ByteOrder.LITTLE_ENDIAN);
                    firmwareVersion = bb.getInt();

                    isFWBootMode = "94e00000-5d5b-11e4-846f-4437e6b36dfb".equals(serviceUUID.toString());
                }
            }
            catch(Exception e){

            }
        }
    }

    /**
     * Two devices count as the same lock when their device ids match, whatever their other fields
     * hold.
     */
    public boolean isEqualTo(ClientDevice cd) {
        return deviceId == cd.deviceId;
    }

    public static boolean isValidProduct(String serviceUUID){
        return "94e00001-5d5b-11e4-846f-4437e6b36dfb".equals(serviceUUID) ||
                "94e00000-5d5b-11e4-846f-4437e6b36dfb".equals(serviceUUID);
    }

    /**
     * Gives the device id in upper-case base 36, left-padded with zeros to at least 6 characters.
     * For example, 35 gives "z", which becomes "00000Z".
     */
    public String getDeviceIdString() {
        String deviceIdString = Long.toString(deviceId, 36);
        if(deviceIdString.length() < 6) {
            deviceIdString = "000000".substring(deviceIdString.length()) + deviceIdString;
        }
        deviceIdString = deviceIdString.toUpperCase();
        return deviceIdString;
    }
}
