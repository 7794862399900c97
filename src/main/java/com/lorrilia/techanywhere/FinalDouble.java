/*
 * Mutable holder for a single double, which reads -1 until setValue is called.
 */
package com.lorrilia.techanywhere;

public class FinalDouble {

	//---member variables---
	private double value = -1;
	
	public void setValue(double value) {
		this.value = value;
	}
	
	public double getValue() {
		return value;
	}
}
