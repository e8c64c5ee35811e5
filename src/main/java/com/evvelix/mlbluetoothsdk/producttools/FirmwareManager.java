/*
 * Runs and then confirms firmware updates for a product. doFirmwareUpdate downloads the command
 * list through VESdkWebClient and hands the first step to FirmwareCommandCallback, which chains
 * the remaining steps through the shared status and commandCount fields. queueValidation later
 * asks the server to verify the product's firmware version, and it uses a caller-owned list of
 * device IDs so that a device already listed is not validated again.
 */
package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.MLFirmwareUpdateState;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;
import com.evvelix.mlbluetoothsdk.models.MLFirmwareUpdateStatus;
import com.evvelix.mlbluetoothsdk.online.VESdkWebClient;
import com.evvelix.mlbluetoothsdk.online.models.FirmwareCommand;
import com.evvelix.mlbluetoothsdk.online.models.FirmwareUpdate;

import java.util.List;

public class FirmwareManager {
	MLProduct product;
	/**
	 * One status object is reused for every report and every update, so fields set in earlier
	 * steps persist until they are overwritten.
	 */
	MLFirmwareUpdateStatus status = new MLFirmwareUpdateStatus();
	FirmwareManager(MLProduct product)
	{
		this.product = product;
	}

	/**
	 * Total commands in the current update; FirmwareCommandCallback divides by this count plus one
	 * to compute progress.
	 */
	int commandCount;

	public void doFirmwareUpdate(final MLProduct productToUpdate, final int firmwareVersion, final boolean skipFirstCommand) {
		// Without an FWUpdate license the call returns silently, with no status report.
		if (!LicenseManager.isCommandAllowed(CommandType.FWUpdate)) return;
		this.product = productToUpdate;
		status.state = MLFirmwareUpdateState.Downloading;
		product.delegate.firmwareUpdateStatusUpdate(product, status);
		VESdkWebClient.getClient().getFirmwareUpdateData(productToUpdate.deviceId, firmwareVersion, new MLCommandCallback() {
			@Override
			public void result(Object o, Exception e) {
				FirmwareUpdate update = (FirmwareUpdate) o;
				if (e != null) {
					status.state = MLFirmwareUpdateState.Error;
					status.error = e;
					productToUpdate.delegate.firmwareUpdateStatusUpdate(productToUpdate, status);
					return;
				}

				status.error = null;
				commandCount = update.commands.length;
				status.state = MLFirmwareUpdateState.Applying;
				status.percentComplete = 0;
				int startCommand = 0;
				// Skipping starts the chain at sequence 1 and reports 1% instead of 0%.
				if(skipFirstCommand) {
					status.percentComplete = 1;
					startCommand = 1;
				}
				productToUpdate.delegate.firmwareUpdateStatusUpdate(productToUpdate, status);

				FirmwareCommand firstCommand = null;
				for(FirmwareCommand command: update.commands)
					if (command.commandSequence == startCommand) {
						firstCommand = command;
						break;
					}

				// If no command has the start sequence, nothing is sent and the state stays
				// Applying.
				if (firstCommand != null)
					product.updateFirmwareCommand(firstCommand.command, new FirmwareCommandCallback(FirmwareManager.this, firstCommand, update));
			}
		});
	}

	final void queueValidation(final List<String> queue)
	{
		Boolean inFirmwareUpdate;
		// If the manager can't be reached, no validation is attempted.
		try {
			inFirmwareUpdate = this.product.getManager().inFirmwareUpdate;
		} catch (Exception e) {
			return;
		}
		if (!inFirmwareUpdate)
		if (!queue.contains(this.product.deviceId)) {
			queue.add(this.product.deviceId);
			status.state = MLFirmwareUpdateState.Validating;
			this.product.delegate.firmwareUpdateStatusUpdate(this.product, status);
			VESdkWebClient.getClient().verifyFirmwareUpdate(this.product.deviceId, this.product.firmwareVersion, new MLCommandCallback() {
				
				@Override
				public void result(Object o, Exception e) {
					Boolean result = (Boolean) o;
					if (e == null) {
						// On true the ID stays queued, so later calls skip this device; on false
						// it is removed so a later call can retry, and the status, still
						// Validating, is reported.
						if (result)  {
							status.state = MLFirmwareUpdateState.Complete;
							product.delegate.shouldUpdateProductData(product);
						}
						else
							queue.remove(product.deviceId);
						product.delegate.firmwareUpdateStatusUpdate(product, status);
					} else {
						status.state = MLFirmwareUpdateState.Error;
						status.error = e;
						queue.remove(product.deviceId);
						product.delegate.firmwareUpdateStatusUpdate(product, status);
					}
				}
			});		}
	}

}
