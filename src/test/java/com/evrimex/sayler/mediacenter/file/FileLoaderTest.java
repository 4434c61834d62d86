package com.evrimex.sayler.mediacenter.file;

import static org.junit.Assert.assertEquals;

import com.evrimex.sayler.standin.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FileLoaderTest {
	private final ArrayList<Integer> mEvents = new ArrayList<>();
	private final FileLoader.OnPreparedListener mListener = new FileLoader.OnPreparedListener() {
		public void onPrepared(File file, int what, int more) {
			mEvents.add(what);
		}
	};

	@Test
	public void aCancelledLoadDeliversNothingAfterItsStart() {
		FileLoader loader = new FileLoader(RuntimeEnvironment.getApplication()).setOnPrepareListener(mListener);
		loader.execute(File.FILEMANAGER);
		loader.cancel();
		Host.idle();
		assertEquals("[100]", mEvents.toString());

		loader.execute(File.FILEMANAGER);
		Host.idle();
		assertEquals("[100, 100, 101]", mEvents.toString());
	}
}
