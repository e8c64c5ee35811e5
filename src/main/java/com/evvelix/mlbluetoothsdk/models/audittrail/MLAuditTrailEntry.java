/*
 * Holds the state shared by every decoded audit-trail event. The subclasses' parse methods fill
 * dateTime and, where their payload carries them, userId, firmwareVersion or an invalid-type field
 * through the setters here. Callers set eventIndex and firmwareCounter through the int setters
 * that IAuditTrailEntry also declares. Every field has a wrapper, Date or enum type, so a field
 * that neither parse nor a caller has set reads as null.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;
import com.evvelix.mlbluetoothsdk.enums.MLInvalidAccessType;
import com.evvelix.mlbluetoothsdk.enums.MLInvalidPasscodeType;
import com.evvelix.mlbluetoothsdk.enums.MLPasscodeUnlockType;

import java.io.Serializable;
import java.util.Date;

@SuppressWarnings({"WeakerAccess", "unused"})
public class MLAuditTrailEntry implements Serializable {
    // Set through setEventIndex, which autoboxes its int argument. Null until then.
    public Integer eventIndex;
    public AuditTrailEntryType type;
    // Subclass parse methods store the seconds count times 1000 here. For example, 16 seconds
    // becomes a Date 16000 ms after the epoch.
    public Date dateTime;
    public Integer userId;
    public MLInvalidPasscodeType invalidPasscodeType;
    public MLPasscodeUnlockType passcodeUnlockType;
    public Integer unlockTime;
    public Integer firmwareVersion;
    public MLInvalidAccessType invalidAccessType;
    public Date newTime;
    public Integer counterValue;
    public Integer secondaryPasscodeIndex;
    // Stays null unless a caller invokes setFirmwareCounter.
    public Integer firmwareCounter;

    public Integer getEventIndex() {
        return eventIndex;
    }

    // The subclasses override getType with a fixed value, so for them setType changes only
    // this field, not what getType returns.
    public AuditTrailEntryType getType() {
        return type;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public Integer getUserId() {
        return userId;
    }

    public MLInvalidPasscodeType getInvalidPasscodeType() {
        return invalidPasscodeType;
    }

    public MLPasscodeUnlockType getPasscodeUnlockType() {
        return passcodeUnlockType;
    }

    public Integer getUnlockTime() {
        return unlockTime;
    }

    public Integer getFirmwareVersion() {
        return firmwareVersion;
    }

    public MLInvalidAccessType getInvalidAccessType() {
        return invalidAccessType;
    }

    public void setInvalidAccessType(MLInvalidAccessType invalidAccessType) {
        this.invalidAccessType = invalidAccessType;
    }

    public Date getNewTime() {
        return newTime;
    }

    public Integer getCounterValue() {
        return counterValue;
    }

    public Integer getSecondaryPasscodeIndex() {
        return secondaryPasscodeIndex;
    }

    public Integer getFirmwareCounter() {
        return firmwareCounter;
    }

    // Takes an int to match IAuditTrailEntry, so this setter cannot store null.
    public void setFirmwareCounter(int value) {
        this.firmwareCounter = value;
    }

    public void setEventIndex(int eventIndex) {
        this.eventIndex = eventIndex;
    }

    public void setSecondaryPasscodeIndex(Integer secondaryPasscodeIndex) {
        this.secondaryPasscodeIndex = secondaryPasscodeIndex;
    }

    public void setCounterValue(Integer counterValue) {
        this.counterValue = counterValue;
    }

    public void setNewTime(Date newTime) {
        this.newTime = newTime;
    }

    public void setType(AuditTrailEntryType type) {
        this.type = type;
    }

    // The subclasses' parse methods call this with the payload's leading seconds count converted
    // to a Date.
    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    // The firmware update events and InvalidWirelessAccessAttempt pass an int read from the
    // payload, which is autoboxed here.
    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public void setInvalidPasscodeType(MLInvalidPasscodeType invalidPasscodeType) {
        this.invalidPasscodeType = invalidPasscodeType;
    }

    public void setPasscodeUnlockType(MLPasscodeUnlockType passcodeUnlockType) {
        this.passcodeUnlockType = passcodeUnlockType;
    }

    public void setUnlockTime(Integer unlockTime) {
        this.unlockTime = unlockTime;
    }

    public void setFirmwareVersion(Integer firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }
}
