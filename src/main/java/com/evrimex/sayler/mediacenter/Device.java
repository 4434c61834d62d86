/*
 * Plain holder of one device's label, free-space text and path, with public fields set once by the
 * constructor.
 */
package com.evrimex.sayler.mediacenter;

/**
 * A recording device: its label, free space as text (null when unknown) and path (null for the
 * automatic choice).
 */
public class Device {
	public String label;
	public String free;
	public String path;

	public Device(String label, String free, String path) {
		this.label = label;
		this.free = free;
		this.path = path;
	}
}
