/*
 * Part of the host (see Host): Back as Android handles it. Robolectric's own shadow ends the
 * activity at once; Android first pops the activity's fragment back stack.
 */
package com.evrimex.sayler.standin;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class ShadowTvActivity extends ShadowActivity {
	@RealObject
	private Activity mActivity;

	@Implementation
	@Override
	protected void onBackPressed() {
		// Android's Activity.onBackPressed first collapses an expanded action bar view; this stub
		// skips that step.
		FragmentManager fragments = mActivity.getFragmentManager();
		if (!fragments.isStateSaved() && fragments.popBackStackImmediate()) return;
		mActivity.finish();
	}
}
