/*
 * Requests a block of lock audit-trail events starting at a caller-chosen index and turns the
 * decrypted reply into an AuditTrail. execute sends a seven-byte encrypted command. completion
 * decrypts the reply, reads the index of the first returned event, then walks a run of
 * type-length-data records. parseEvent, using convert, maps each record to a typed
 * IAuditTrailEntry, and records with unrecognised types are dropped. Results and errors both go to
 * the AuditTrail callback held in this class, not the inherited callback field.
 */
package com.evvelix.mlbluetoothsdk.commands;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.errors.MLInvalidReadDataException;
import com.evvelix.mlbluetoothsdk.models.audittrail.AuditTrail;
import com.evvelix.mlbluetoothsdk.models.audittrail.AutomaticRelock;
import com.evvelix.mlbluetoothsdk.models.audittrail.AutomaticRelockShackle;
import com.evvelix.mlbluetoothsdk.models.audittrail.BasicEntry;
import com.evvelix.mlbluetoothsdk.models.audittrail.Closed;
import com.evvelix.mlbluetoothsdk.models.audittrail.ClosedShackle;
import com.evvelix.mlbluetoothsdk.models.audittrail.DemoModeDisabled;
import com.evvelix.mlbluetoothsdk.models.audittrail.DemoModeEnabled;
import com.evvelix.mlbluetoothsdk.models.audittrail.FirmwareUpdateCompleted;
import com.evvelix.mlbluetoothsdk.models.audittrail.FirmwareUpdateInitiated;
import com.evvelix.mlbluetoothsdk.models.audittrail.IAuditTrailEntry;
import com.evvelix.mlbluetoothsdk.models.audittrail.InvalidPasscode;
import com.evvelix.mlbluetoothsdk.models.audittrail.InvalidWirelessAccessAttempt;
import com.evvelix.mlbluetoothsdk.models.audittrail.Lockout;
import com.evvelix.mlbluetoothsdk.models.audittrail.Opened;
import com.evvelix.mlbluetoothsdk.models.audittrail.OpenedShackle;
import com.evvelix.mlbluetoothsdk.models.audittrail.PasscodeUnlock;
import com.evvelix.mlbluetoothsdk.models.audittrail.PasscodeUnlockShackle;
import com.evvelix.mlbluetoothsdk.models.audittrail.TimeStopped;
import com.evvelix.mlbluetoothsdk.models.audittrail.TimeWritten;
import com.evvelix.mlbluetoothsdk.models.audittrail.WirelessUnlock;
import com.evvelix.mlbluetoothsdk.models.audittrail.WirelessUnlockShackle;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ReadAuditTrail extends BaseCommand {
    /**
     * Index of the first audit event to request; written little-endian into bytes 3–6 of the
     * command.
     */
    private int startIndex;
    /**
     * Receives either the parsed trail or an error, each call passing null for the other argument.
     */
    private MLCommandCallback<AuditTrail> trailCallback;

    public ReadAuditTrail(final int startIndex, final MLCommandCallback<AuditTrail> callback) {
        this.trailCallback = callback;
        this.startIndex = startIndex;
    }

    @Override
    public void execute(final ClientDevice device, final MLProduct product) {
        // Layout: byte 0 is the command type, bytes 1–2 the fixed short 496, bytes 3–6 startIndex;
        // 1 + 2 + 4 = 7 bytes, so the buffer ends exactly full.
        ByteBuffer buffer = ByteBuffer.allocate(7);
        buffer.put((byte) CommandType.ReadAuditTrail.getValue());
        // order() switches the buffer to little-endian for this put and every later one; the
        // command byte written before it is a single byte, so byte order does not affect it. For
        // startIndex 10 the last four bytes are 0A 00 00 00.
        buffer.order(ByteOrder.LITTLE_ENDIAN).putShort((short) 496);
        buffer.order(ByteOrder.LITTLE_ENDIAN).putInt(this.startIndex);
        device.characteristic.setValue(encryptCommand(buffer, device, product));
        advanceNonceAndWrite(device, product);
    }

    @Override
    public void completion(final ClientDevice device, final MLProduct product, final byte[] response) {
        DecryptResult result = decryptResponse(response, device, product);
        // Decryption errors are forwarded unchanged; bluetoothSuccess stays unset on this path and
        // on the short-data path below.
        if (result.exception != null) {
            trailCallback.result(null, result.exception);
            return;
        }

        // Five bytes is the minimum header: byte 0 plus the four-byte first index. A null or
        // shorter payload is reported as MLInvalidReadDataException carrying whatever was
        // received.
        if (result.data == null || result.data.length < 5) {
            MLInvalidReadDataException exception = new MLInvalidReadDataException();
            exception.data = result.data;
            trailCallback.result(null, exception);
            return;
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(result.data);
        AuditTrail trail = new AuditTrail();
        // firstIndex is the little-endian int at bytes 1–4; absolute getInt(1) leaves the buffer
        // position unchanged.
        trail.firstIndex = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt(1);

        // Everything after the header is the event stream; when it is empty the loop runs zero
        // times and an empty trail is returned.
        byte[] eventBytes = Arrays.copyOfRange(result.data, 5, result.data.length);
        int relativeIndex = 0;
        int bytesRead = 0;
        // Each record needs at least its two header bytes, type and length, and a single leftover
        // byte is ignored. Example: [t1, 2, a, b, t2, 0] yields entry one with data [a, b]
        // (bytesRead goes from 0 to 4), then entry two with empty data (4 to 6), and the loop
        // stops at 6.
        while ((bytesRead + 2) <= eventBytes.length) {

            BasicEntry entry = new BasicEntry();
            // Indices follow position in the stream, so a record of unknown type still uses up an
            // index and later entries keep their absolute numbering.
            entry.auditIndex = trail.firstIndex + relativeIndex;
            entry.eventType = convert(eventBytes[bytesRead]);
            // Masking with 0xff reads the length as unsigned, 0 to 255, instead of a negative
            // byte.
            entry.dataLength = eventBytes[bytesRead + 1] & 0xff;
            entry.data = Arrays.copyOfRange(eventBytes, bytesRead + 2, bytesRead + entry.dataLength + 2);

            IAuditTrailEntry theEvent = parseEvent(entry);
            if (theEvent != null) {
                trail.entries.add(theEvent);
            }

            // Skip the two header bytes plus the declared data length to land on the next record.
            bytesRead += 2 + entry.dataLength;
            relativeIndex++;
        }

        // Set only here, after the whole stream has been parsed.
        this.bluetoothSuccess = true;
        this.trailCallback.result(trail, null);
    }

    @Override
    public ValidationState isValid(MLProduct product) {
        return ValidationState.Valid;
    }

    /**
     * Builds the typed entry for one raw record. It returns null when convert found no matching
     * type or the type has no case below. Otherwise it stamps the record's absolute index on the
     * new entry and then lets the entry parse its own data bytes from raw.
     */
    public static IAuditTrailEntry parseEvent(BasicEntry raw) {
        IAuditTrailEntry entry = null;

        // Unknown event type
        if (raw.eventType == null) {
            return null;
        }

        switch (raw.eventType) {
            case FirmwareUpdateInitiated:
                entry = new FirmwareUpdateInitiated();
                break;
            case FirmwareUpdateCompleted:
                entry = new FirmwareUpdateCompleted();
                break;
            case TimeStopped:
                entry = new TimeStopped();
                break;
            case TimeWritten:
                entry = new TimeWritten();
                break;
            case InvalidWirelessAccessAttempt:
                entry = new InvalidWirelessAccessAttempt();
                break;
            case InvalidPasscode:
                entry = new InvalidPasscode();
                break;
            case WirelessUnlock:
                entry = new WirelessUnlock();
                break;
            case PasscodeUnlock:
                entry = new PasscodeUnlock();
                break;
            case Opened:
                entry = new Opened();
                break;
            case Closed:
                entry = new Closed();
                break;
            case AutomaticRelock:
                entry = new AutomaticRelock();
                break;
            case WirelessUnlockShackle:
                entry = new WirelessUnlockShackle();
                break;
            case PasscodeUnlockShackle:
                entry = new PasscodeUnlockShackle();
                break;
            case OpenedShackle:
                entry = new OpenedShackle();
                break;
            case ClosedShackle:
                entry = new ClosedShackle();
                break;
            case AutomaticRelockShackle:
                entry = new AutomaticRelockShackle();
                break;
            case DemoModeEnabled:
                entry = new DemoModeEnabled();
                break;
            case DemoModeDisabled:
                entry = new DemoModeDisabled();
                break;
            case Lockout:
                entry = new Lockout();
                break;
            default:
                entry = null;
                break;
        }

        if (entry == null) {
            return null;
        }

        entry.setEventIndex(raw.auditIndex);

        entry.parse(raw);

        return entry;
    }

    /**
     * Linear search over AuditTrailEntryType values, comparing getValue() with the raw byte. It
     * returns the first match, or null when none matches, which parseEvent treats as an unknown
     * event.
     */
    public static AuditTrailEntryType convert(byte data) {
        for (AuditTrailEntryType type : AuditTrailEntryType.values()) {
            if (type.getValue() == data) {
                return type;
            }
        }

        return null;
    }
}
