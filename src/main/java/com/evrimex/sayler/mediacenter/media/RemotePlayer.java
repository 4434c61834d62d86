/*
 * Keeps one weakly held key listener for the whole process, guarded by the class lock, and
 * forwards the titles of the play list to LibIMC.
 */
package com.evrimex.sayler.mediacenter.media;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.file.FileItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Connects the web remote to the player in front. The player registers itself as listener and
 * its play list, which goes on to the engine's player state; the remote hands its keys to
 * sendKey.
 */
public class RemotePlayer {
	/**
	 * Returned by sendKey when no player listens.
	 */
	public static final int NO_LISTENER = 3;

	public interface OnSendKeyListener {
		/**
		 * Codes: 0 play, 1 pause, 2 next, 3 previous, 4 seek to arg seconds, 5 stop, 6 jump to item
		 * arg. Returns 0 when the key is taken.
		 */
		int onSendKey(int code, int arg);
	}

	/**
	 * The reference is weak, so a registration does not keep a closed player alive; once the
	 * player is collected, sendKey answers NO_LISTENER.
	 */
	private static WeakReference<OnSendKeyListener> sListener;

	public static synchronized void setListener(OnSendKeyListener listener) {
		// A new registration replaces the old one.
		sListener = new WeakReference<OnSendKeyListener>(listener);
	}

	/**
	 * A closed player stops listening, unless another one has registered since.
	 */
	public static synchronized void removeListener(OnSendKeyListener listener) {
		if (sListener != null && sListener.get() == listener) sListener = null;
	}

	public static void setList(ArrayList<FileItem> list) {
		ArrayList<String> titles = null;
		if (list != null) {
			titles = new ArrayList<String>();
			for (FileItem item : list) {
				titles.add(item.getTitle());
			}
		}
		// A null list is passed on as null; otherwise only the titles are sent, in list order.
		LibIMC.setPlayingList(titles);
	}

	public static int sendKey(int code, int arg) {
		OnSendKeyListener listener;
		synchronized (RemotePlayer.class) {
			// The listener is read under the lock but called outside it, so the lock is not held
			// while the player handles the key.
			listener = sListener != null ? sListener.get() : null;
		}
		return listener != null ? listener.onSendKey(code, arg) : NO_LISTENER;
	}
}
