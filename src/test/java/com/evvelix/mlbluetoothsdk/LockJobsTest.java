package com.evvelix.mlbluetoothsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.evvelix.mlbluetoothsdk.bluetoothscanner.ScanCallback;
import com.evvelix.mlbluetoothsdk.bluetoothscanner.Scanner;
import com.evvelix.mlbluetoothsdk.constants.ResponseCodes;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.MLDisconnectType;
import com.evvelix.mlbluetoothsdk.enums.MLState;
import com.evvelix.mlbluetoothsdk.enums.SettingType;
import com.evvelix.mlbluetoothsdk.errors.MLCommandNotAllowedError;
import com.evvelix.mlbluetoothsdk.errors.MLHardwareDoesNotSupport;
import com.evvelix.mlbluetoothsdk.errors.MLInputIncorrectException;
import com.evvelix.mlbluetoothsdk.errors.MLInvalidLicenseException;
import com.evvelix.mlbluetoothsdk.errors.MLNotAnSDKManagedProductException;
import com.evvelix.mlbluetoothsdk.models.MLBatteryLevelModel;
import com.fenvivio.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stublock.StubLock;

/** SDK jobs 15-18 driven through the public calls against the lock stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LockJobsTest {

    @Test
    public void theAppsLicenceIsRefused() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        try {
            new MLBluetoothSDK(app.getString(R.string.ML_BT_SDK_LICENSE), app);
            throw new AssertionError("licence accepted");
        } catch (MLInvalidLicenseException refused) {
            // the refusal the constructor declares
        }
    }

    @Test
    public void scansConnectsAndStops() throws Exception {
        LockRig rig = new LockRig().connect();
        assertEquals(Arrays.asList("ready", "found " + LockRig.deviceId(), "connected"), rig.events);
        assertTrue(rig.product.isConnected && rig.lock.connected && rig.sdk.scanner.isScanning);
        assertArrayEquals("agent-0042".getBytes(), rig.lock.profile);

        rig.sdk.stopScanning();
        rig.air(1);
        assertFalse(rig.sdk.scanner.isScanning || rig.lock.connected || rig.product.isConnected);
        assertEquals("disconnected", rig.events.get(3));
        rig.sdk.stopSDK();
    }

    @Test
    public void unlocksBothLocksReadsStatesAndRelocks() throws Exception {
        LockRig rig = new LockRig().connect();
        rig.product.unlockPrimaryLock(5, rig.as("unlock"));
        rig.product.unlockSecondaryLock(0, rig.as("unlock 2"));
        rig.lock.setOpen(false, true);
        rig.product.readPrimaryLockState(rig.as("state"));
        rig.product.readSecondaryLockState(rig.as("state 2"));
        rig.air(1);
        assertEquals("Success", rig.got.get("unlock"));
        assertEquals("Success", rig.got.get("unlock 2"));
        assertTrue(rig.lock.primaryUnlocked && rig.lock.secondaryUnlocked);
        assertTrue(((MLState) rig.got.get("state")).isUnlocked);
        MLState second = (MLState) rig.got.get("state 2");
        assertTrue(second.isUnlocked && second.isOpen);

        rig.air(5);
        rig.product.readPrimaryLockState(rig.as("state"));
        rig.air(1);
        assertFalse(((MLState) rig.got.get("state")).isUnlocked);
    }

    @Test
    public void readsBatteryRssiKeepsAliveAndSetsTheLockClock() throws Exception {
        LockRig rig = new LockRig();
        rig.lock.clockOffset = 3600;
        rig.connect();
        assertTrue(Math.abs(rig.lock.clockOffset) <= 2);

        rig.product.readBatteryLevel(rig.as("battery"));
        rig.product.readRssi(rig.as("rssi"));
        rig.product.keepAlive(rig.as("keepAlive"));
        rig.air(1);
        MLBatteryLevelModel battery = (MLBatteryLevelModel) rig.got.get("battery");
        assertEquals(87, battery.batteryLevel);
        assertEquals(rig.lock.lastAuditIndex(), battery.index);
        assertEquals(-60, rig.got.get("rssi"));
        assertEquals("Success", rig.got.get("keepAlive"));
    }

    @Test
    public void clearsPasscodesAndDisconnects() throws Exception {
        LockRig rig = new LockRig().connect();
        rig.product.writeSecondaryPasscode(1, new String[]{"4", "4", "5", "5"}, rig.as("write 1"));
        rig.product.writeSecondaryPasscode(2, new String[]{"5", "6", "7", "8"}, rig.as("write 2"));
        rig.air(1);
        assertEquals(4455, rig.lock.readMemory(StubLock.SECONDARY_CODES, 4));
        rig.product.clearSecondaryPasscode((short) 2, rig.as("clear 2"));
        rig.air(1);
        assertEquals("Success", rig.got.get("clear 2"));
        assertEquals(0, rig.lock.readMemory(StubLock.SECONDARY_CODES + 8, 4));
        assertEquals(4455, rig.lock.readMemory(StubLock.SECONDARY_CODES, 4));
        rig.product.clearAllSecondaryPasscodes(rig.as("clear all"));
        rig.air(1);
        assertEquals(0, rig.lock.readMemory(StubLock.SECONDARY_CODES, 4));

        rig.product.disconnect(MLDisconnectType.PreventAdvertising, rig.as("disconnect"));
        rig.air(1);
        assertEquals("Success", rig.got.get("disconnect"));
        assertFalse(rig.lock.advertising || rig.lock.connected || rig.product.isConnected);
        assertTrue(rig.events.contains("disconnected"));
    }

    @Test
    public void writesMemorySettingsAndReadsThemBack() throws Exception {
        LockRig rig = new LockRig().connect();
        String[] code = {"1", "2", "0", "9"};
        rig.product.writePrimaryPasscode(code, rig.as("write primary"));
        rig.product.writeSecondaryPasscode(3, new String[]{"9", "8", "7", "6", "5"}, rig.as("write 3"));
        rig.product.writeUnlockTimeout(300, rig.as("write timeout"));
        rig.product.writeAuthenticatedCommand(Base64.encodeToString(new byte[]{0, 0, 7, 0, 0, 0}, Base64.NO_WRAP), rig.as("authenticated"));
        rig.air(1);
        assertEquals("Success", rig.got.get("authenticated"));
        rig.product.readPrimaryPasscode(rig.as("primary"));
        rig.product.readSecondaryPasscode(3, rig.as("secondary"));
        rig.product.readUnlockTimeout(rig.as("timeout"));
        rig.product.readPrimaryPasscodeCounter(rig.as("primary count"));
        rig.product.readSecondaryPasscodeCounter(rig.as("secondary count"));
        rig.product.readPublicConfigurationCounter(rig.as("config count"));
        rig.product.readFirmwareCounter(rig.as("firmware count"));
        rig.air(1);
        assertArrayEquals(code, (String[]) rig.got.get("primary"));
        assertArrayEquals(new String[]{"9", "8", "7", "6", "5"}, (String[]) rig.got.get("secondary"));
        assertEquals(300, rig.got.get("timeout"));
        assertEquals(300, rig.lock.readMemory(StubLock.UNLOCK_TIMEOUT, 2));
        assertEquals(1, rig.got.get("primary count"));
        assertEquals(1, rig.got.get("secondary count"));
        assertEquals(1, rig.got.get("config count"));
        assertEquals(7, rig.got.get("firmware count"));
    }

    @Test
    public void commandsTheLicenceDeniesAreRefused() throws Exception {
        LockRig rig = new LockRig(CommandType.UnlockSecondaryLock).connect();
        rig.product.unlockSecondaryLock(0, rig.as("unlock 2"));
        rig.air(1);
        assertTrue(rig.got.get("unlock 2") instanceof MLCommandNotAllowedError);
        assertFalse(rig.lock.secondaryUnlocked);

        // The manager reports refusals through BaseCommand.callback.
        LockRig.license(CommandType.KeepAlive, CommandType.WriteAuthenticatedMemory);
        rig.product.autoDisconnect = true;
        rig.product.keepAlive(rig.as("keepAlive"));
        rig.product.updateFirmwareCommand("AAEC", rig.as("firmware"));
        rig.air(1);
        assertTrue(rig.got.get("keepAlive") instanceof MLCommandNotAllowedError);
        assertTrue(rig.got.get("firmware") instanceof MLCommandNotAllowedError);
    }

    @Test
    public void settingsTheMapLacksAndBadInputAreRefused() throws Exception {
        LockRig rig = new LockRig();
        rig.product.memoryMap.Settings.removeIf(s -> s.ID == SettingType.UnlockTimeout.getValue());
        rig.connect();
        rig.product.readUnlockTimeout(rig.as("timeout"));
        rig.product.writePrimaryPasscode(new String[]{"0", "1", "2", "3"}, rig.as("primary"));
        rig.air(1);
        assertTrue(rig.got.get("timeout") instanceof MLHardwareDoesNotSupport);
        assertTrue(rig.got.get("primary") instanceof MLInputIncorrectException);
        assertEquals(0, rig.lock.readMemory(StubLock.PRIMARY_COUNTER, 4));
    }

    @Test
    public void anErrorStatusFromTheLockReachesTheCallerAndTheSessionGoesOn() throws Exception {
        LockRig rig = new LockRig().connect();
        rig.product.unlockSecondaryLock(3, rig.as("unlock 2"));
        rig.product.readBatteryLevel(rig.as("battery"));
        rig.air(1);
        assertEquals(ResponseCodes.ErrorString(StubLock.BAD_PARAMETER), ((Exception) rig.got.get("unlock 2")).getMessage());
        assertFalse(rig.lock.secondaryUnlocked);
        assertTrue(rig.got.get("battery") instanceof MLBatteryLevelModel);
    }

    @Test
    public void aCommandThatThrowsWhileCheckedOrSentGetsTheErrorAndTheNextRuns() throws Exception {
        LockRig rig = new LockRig().connect();
        rig.product.readSecondaryPasscode(7, rig.as("slot 7"));
        rig.product.writePrimaryPasscode(new String[]{"7", "x", "2", "5"}, rig.as("primary"));
        rig.product.readBatteryLevel(rig.as("battery"));
        rig.product.unlockPrimaryLock(4, rig.as("unlock"));
        rig.air(1);
        assertTrue(rig.got.get("slot 7") instanceof Exception);
        assertTrue(rig.got.get("primary") instanceof Exception);
        assertEquals(0, rig.lock.readMemory(StubLock.PRIMARY_COUNTER, 4));
        assertTrue(rig.got.get("battery") instanceof MLBatteryLevelModel);
        assertEquals("Success", rig.got.get("unlock"));
        assertTrue(rig.lock.primaryUnlocked);
    }

    @Test
    public void aSecondaryPasscodeIndexOutsideOneToFiveIsBadInput() throws Exception {
        LockRig rig = new LockRig().connect();
        rig.product.writeSecondaryPasscode(6, new String[]{"1", "2", "3", "4"}, rig.as("write 6"));
        rig.product.readSecondaryPasscode(0, rig.as("read 0"));
        rig.air(1);
        assertTrue(rig.got.get("write 6") instanceof MLInputIncorrectException);
        assertTrue(rig.got.get("read 0") instanceof MLInputIncorrectException);
    }

    @Test
    public void memorySettingsOfALockNotConnectedGetTheError() throws Exception {
        MLProduct product = new MLProduct(LockRig.deviceId(), "a2V5|cA==", 5);
        List<Exception> errors = new ArrayList<>();
        product.readUnlockTimeout((r, e) -> errors.add(e));
        product.writeUnlockTimeout(30, (r, e) -> errors.add(e));
        product.readSecondaryPasscodeCounter((r, e) -> errors.add(e));
        product.writeAuthenticatedCommand("AAEC", (r, e) -> errors.add(e));
        assertEquals(4, errors.size());
        assertTrue(errors.stream().allMatch(e -> e instanceof MLNotAnSDKManagedProductException));
    }

    @Test
    public void scanningWithNoBluetoothManagerReportsAFailedScan() throws Exception {
        LockRig rig = new LockRig();
        ((ShadowContextImpl) Shadow.extract(rig.app.getBaseContext())).removeSystemService(Context.BLUETOOTH_SERVICE);
        Scanner scanner = Robolectric.buildService(Scanner.class).create().get();
        scanner.scanCallback = new ScanCallback(rig.sdk, rig);
        scanner.startScan();
        assertFalse(scanner.isScanning);
        assertTrue(rig.events.contains("scan failed -1"));
    }

    @Test
    public void aWrongProductKeyGetsNoSession() throws Exception {
        LockRig rig = new LockRig();
        rig.product.setAccessProfile(Base64.encodeToString("other-key-16byte".getBytes(), Base64.NO_WRAP) + "|YWdlbnQ=");
        rig.connect();
        assertFalse(rig.product.isConnected);
        assertTrue(rig.events.get(rig.events.size() - 1).startsWith("not connected"));
        assertFalse(rig.lock.connected);
    }
}
