/*
 * Applies one option of a position setting to a SelectOneDialog. Each "positionX" or "positionY"
 * action of that option sends its first parameter, with the item's base width or height, to the
 * dialog as a target left or top. Other commands are ignored. The index must be valid for the part
 * list, and each parameter must parse as an integer or a NumberFormatException is thrown.
 */
package com.velsanex.atom.locker.settings;

import com.prinedex.theme.liveback2d.setting.Part;
import com.prinedex.theme.liveback2d.setting.PartAction;
import com.prinedex.theme.liveback2d.setting.PositionItem;

import com.velsanex.atom.locker.widget.SelectOneDialog;

class PositionPartRunnable implements Runnable {
	final PositionClickListener owner;
	private final PositionItem item;
	private final int index;
	private final SelectOneDialog dialog;
	
	PositionPartRunnable(PositionClickListener owner, PositionItem item, int index, SelectOneDialog dialog) {
		this.owner = owner;
		this.item = item;
		this.index = index;
		this.dialog = dialog;
	}

	@Override
	public void run() {
		Part selectedPart = (Part)item.getParts().get(index);
		int partActionCount = selectedPart.getPartActionCount();
		for (int j=0; j < partActionCount; j++) {
			PartAction action = selectedPart.getPartAction(j);
			
			if (action.getCommand().equals("positionX")) {
				String params[] = action.getParams();
				int position = Integer.parseInt(params[0]);
				dialog.setTargetLeft(item.getBaseWidth(), position);
			}
			
			if (action.getCommand().equals("positionY")) {
				String params[] = action.getParams();
				int position = Integer.parseInt(params[0]);
				dialog.setTargetTop(item.getBaseHeight(), position);
			}
		}
	}
	
}
