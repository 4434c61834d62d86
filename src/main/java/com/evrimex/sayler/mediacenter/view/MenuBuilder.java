/*
 * Gives code that builds a menu through the Menu interface somewhere to put items, and gives
 * readers a way to walk them back. Items enter only through add(groupId, itemId, order, title),
 * which wraps the three kept values in an Item and appends it to one list; size and getItem read
 * that same list by position. Nothing ever removes or reorders entries, so the list holds every
 * stored item in the order of the add calls. The remaining methods of both classes give fixed
 * answers: setters return the object unchanged, and getters return null, zero, false or true.
 */
package com.evrimex.sayler.mediacenter.view;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.ArrayList;

/**
 * A plain list of menu items in the order MenuInflater adds them, read by NavigationView through
 * size and getItem; the other Menu methods do nothing. An item keeps its group, id and title, which
 * are all NavigationView reads; sub-menus, shortcuts and action views are not supported.
 */
public class MenuBuilder implements Menu {
	/**
	 * Insertion order is the only order kept; duplicate ids and groups are kept as separate
	 * entries.
	 */
	private final ArrayList<Item> mItems = new ArrayList<Item>();

	/**
	 * Adds nothing and returns null; like the int-title overloads, it never touches mItems.
	 */
	@Override
	public MenuItem add(CharSequence title) {
		return null;
	}

	@Override
	public MenuItem add(int titleRes) {
		return null;
	}

	/**
	 * The order argument is ignored, so an item's position is its place in the call sequence:
	 * items added with orders 5 then 1 come back from getItem as 0 and 1 in that same sequence.
	 */
	@Override
	public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
		Item item = new Item(groupId, itemId, title);
		mItems.add(item);
		return item;
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, int titleRes) {
		return null;
	}

	/**
	 * Each addSubMenu overload throws UnsupportedOperationException, so anything that builds a
	 * nested menu through this class stops with that exception.
	 */
	@Override
	public SubMenu addSubMenu(CharSequence title) {
		throw new UnsupportedOperationException();
	}

	@Override
	public SubMenu addSubMenu(int titleRes) {
		throw new UnsupportedOperationException();
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
		throw new UnsupportedOperationException();
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics,
			Intent intent, int flags, MenuItem[] outSpecificItems) {
		return 0;
	}

	/**
	 * removeItem, removeGroup and clear leave mItems as it is, so once added, an item stays for
	 * the life of this MenuBuilder.
	 */
	@Override
	public void removeItem(int id) {
	}

	@Override
	public void removeGroup(int groupId) {
	}

	@Override
	public void clear() {
	}

	@Override
	public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
	}

	@Override
	public void setGroupVisible(int group, boolean visible) {
	}

	@Override
	public void setGroupEnabled(int group, boolean enabled) {
	}

	@Override
	public boolean hasVisibleItems() {
		return false;
	}

	/**
	 * Never searches mItems: it returns null for any id, even one that was added.
	 */
	@Override
	public MenuItem findItem(int id) {
		return null;
	}

	@Override
	public int size() {
		return mItems.size();
	}

	/**
	 * Reads mItems directly, so an index outside 0 to size() - 1 throws IndexOutOfBoundsException
	 * from ArrayList.
	 */
	@Override
	public MenuItem getItem(int index) {
		return mItems.get(index);
	}

	@Override
	public void close() {
	}

	@Override
	public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
		return false;
	}

	@Override
	public boolean isShortcutKey(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean performIdentifierAction(int id, int flags) {
		return false;
	}

	@Override
	public void setQwertyMode(boolean isQwerty) {
	}

	/**
	 * Holds the group, id and title given at add time; group and id are final, but the title can
	 * be replaced.
	 */
	static class Item implements MenuItem {
		private final int mGroupId, mItemId;
		private CharSequence mTitle;

		Item(int groupId, int itemId, CharSequence title) {
			mGroupId = groupId;
			mItemId = itemId;
			mTitle = title;
		}

		public int getItemId() { return mItemId; }
		public int getGroupId() { return mGroupId; }
		/**
		 * Always 0, whatever order was passed to add.
		 */
		public int getOrder() { return 0; }
		/**
		 * The only setter that stores its value; the int resource overload below leaves the title
		 * unchanged.
		 */
		public MenuItem setTitle(CharSequence title) { mTitle = title; return this; }
		public MenuItem setTitle(int title) { return this; }
		public CharSequence getTitle() { return mTitle; }
		public MenuItem setTitleCondensed(CharSequence title) { return this; }
		public CharSequence getTitleCondensed() { return null; }
		public MenuItem setIcon(Drawable icon) { return this; }
		public MenuItem setIcon(int iconRes) { return this; }
		public Drawable getIcon() { return null; }
		public MenuItem setIntent(Intent intent) { return this; }
		public Intent getIntent() { return null; }
		public MenuItem setShortcut(char numericChar, char alphaChar) { return this; }
		public MenuItem setNumericShortcut(char numericChar) { return this; }
		public char getNumericShortcut() { return 0; }
		public MenuItem setAlphabeticShortcut(char alphaChar) { return this; }
		public char getAlphabeticShortcut() { return 0; }
		public MenuItem setCheckable(boolean checkable) { return this; }
		public boolean isCheckable() { return false; }
		public MenuItem setChecked(boolean checked) { return this; }
		public boolean isChecked() { return false; }
		public MenuItem setVisible(boolean visible) { return this; }
		/**
		 * Visible and enabled are fixed at true, so setVisible and setEnabled have no effect on
		 * what a reader sees.
		 */
		public boolean isVisible() { return true; }
		public MenuItem setEnabled(boolean enabled) { return this; }
		public boolean isEnabled() { return true; }
		public boolean hasSubMenu() { return false; }
		public SubMenu getSubMenu() { return null; }
		public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener listener) { return this; }
		public ContextMenu.ContextMenuInfo getMenuInfo() { return null; }
		public void setShowAsAction(int actionEnum) { }
		public MenuItem setShowAsActionFlags(int actionEnum) { return this; }
		public MenuItem setActionView(View view) { return this; }
		public MenuItem setActionView(int resId) { return this; }
		public View getActionView() { return null; }
		public MenuItem setActionProvider(ActionProvider actionProvider) { return this; }
		public ActionProvider getActionProvider() { return null; }
		public boolean expandActionView() { return false; }
		public boolean collapseActionView() { return false; }
		public boolean isActionViewExpanded() { return false; }
		public MenuItem setOnActionExpandListener(OnActionExpandListener listener) { return this; }
	}
}
