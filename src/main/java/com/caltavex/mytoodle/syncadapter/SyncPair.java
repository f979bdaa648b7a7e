/*
 * Pairs an item's local and server copy; either may be null.
 */
package com.caltavex.mytoodle.syncadapter;

public class SyncPair<T> {

		public T local;
		public T remote;
}
