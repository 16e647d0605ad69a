package com.bratatra.pixota.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// only used to query the usable screen size
final class MeasureCanvas extends Canvas {

	
	MeasureCanvas() {}
	
	protected void paint (Graphics g) {
	}
	
}
