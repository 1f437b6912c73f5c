/*
 * Number component named battery that, before each draw, selects the frame matching
 * ComponentManager's shared battery level, then draws like any number item.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

public class BatteryDrawer extends NumberItemComponent {

	public BatteryDrawer(Context context, ComponentManager manager, Component parentComponent) {
		super(context, manager, parentComponent, "battery");
	}

	@Override
	public void draw(Canvas canvas, Paint paint) {
		setFrame(ComponentManager.batteryLevel);
		super.draw(canvas, paint);
	}
}
