/*
 * Plain stand-in for the Bluetooth lock device, for tests and tries only. It plays one lock over
 * Robolectric's Bluetooth shadows and knows nothing of the SDK beyond the bytes on the air.
 */
package stublock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.evvelix.mlclientapi.MlClientApi;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Frames on the port: the phone writes 0x00 + access profile (session start) or 0x01 + sealed
 * command; the lock notifies a status byte followed, when the status is 0, by the sealed reply.
 * Sealed data uses the session nonce, which both sides advance after each seal and open.
 */
public class StubLock extends BluetoothGattCallback implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    public static final UUID SERVICE = UUID.fromString("94e00001-5d5b-11e4-846f-4437e6b36dfb");
    public static final UUID PORT = UUID.fromString("94e00002-5d5b-11e4-846f-4437e6b36dfb");
    static final UUID NOTIFY_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Memory layout of this lock model: four 4-byte counters, the timeout, then 8-byte codes. */
    public static final int FIRMWARE_COUNTER = 0x00, CONFIG_COUNTER = 0x04, PRIMARY_COUNTER = 0x08,
            SECONDARY_COUNTER = 0x0C, UNLOCK_TIMEOUT = 0x10, PRIMARY_CODE = 0x20, SECONDARY_CODES = 0x28;
    public static final byte OK = 0, UNKNOWN_COMMAND = 1, BAD_PARAMETER = 2, NOT_AUTHENTICATED = 3;
    static final long LATENCY_MS = 20;

    public final BluetoothDevice device;
    public final byte[] memory = new byte[SECONDARY_CODES + 5 * 8];
    public final List<byte[]> auditTrail = new ArrayList<>(); // type, length, data
    public boolean primaryUnlocked, primaryOpen, secondaryUnlocked, secondaryOpen, keypadActive, advertising;
    public boolean connected;
    public int battery = 87, temperature = 21, clockOffset; // clockOffset: seconds ahead of the phone
    public byte[] profile;

    private final byte[] key;
    private final int sku, firmware;
    private final long deviceId;
    private byte[] nonce;
    private boolean hangUp;
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic port;
    private final Handler air = new Handler(Looper.getMainLooper());

    public StubLock(String address, byte[] key, int sku, long deviceId, int firmware) {
        this.key = key;
        this.sku = sku;
        this.deviceId = deviceId;
        this.firmware = firmware;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setGattConnectionInterceptor(this);
    }

    /** Puts the advertisement (service UUID, 16 bytes of maker data) where the phone's scans find it. */
    public void advertise() {
        advertising = true;
        ByteBuffer ad = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN);
        ad.put((byte) 17).put((byte) 0x07).putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        ad.put((byte) 17).put((byte) 0xFF).putShort((short) 0x0401).putInt(sku)
                .putInt((int) deviceId).putShort((short) (deviceId >>> 32)).putInt(firmware);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(ad.array()), -60, System.nanoTime());
        ((ShadowBluetoothLeScanner) Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()))
                .addScanResult(result);
    }

    /** Someone opens or closes the door or shackle by hand. */
    public void setOpen(boolean primary, boolean open) {
        if (primary) primaryOpen = open; else secondaryOpen = open;
        log(primary ? (open ? 0x09 : 0x0a) : (open ? 0x0e : 0x0f), seconds(4).array());
    }

    public int lastAuditIndex() {
        return auditTrail.size() - 1;
    }

    /** The little-endian number in memory at the address. */
    public long readMemory(int address, int size) {
        long value = 0;
        for (int i = size - 1; i >= 0; i--) value = value << 8 | memory[address + i] & 0xff;
        return value;
    }

    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        phone = shadow.getGattCallback();
        shadow.setGattCallback(this);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        port = new BluetoothGattCharacteristic(PORT, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        port.addDescriptor(new BluetoothGattDescriptor(NOTIFY_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(port);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(port);
        shadow.setRssi(-60);
        air.postDelayed(() -> { connected = true; newGatt.connect(); }, LATENCY_MS);
    }

    // The phone's side of the link; everything but writes passes straight through.
    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        connected = newState == BluetoothProfile.STATE_CONNECTED;
        if (!connected) nonce = null;
        phone.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        phone.onServicesDiscovered(g, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        phone.onDescriptorWrite(g, descriptor, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
        phone.onReadRemoteRssi(g, rssi, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
        phone.onMtuChanged(g, mtu, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        byte[] frame = characteristic.getValue().clone();
        phone.onCharacteristicWrite(g, characteristic, status);
        air.postDelayed(() -> answer(frame), LATENCY_MS);
    }

    private void answer(byte[] frame) {
        if (!connected) return;
        hangUp = false;
        byte[] reply = frame[0] == 0 ? startSession(Arrays.copyOfRange(frame, 1, frame.length)) : command(frame);
        port.setValue(reply);
        phone.onCharacteristicChanged(gatt, port, reply);
        if (hangUp) {
            air.postDelayed(() -> {
                if (connected) onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            }, LATENCY_MS);
        }
    }

    /** Answers with a fresh nonce and the profile sealed under it, which only the right key opens. */
    private byte[] startSession(byte[] accessProfile) {
        profile = accessProfile;
        nonce = new byte[6];
        new SecureRandom().nextBytes(nonce);
        byte[] proof = MlClientApi.encrypt(key, nonce, accessProfile);
        byte[] reply = ByteBuffer.allocate(7 + proof.length).put(OK).put(nonce).put(proof).array();
        advance();
        return reply;
    }

    private byte[] command(byte[] frame) {
        if (nonce == null) return new byte[]{NOT_AUTHENTICATED};
        byte[] cmd = MlClientApi.decrypt(key, nonce, Arrays.copyOfRange(frame, 1, frame.length));
        advance();
        if (MlClientApi.getLastError() != 0 || cmd.length == 0) return status(NOT_AUTHENTICATED);
        ByteBuffer in = ByteBuffer.wrap(cmd).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer out = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN).put(OK);
        try {
            switch (cmd[0]) {
                case 0x00: // disconnect: bit 0 stops advertising, bit 1 clears the keypad
                    hangUp = true;
                    advertising = (cmd[1] & 1) == 0;
                    keypadActive &= (cmd[1] & 2) == 0;
                    break;
                case 0x01: // keep alive
                    break;
                case 0x02: case 0x14: // authenticated write: address, data
                    write(in.getShort(1), Arrays.copyOfRange(cmd, 3, cmd.length), true);
                    break;
                case 0x03: case 0x15: // read memory: address, size
                    if (cmd[0] == 0x15) out.putShort(in.getShort(1));
                    out.put(memory, in.getShort(1), in.getShort(3));
                    break;
                case 0x04: // write memory: address, data
                    write(in.getShort(1), Arrays.copyOfRange(cmd, 3, cmd.length), false);
                    break;
                case 0x16: // write memory: address, size, data
                    write(in.getShort(1), Arrays.copyOfRange(cmd, 5, 5 + in.getShort(3)), false);
                    break;
                case 0x05:
                    out.put(state(primaryUnlocked, primaryOpen));
                    break;
                case 0x06:
                    out.putInt(lastAuditIndex()).putInt(now()).put((byte) battery);
                    break;
                case 0x07:
                    out.putInt(lastAuditIndex()).putInt(now()).put((byte) temperature);
                    break;
                case 0x08: { // unlock primary, relock after the given seconds
                    primaryUnlocked = true;
                    int relock = cmd[1] & 0xff;
                    log(0x07, seconds(9).putInt(0).put((byte) relock).array());
                    air.postDelayed(() -> { primaryUnlocked = false; log(0x0b, seconds(4).array()); }, relock * 1000L);
                    break;
                }
                case 0x09:
                    out.putInt(now());
                    break;
                case 0x0A: case 0x0B: { // write / nudge time
                    int old = now();
                    clockOffset += in.getInt(1) - old;
                    log(0x04, ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(old).putInt(0).putInt(now()).array());
                    break;
                }
                case 0x0C: { // audit trail: max bytes, first index
                    int max = in.getShort(1), index = Math.max(in.getInt(3), 0);
                    out.putInt(index);
                    for (; index < auditTrail.size() && out.position() + auditTrail.get(index).length <= max; index++) {
                        out.put(auditTrail.get(index));
                    }
                    break;
                }
                case 0x0D:
                    out.putInt(lastAuditIndex());
                    break;
                case 0x0E:
                    out.put(state(secondaryUnlocked, secondaryOpen));
                    break;
                case 0x0F: // unlock the secondary lock; this model has one, index 0
                    if (cmd[1] != 0) return status(BAD_PARAMETER);
                    secondaryUnlocked = true;
                    log(0x0c, seconds(8).putInt(0).array());
                    break;
                case 0x10: // clear one secondary code, 0-based
                    write(SECONDARY_CODES + 8 * checkSlot(in.getShort(1)), new byte[8], false);
                    break;
                case 0x11:
                    write(SECONDARY_CODES, new byte[5 * 8], false);
                    break;
                default:
                    return status(UNKNOWN_COMMAND);
            }
        } catch (RuntimeException e) {
            return status(BAD_PARAMETER);
        }
        byte[] sealed = MlClientApi.encrypt(key, nonce, Arrays.copyOf(out.array(), out.position()));
        advance();
        return ByteBuffer.allocate(sealed.length + 1).put(OK).put(sealed).array();
    }

    private static int checkSlot(int slot) {
        if (slot < 0 || slot > 4) throw new IndexOutOfBoundsException();
        return slot;
    }

    /** Counters are written by the lock alone; each change bumps the counter of its kind. */
    private void write(int address, byte[] data, boolean authenticated) {
        if (address < UNLOCK_TIMEOUT && !authenticated || address + data.length > memory.length) {
            throw new IndexOutOfBoundsException();
        }
        System.arraycopy(data, 0, memory, address, data.length);
        if (address < UNLOCK_TIMEOUT) return;
        int counter = address >= SECONDARY_CODES ? SECONDARY_COUNTER : address >= PRIMARY_CODE ? PRIMARY_COUNTER : CONFIG_COUNTER;
        ByteBuffer.wrap(memory).order(ByteOrder.LITTLE_ENDIAN).putInt(counter, (int) readMemory(counter, 4) + 1);
    }

    private byte[] status(byte code) {
        advance(); // the phone advances after opening even an empty reply
        return new byte[]{code};
    }

    private byte state(boolean unlocked, boolean open) {
        return (byte) ((unlocked ? 1 : 0) | (open ? 2 : 0) | (keypadActive ? 4 : 0));
    }

    private int now() {
        return (int) (System.currentTimeMillis() / 1000) + clockOffset;
    }

    private ByteBuffer seconds(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).putInt(now());
    }

    private void log(int type, byte[] data) {
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        entry.write(type);
        entry.write(data.length);
        entry.write(data, 0, data.length);
        auditTrail.add(entry.toByteArray());
    }

    /** The nonce is a 48-bit little-endian counter. */
    private void advance() {
        for (int i = 0; i < nonce.length && ++nonce[i] == 0; i++) { }
    }
}
