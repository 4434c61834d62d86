/*
 * Holds one browsable location or media target: its title, URL, icon and labels, plus an optional
 * play list with a selected position, a description item and a loaded FileItemList. Most getters
 * forward to that item list and return fixed defaults when none is loaded, while the getDetailed
 * methods prefer the list's values and fall back to the file's own. invokeItem moves the same File
 * onto a chosen item and drops the loaded list, and prepare hands the file to LibIMC. The whole
 * state crosses processes through Parcel, so writeToParcel and the Parcel constructor must keep
 * the same field order.
 */
package com.evrimex.sayler.mediacenter.file;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.app.BaseFragment;

import java.util.ArrayList;

public class File implements Parcelable {

	public static final String FILEMANAGER    = "device://";
	public static final String FTP            = "ftp://";
	public static final String HOME           = "services://";
	public static final String NET            = "smb://";
	public static final String RECENTLY      = "recently://";
	public static final String SOURCES        = "sources://";

	protected static final String TAG = File.class.getSimpleName();

	/**
	 * Used by reducePlayList: returning false asks for the item to be dropped, unless it is the
	 * selected one.
	 */
	public interface OnItemAcceptedCallback {
		public boolean onItemAccepted(FileItem item);
	}
	
	private String mTitle;
	private String mURL;
	/**
	 * Set together with mURL by the one-argument constructor and setURL, but set apart when built
	 * from an item, so the two can differ.
	 */
	private String mListURL;
	
	private int mIconId;
	private String mIcon;

	private String mAnnotation;
	private String mQuality;

	/**
	 * Null until first asked for; getPlayList then builds a one-item list from this file's own
	 * title, URL and type.
	 */
	private ArrayList<FileItem> mPlayList;
	
	/**
	 * Index into mPlayList; reducePlayList shifts it down as earlier items are removed.
	 */
	private int mSelection = 0;
	private FileItem mDescription;

	private int mType = 0;

	/**
	 * Loaded list data; while it is null, every forwarding getter returns its fixed default.
	 */
	private FileItemList mItemList;
	
	public File(){}

	public File(String url) {
		mURL = mListURL = url;
	}

	/**
	 * This and the next constructor leave mListURL null, unlike the one-argument constructor and
	 * setURL.
	 */
	public File(String url, String title) {
		mURL = url;
		mTitle = title;
	}

	public File(String url, String title, int type) {
		mURL = url;
		mTitle = title;
		mType = type;
	}

	public File(MenuItem item, String url) {
		mTitle = item.getTitle();
		mURL = item.getPath();
		mListURL = url;
		mIcon = item.getIcon();
	}

	public File(FileItem item, String url) {
		mTitle = item.getTitle();
		mURL = item.getPath();
		mListURL = url;
    	mIcon = item.getIcon();
    	mAnnotation = item.getAnnotation();
    	mQuality = item.getQuality();
	}

	public void clear() {
		mTitle = null;
		mURL = null;
		mListURL = null;
		mIconId = 0;
		mIcon = null;
		mAnnotation = null;
		mQuality = null;
		mPlayList = null;
		mSelection = 0;
		mDescription = null;
		mType = 0;
		mItemList = null;
	}

	/**
	 * The copy gets a new ArrayList holding the same FileItem objects, so removing from one list
	 * leaves the other alone but edits to an item show in both. Icons, labels, description, type
	 * and item list are not carried over, and setURL also sets the copy's list URL to the URL.
	 */
	public File clonePlayList() {
		File file = new File();
		file.setTitle(mTitle);
		file.setURL(mURL);
		if(mPlayList != null) {
			ArrayList<FileItem> playList = new ArrayList<FileItem>();
			playList.addAll(mPlayList);
			file.mPlayList = playList;
		}
		file.setSelection(mSelection);
		return file;
	}

	public String getTitle() {
		return mTitle;
	}
	public File setTitle(String title) {
		mTitle = title;
		return this;
	}
	/**
	 * Resolves the string resource through the Mediacenter instance, so that instance must already
	 * exist.
	 */
	public File setTitle(int titleId) {
		mTitle = Mediacenter.getInstance().getString(titleId);
		return this;
	}

	public String getURL() {
		return mURL;
	}
	/**
	 * Overwrites the list URL as well, so a different list URL given by an item constructor is
	 * lost.
	 */
	public File setURL(String url) {
		mURL = mListURL = url;
		return this;
	}
	
	public String getListURL() {
		return mListURL;
	}

	public int getIconId() {
		return mIconId;
	}
	public File setIcon(int iconId) {
		mIconId = iconId;
		return this;
	}

	public String getIcon() {
		return mIcon;
	}
	public File setIcon(String icon) {
		mIcon = icon;
		return this;
	}

	public String getAnnotation() {
		return mAnnotation;
	}
	public File setAnnotation(String annotation) {
		mAnnotation = annotation;
		return this;
	}
	
	public String getQuality() {
		return mQuality;
	}
	public File setQuality(String quality) {
		mQuality = quality;
		return this;
	}

	/**
	 * Callers never get null here; the returned list is the live field, so changes to it change
	 * this file's play list.
	 */
	public ArrayList<FileItem> getPlayList() {
		if(mPlayList == null) {
			mPlayList = new ArrayList<FileItem>();
			mPlayList.add(new FileItem(mTitle, mURL, mType));
			mSelection = 0;
		}
		return mPlayList;
	}
	
	public File setPlayList(BaseFragment fragment) {
		// Takes the fragment's list object as the play list; no copy is made here.
		mPlayList = fragment.getItems();
		File item = fragment.getFile();
		// A description is built only for the annotation view. Otherwise any earlier description
		// stays.
		if(item != null && item.getView() == FileItemList.VIEW_ANNOTATION) {
			mDescription = new FileItem();
			mDescription.setTitle(item.getDetailedTitle());
			mDescription.setIcon(item.getDetailedPoster());
			mDescription.setAnnotation(item.getDetailedAnnotation());
			mDescription.setDescriptions(item.getDetailedDescriptions());
		}
		return this;
	}

	/**
	 * Example: list [A,B,C,D], selection 2, callback rejects A and C. A is removed and selection
	 * drops to 1, giving [B,C,D]; i stays 0 so B is checked next; C is now at the selection and
	 * kept; result [B,C,D], selection 1. Does nothing when no play list exists.
	 */
	public void reducePlayList(OnItemAcceptedCallback callback) {
		
		if(mPlayList != null) {
			int i = 0;
			while(i < mPlayList.size()) {
				// the selected item is always kept
				if (callback.onItemAccepted(mPlayList.get(i)) || i == mSelection) {
					i++;
				} else {
					mPlayList.remove(i);
					// A removal before the selection moves the selected item one place left, so
					// the index follows it; removals after it need no change.
					if(i < mSelection) mSelection--;
				}
			}
		}

	}

	/**
	 * mSelection is left as it is, so a later getPlayList resets it to 0 when it rebuilds the
	 * list.
	 */
	public void removePlayList() {
		mPlayList = null;
		mDescription = null;
	}
	
	public int getSelectedItemPosition() {
		return mSelection;
	}
	public File setSelection(int position) {
		mSelection = position;
		return this;
	}

	public FileItem getDescription() {
		return mDescription;
	}

	public int getType() {
		return mType;
	}

	public String getMeta() {
		return (mItemList != null) ? mItemList.getMeta() : null;
	}

	/**
	 * With no list loaded this returns 2, while getViewId returns 0 in the same case.
	 */
	public int getView() {
		return (mItemList != null) ? mItemList.getView() : 2;
	}
	public String getViewType() {
		return (mItemList != null) ? mItemList.getViewType() : null;
	}

	public boolean isFilterable() {
		return (mItemList != null) ? mItemList.isFilterable() : false;
	}

	public String getMessage() {
		return (mItemList != null) ? mItemList.getMessage() : null;
	}

	public String getKeyword() {
		return (mItemList != null) ? mItemList.getKeyword() : null;
	}

	public String getUserName() {
		return (mItemList != null) ? mItemList.getUserName() : null;
	}
	public String getPassword() {
		return (mItemList != null) ? mItemList.getPassword() : null;
	}

	public String getError() {
		return (mItemList != null) ? mItemList.getError() : null;
	}

	public String getNext() {
		return (mItemList != null) ? mItemList.getNext() : null;
	}
	public String getPrevious() {
		return (mItemList != null) ? mItemList.getPrevious() : null;
	}

	/**
	 * With no list loaded the file counts as seekable.
	 */
	public boolean isSeekable() {
		return (mItemList != null) ? mItemList.isSeekable() : true;
	}

	public boolean isDirect() {
		return (mItemList != null) ? mItemList.isDirect() : false;
	}

	public ArrayList<FileItem> getItems() {
		return (mItemList != null) ? mItemList.getItems() : null;
	}

	public ArrayList<Preference> getPreferences() {
		return (mItemList != null) ? mItemList.getPreferences() : null;
	}

	public ArrayList<MenuItem> getMenuItems() {
		return (mItemList != null) ? mItemList.getMenuItems() : null;
	}

	public String getDetailedTitle() {
		// An empty list title counts as missing, so for example a list title of "" falls back to
		// this file's own title; the poster and annotation below work the same way.
		return (mItemList != null && !TextUtils.isEmpty(mItemList.getTitle())) ? mItemList.getTitle() :mTitle;
	}
	
	public String getDetailedPoster() {
		return (mItemList != null && !TextUtils.isEmpty(mItemList.getIcon())) ? mItemList.getIcon() :mIcon;
	}
	
	public String getDetailedAnnotation() {
		return (mItemList != null && !TextUtils.isEmpty(mItemList.getAnnotation())) ? mItemList.getAnnotation() : mAnnotation;
	}
	
	public ArrayList<String> getDetailedDescriptions() {
		return (mItemList != null) ? mItemList.getDescriptions() : null;
	}

	/**
	 * Returns 0 with no list or when the list's view is 0. Otherwise a null view type keeps the
	 * list's view, "FOLDER" reads the "VIEW" app preference with 1 as default, and any other type
	 * goes to LibIMC.getView together with the list's view.
	 */
	public int getViewId() {

		int viewId = 0;
		if(mItemList != null) {
			viewId = mItemList.getView();
			if(viewId != 0) {
				String viewType = mItemList.getViewType();
				if(viewType != null) {
					if ("FOLDER".equals(viewType)) {
						viewId = Mediacenter.getAppPreferences().getInt("VIEW", 1);
					} else
						viewId = LibIMC.getView(viewType, viewId);
				}
			}
		}

		return viewId;
	}
	
	public String getScope() {
		return (mItemList != null) ? mItemList.getScope() : null;
	}
	
	public String getTypeStr() {
		return (mItemList != null) ? mItemList.getTypeStr() : null;
	}

	public String getActions() {
		return (mItemList != null) ? mItemList.getActions() : null;
	}

	/**
	 * Reuses this File for the chosen item: title, URL and quality are always replaced (quality
	 * even by null), the icon only when the item has one, and the list URL stays. Dropping the
	 * item list makes the getters return defaults until a new list is attached.
	 */
	File invokeItem(FileItem item) {
		mTitle = item.getTitle();
		mURL = item.getPath();
    	if(item.getIcon() != null) mIcon = item.getIcon();
    	mItemList = null;
    	mQuality = item.getQuality();
    	return this;
	}

	public void prepare() {
		LibIMC.prepare(this);
	}

	/**
	 * Sends nothing when there is no meta URL. Example: time 30000, duration 120000 gives percent
	 * 25 and appends time=30 and duration=120, since both are divided by 1000 in integer steps.
	 */
	public void event(String action, int time, int duration) {

		String url = getMeta();
		if(!TextUtils.isEmpty(url)) {

			// A zero or negative duration gives percent 0 and so avoids dividing by zero.
			int percent = (duration > 0) ? (time * 100 / duration) : 0;

			StringBuilder buffer = new StringBuilder(url);

			buffer.append("&action=")
				  .append(action)
				  .append("&time=")
				  .append(time / 1000)
				  .append("&percent=")
				  .append(percent)
				  .append("&duration=")
				  .append(duration / 1000);

			LibIMC.event(buffer.toString());

		}

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {

		out.writeString(mTitle);
		out.writeString(mURL);
	    out.writeString(mListURL);
	    out.writeInt(mIconId);
	    out.writeString(mIcon);
	    out.writeString(mAnnotation);
	    out.writeString(mQuality);

	    if(mPlayList != null) {
	    	out.writeInt(mPlayList.size());
	    	for(FileItem item : mPlayList)
				item.writeToParcel(out, flags);
	    } else
	    	out.writeInt(0);

	    out.writeInt(mSelection);
	    
	    if(mDescription != null) {
			out.writeByte((byte) 1);
			mDescription.writeToParcel(out, flags);
		} else
			out.writeByte((byte) 0);

	    out.writeInt(mType);

		if(mItemList != null) {
			out.writeByte((byte) 1);
			mItemList.writeToParcel(out, flags);
		} else
			out.writeByte((byte) 0);
	}

	public static final Creator<File> CREATOR = new Creator<File>() {
        public File createFromParcel(Parcel in) {
            return new File(in);
        }

        public File[] newArray(int size) {
            return new File[size];
        }
    };

    /**
     * Reads in writeToParcel's order; a count of 0 leaves mPlayList null, so an empty list sent
     * arrives as null and getPlayList later rebuilds a one-item list.
     */
    public File(Parcel in) {
        
        mTitle = in.readString();
    	mURL = in.readString();
    	mListURL = in.readString();
    	mIconId = in.readInt();
    	mIcon = in.readString();
    	mAnnotation = in.readString();
    	mQuality = in.readString();

    	int size = in.readInt();
    	if(size > 0) {
    		mPlayList = new ArrayList<FileItem>();
			for(int i=0; i < size; i++)
				mPlayList.add(new FileItem(in));
    	}
    	mSelection = in.readInt();
    	
    	if(in.readByte() > 0) mDescription = new FileItem(in);
    	
    	mType = in.readInt();
    	
    	if(in.readByte() > 0) mItemList = new FileItemList(in);
    	
    }

}
