/*
 * Moves the position dialog's preview target when the user checks a different radio button. The
 * checked id is used as the index into the item's parts list. Each "positionX" or "positionY"
 * action of that part sets the target's left or top from its first parameter, passed along with
 * the item's base width or height.
 */
package com.velsanex.atom.locker.settings;

import android.widget.RadioGroup;

import com.velsanex.atom.locker.widget.SelectOneDialog;
import com.prinedex.theme.liveback2d.setting.Part;
import com.prinedex.theme.liveback2d.setting.PartAction;
import com.prinedex.theme.liveback2d.setting.PositionItem;

class PositionCheckedListener implements RadioGroup.OnCheckedChangeListener{
	final PositionClickListener outer;
	private final PositionItem item;
	private final SelectOneDialog dialog;

	PositionCheckedListener( PositionClickListener outer,
			PositionItem positionItem, SelectOneDialog dialog) {
		this.outer = outer;
		this.item = positionItem;
		this.dialog = dialog;
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		Part part = (Part) item
				.getParts().get(checkedId);
		int actionCount = part
				.getPartActionCount();
		for (int j = 0; j < actionCount; j++) {
			PartAction action = part
					.getPartAction(j);
			if (action.getCommand().equals("positionX")) {
				// parseInt throws NumberFormatException when the first parameter is not an
				// integer.
				int position = Integer
						.parseInt(action.getParams()[0]);
				dialog
						.setTargetLeft(
								item.getBaseWidth(),
								position);
			}
			if (action.getCommand()
					.equals("positionY")) {
				int position = Integer
						.parseInt(action.getParams()[0]);
				dialog.setTargetTop(
						item.getBaseHeight(),
						position);
			}
		}
	}

}
