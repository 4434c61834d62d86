/*
 * Part of the host (see Host): the device is a TV box without a touch screen. Android takes the
 * touch mode of a view that is not yet in a window from the device configuration
 * config_defaultInTouchMode, which Robolectric gives as a phone's (true); a TV box has it false,
 * so lists keep the row the app selects before they are shown.
 */
package com.evrimex.sayler.standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Resources.class)
public class ShadowTvResources extends ShadowResources {
	@RealObject
	private Resources mResources;

	@Implementation
	protected boolean getBoolean(int id) {
		if (id == com.android.internal.R.bool.config_defaultInTouchMode) return false;
		return reflector(ResourcesReflector.class, mResources).getBoolean(id);
	}

	@ForType(Resources.class)
	interface ResourcesReflector {
		@Direct
		boolean getBoolean(int id);
	}
}
