/*
 * Routes plain messages to handleEvent and posted runnables to the normal dispatch, and holds
 * copies of both while paused.
 */
package com.evrimex.sayler.mediacenter.util;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * Handler whose messages go to handleEvent. Between pause() and resume() every message that comes
 * due is held back; resume, which may be called from any thread, queues the held ones again in
 * their order.
 */
public abstract class EventHandler extends Handler {
	private final ArrayList<Message> mHeld = new ArrayList<Message>();
	/**
	 * Read and written only under the mHeld lock, because resume may run on another thread.
	 */
	private boolean mPaused = false;

	public abstract void handleEvent(Message msg);

	public void pause() {
		synchronized (mHeld) {
			mPaused = true;
		}
	}

	public void resume() {
		ArrayList<Message> held;
		synchronized (mHeld) {
			mPaused = false;
			held = new ArrayList<Message>(mHeld);
			mHeld.clear();
		}
		for (Message msg : held) {
			// Sent outside the lock with no delay, so they queue behind messages already due and
			// the lock is not held while queuing.
			sendMessage(msg);
		}
	}

	@Override
	public void dispatchMessage(Message msg) {
		synchronized (mHeld) {
			if (mPaused) {
				// The queued message is recycled after dispatch, so a copy is held.
				mHeld.add(Message.obtain(msg));
				return;
			}
		}
		if (msg.getCallback() != null) {
			super.dispatchMessage(msg);
		} else {
			handleEvent(msg);
		}
	}
}
