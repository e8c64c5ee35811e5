/*
 * Drives a firmware update one command at a time: once a command succeeds, the callback reports
 * progress and sends the command whose sequence is one higher, wrapped in a new instance of
 * itself. It writes into the FirmwareManager's shared status and reads its commandCount.
 */
package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.enums.MLDisconnectType;
import com.evvelix.mlbluetoothsdk.enums.MLFirmwareUpdateState;
import com.evvelix.mlbluetoothsdk.online.models.FirmwareCommand;
import com.evvelix.mlbluetoothsdk.online.models.FirmwareUpdate;

final class FirmwareCommandCallback implements MLCommandCallback{
	
	private FirmwareManager manager;
	private FirmwareCommand command;
	private FirmwareUpdate update;
	
	FirmwareCommandCallback(FirmwareManager manager, FirmwareCommand command, FirmwareUpdate update){
		this.manager = manager;
		this.command = command;
		this.update = update;
	}

	@Override
	public final void result(Object o, Exception e) {
		if (e == null) {
			manager.status.error = null;
			// After the first command succeeds, the product is disconnected and the disconnect's
			// outcome is ignored.
			if (command.commandSequence == 0)
				manager.product.disconnect(MLDisconnectType.None, new DisconnectCallback());

			// Float math avoids integer division: with 4 commands, sequence 1 gives 2/5*100 = 40,
			// and the last, sequence 3, gives 80 before completion sets 100.
			manager.status.percentComplete = (int) ((command.commandSequence + 1f) / (manager.commandCount + 1f) * 100f);
			manager.product.delegate.firmwareUpdateStatusUpdate(manager.product, manager.status);
			FirmwareCommand nextCommand = null;
			// Steps are matched by sequence, not by array position; a missing next sequence ends
			// the update as Complete.
			for(FirmwareCommand candidate: update.commands)
				if (candidate.commandSequence == command.commandSequence + 1) {
					nextCommand = candidate;
					break;
				}

			if (nextCommand != null) {
				manager.product.updateFirmwareCommand(nextCommand.command, new FirmwareCommandCallback(manager,nextCommand,update));
			} else {
				// A failure to reach the manager is ignored, so completion is still reported.
				try {
					manager.product.getManager().inFirmwareUpdate = false;
				} catch (Exception ignored) {
				}

				manager.status.state = MLFirmwareUpdateState.Complete;
				manager.status.percentComplete = 100;
				manager.product.delegate.firmwareUpdateStatusUpdate(manager.product, manager.status);
			}
		} else {
			manager.status.state = MLFirmwareUpdateState.Error;
			manager.status.error = e;
			manager.product.delegate.firmwareUpdateStatusUpdate(manager.product, manager.status);
		}
	}
	
}
