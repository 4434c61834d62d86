/*
 * A FileItem that also carries a parsed response telling the app how to present it, and it can be
 * passed between Android components as a Parcel. mView holds one of the VIEW_* int codes, which
 * FileLoader switches on to choose a dialog or an event; the remaining fields hold status text,
 * credentials, paging links, playback flags, child items and preferences. Objects are built from
 * explicit field values, from another item, or from a Parcel. The Parcel constructor reads fields
 * in exactly the order writeToParcel writes them, so the two must always be changed together.
 * isSeekable and isDirect depend both on their flags and on whether the view is VIEW_PLAYBACK.
 */
package com.evrimex.sayler.mediacenter.file;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Контейнер файлов
 */
public class FileItemList extends FileItem implements Parcelable {
    /**
     * Тип отображения файлов по умолчанию
     */
    public static final int VIEW_SIMPLE = 0;
    /**
     * Список изображений
     */
    public static final int VIEW_LIST = 1;
    /**
     * Сетка изображений
     */
    public static final int VIEW_GRID = 2;
    /**
     * Сетка видеофайлов
     */
    public static final int VIEW_TUBE = 3;
    /**
     * Сетка видеофайлов
     */
    public static final int VIEW_POSTER = 4;
    /**
     * Список эпизодов и перечень пояснений
     */
    public static final int VIEW_ANNOTATION = 5;
    /**
     * Тип отображения, требующий подтверждения - поисковое ключевое слово
     */
    public static final int VIEW_KEYWORD = 6;
    /**
     * Тип отображения, требующий подтверждения - сообщение
     */
    public static final int VIEW_MESSAGE = 7;
    /**
     * Отображение ошибки
     */
    public static final int VIEW_ERROR = 8;
    /**
     * Список качеств
     */
    public static final int VIEW_SELECT = 9;
    /**
     * Login
     */
    public static final int VIEW_LOGIN = 10;
    /**
     * Refresh
     */
    public static final int VIEW_REFRESH = 11;
    /**
     * Плейбек
     */
    public static final int VIEW_PLAYBACK = 12;
    /**
     * Setup
     */
    public static final int VIEW_SETUP = 13;
    /**
     * Authentication
     */
    public static final int VIEW_AUTHENTICATION = 14;
    /**
     * Auth token
     */
    public static final int VIEW_AUTH_TOKEN = 15;
    /**
     * Back
     */
    public static final int VIEW_BACK = 16;
    /**
     * Тип отображения файлов для папок
     */
    public static final String VIEWTYPE_FOLDER = "FOLDER";
    /**
     * Lets Android rebuild FileItemList objects from a Parcel through the Parcel constructor, and
     * allocate typed arrays for them.
     */
    public static final Parcelable.Creator<FileItemList> CREATOR = new Parcelable.Creator<FileItemList>() {
        @Override public FileItemList createFromParcel(Parcel source) {
            return new FileItemList(source);
        }

        @Override public FileItemList[] newArray(int size) {
            return new FileItemList[size];
        }
    };
    /**
     * Флаг возможности фильтрации
     */
    protected boolean mFilterable;
    /**
     * Тип отображения элементов
     */
    protected int mView = VIEW_SIMPLE;
    /**
     * Тип отображения файлов
     */
    protected String mViewType;
    /**
     * Статусная строка
     */
    protected String mMessage;
    /**
     * Поисковое ключевое слово
     */
    protected String mKeyword;
    /**
     * Имя пользователя
     */
    protected String mUserName;
    /**
     * Пароль пользователя
     */
    protected String mPassword;
    /**
     * Статусная строка
     */
    protected String mError;
    /**
     * Ссылка на следующую страницу списка
     */
    protected String mNext;
    /**
     * Ссылка на предыдущую страницу списка
     */
    protected String mPrevious;
    /**
     * Флаг возможности перемотки
     */
    protected boolean mSeekable;
    /**
     * Флаг возможности перемотки прямых ссылок
     */
    protected boolean mDirect;
    /**
     * Список файлов
     */
    protected ArrayList<FileItem> mItems;
    /**
     * Список preferences
     */
    protected ArrayList<Preference> mPreferences;
    /**
     * Nfs scope
     */
    protected String mScope;
    /**
     * Smb type
     */
    protected String mTypeStr;
    /**
     * EPG actions
     */
    protected String mActions;

    /**
     * Конструктор
     */
    public FileItemList() {
        super();
    }

    /**
     * Конструктор
     */
    public FileItemList(int view, String message, String error) {
        // Builds a status-only list, for example VIEW_ERROR with an error text. mViewType stays
        // null, so isViewable() returns false, and mItems stays null.
        super();
        mView = view;
        mMessage = message;
        mError = error;
    }

    /**
     * Конструктор
     */
    public FileItemList(Parcel in) {
        // The base fields are read first by super(in), and the rest follow in the same order
        // writeToParcel writes them. Any mismatch shifts every later read.
        super(in);
        mView = in.readInt();
        mViewType = in.readString();
        // Booleans travel as a single byte, 1 or 0, so any positive value reads back as true.
        mFilterable = in.readByte() > 0;
        mMessage = in.readString();
        mKeyword = in.readString();
        mUserName = in.readString();
        mPassword = in.readString();
        mError = in.readString();
        mNext = in.readString();
        mPrevious = in.readString();
        mSeekable = in.readByte() > 0;
        mDirect = in.readByte() > 0;
        // A count of zero leaves the list null. An empty list written out therefore comes back as
        // null, just as a null list does.
        int size = in.readInt();
        if (size > 0) {
            mItems = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                // Every child is rebuilt as a plain FileItem through its Parcel constructor. The
                // bytes each child wrote must match exactly what FileItem(Parcel) reads.
                mItems.add(new FileItem(in));
            }
        }
        size = in.readInt();
        if (size > 0) {
            mPreferences = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                mPreferences.add(new Preference(in));
            }
        }
        mScope = in.readString();
        mTypeStr = in.readString();
        mActions = in.readString();
    }

    /**
     * Конструктор
     */
    public FileItemList(
            FileItem item,
            int view,
            String viewtype,
            boolean filterable,
            String message,
            String keyword,
            String username,
            String password,
            String error,
            String next,
            String previous,
            boolean seekable,
            boolean direct,
            ArrayList<FileItem> items,
            ArrayList<Preference> preferences,
            String scope,
            String typestr,
            String actions
    ) {
        // Copies the base fields from item and takes every list-specific field from the arguments.
        super(item);
        mView = view;
        mViewType = viewtype;
        mFilterable = filterable;
        mMessage = message;
        mKeyword = keyword;
        mUserName = username;
        mPassword = password;
        mError = error;
        mNext = next;
        mPrevious = previous;
        mSeekable = seekable;
        mDirect = direct;
        // Both lists are stored by reference, so later changes made through the caller's lists
        // show up here too.
        mItems = items;
        mPreferences = preferences;
        mScope = scope;
        mTypeStr = typestr;
        mActions = actions;
    }

    /**
     * Конструктор
     */
    public FileItemList(FileItemList item, ArrayList<FileItem> items) {
        // Only the base fields and the view code come from the source list. Messages, credentials,
        // paging links, flags and preferences keep their defaults: null, false, or VIEW_SIMPLE for
        // the view.
        super(item);
        mView = item.mView;
        mItems = items;
    }

    /**
     * Возвращает тип отображения элементов
     */
    public int getView() {
        return mView;
    }

    /**
     * Возвращает тип отображения файлов
     */
    public String getViewType() {
        return mViewType;
    }

    /**
     * Возвращает признак отображаемости файлов
     */
    public boolean isViewable() {
        // A list counts as viewable as soon as any view type string is set, whatever its value.
        return mViewType != null;
    }

    /**
     * Возвращает признак возможности фильтрации
     */
    public boolean isFilterable() {
        return mFilterable;
    }

    /**
     * Возвращает комментарий
     */
    public String getMessage() {
        return mMessage;
    }

    /**
     * Возвращает поисковое ключевое слово
     */
    public String getKeyword() {
        return mKeyword;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getPassword() {
        return mPassword;
    }

    /**
     * Возвращает сообщение об ошибке
     */
    public String getError() {
        return mError;
    }

    /**
     * Возвращает ссылку на следующую страницу списка
     */
    public String getNext() {
        return mNext;
    }

    /**
     * Возвращает ссылку на предыдущую страницу списка
     */
    public String getPrevious() {
        return mPrevious;
    }

    /**
     * Возвращает признак возможности перемотки
     */
    public boolean isSeekable() {
        // Outside VIEW_PLAYBACK this always returns true. For example, VIEW_GRID with mSeekable
        // false still gives true, while VIEW_PLAYBACK with mSeekable false gives false.
        return mView != VIEW_PLAYBACK || mSeekable;
    }

    /**
     * Возвращает признак перемотки прямой ссылки
     */
    public boolean isDirect() {
        // The direct flag only counts for VIEW_PLAYBACK. For any other view this returns false,
        // even when mDirect is true.
        return mView == VIEW_PLAYBACK && mDirect;
    }

    /**
     * @return Список файлов
     */
    public ArrayList<FileItem> getItems() {
        return mItems;
    }

    /**
     * Устанавливает список файлов
     */
    public void setItems(ArrayList<FileItem> items) {
        // Replaces the child list by reference, with no copy made.
        mItems = items;
    }

    /**
     * Возвращает список preferences
     */
    public ArrayList<Preference> getPreferences() {
        return mPreferences;
    }

    /**
     * Returns nfs scope
     */
    public String getScope() {
        return mScope;
    }

    /**
     * Returns smb type
     */
    public String getTypeStr() {
        return mTypeStr;
    }

    /**
     * Returns EPG actions
     */
    public String getActions() {
        return mActions;
    }

    @Override
    public int describeContents() {
        // Reports no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base class writes first, matching super(in) in the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeInt(mView);
        dest.writeString(mViewType);
        dest.writeByte((byte) (mFilterable ? 1 : 0));
        dest.writeString(mMessage);
        dest.writeString(mKeyword);
        dest.writeString(mUserName);
        dest.writeString(mPassword);
        dest.writeString(mError);
        dest.writeString(mNext);
        dest.writeString(mPrevious);
        dest.writeByte((byte) (mSeekable ? 1 : 0));
        dest.writeByte((byte) (mDirect ? 1 : 0));
        // A null list is written as count 0, which the reader turns back into null.
        if (mItems != null) {
            dest.writeInt(mItems.size());
            for (FileItem item : mItems) {
                // Each child writes itself with its own writeToParcel. The reader expects that
                // output to be in FileItem's layout.
                item.writeToParcel(dest, flags);
            }
        } else {
            dest.writeInt(0);
        }
        if (mPreferences != null) {
            dest.writeInt(mPreferences.size());
            for (Preference preference : mPreferences) {
                preference.writeToParcel(dest, flags);
            }
        } else {
            dest.writeInt(0);
        }
        dest.writeString(mScope);
        dest.writeString(mTypeStr);
        dest.writeString(mActions);
    }
}
