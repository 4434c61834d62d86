/*
 * Resolves a File in the background and reports the outcome to a listener as INFO_* codes, with an
 * extra int argument. Each execute overload wraps its input in a File, stores it in mFile, reports
 * INFO_START and starts the task. doInBackground calls prepare() on that file, and onPostExecute
 * then switches on the prepared view code. Some codes are reported straight away; others first
 * show a keyword, login, authentication, quality or message dialog. The keyword, login,
 * authentication and quality dialogs call execute again with a changed URL or a chosen entry,
 * which starts a new round from INFO_START. The listener and the context are held weakly, so if
 * either has been collected the result is only logged.
 */
package com.evrimex.sayler.mediacenter.file;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.app.AlertDialogBuilder;
import com.evrimex.sayler.mediacenter.util.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Загрузчик ссылки
 */
public class FileLoader extends AsyncTask {
    /**
     * Run state - Start operation
     */
    public static final int INFO_START = 100;
    /**
     * Run state - Complete operation
     */
    public static final int INFO_COMPLETE = 101;
    /**
     * Run event - Stream URL
     */
    public static final int INFO_STREAM = 102;
    /**
     * Run event - Video URL
     */
    public static final int INFO_VIDEO = 103;
    /**
     * Run event - Playback command
     */
    public static final int INFO_PLAYBACK = 104;
    /**
     * Run event - Audio URL
     */
    public static final int INFO_AUDIO = 105;
    /**
     * Run event - Open other application command
     */
    public static final int INFO_OPEN = 106;
    /**
     * Run state - Error
     */
    public static final int INFO_ERROR = 107;
    /**
     * Run state - Dismiss
     */
    public static final int INFO_DISMISS = 108;
    /**
     * Run state - Refresh
     */
    public static final int INFO_REFRESH = 109;
    /**
     * Run state - Photo URL
     */
    public static final int INFO_PHOTO = 110;
    /**
     * Run event - Request token
     */
    public static final int INFO_AUTH_TOKEN = 111;
    /**
     * Run event - Back
     */
    public static final int INFO_BACK = 112;
    protected static final String TAG = FileLoader.class.getSimpleName();
    public static final String TRUE = "true";
    /**
     * Map keys and values used with the LibIMC option maps below. USERNAME, PASSWORD, DOMAIN,
     * SCHEME, TYPE and LOGON appear in the login and authentication dialogs.
     */
    public static final String URL = "url";
    public static final String TITLE = "title";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String TYPE = "type";
    public static final String IMAGE = "image";
    public static final String TOKEN = "token";
    public static final String ERROR = "error";
    public static final String LOGON = "logon";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String DOMAIN = "domain";
    public static final String SCHEME = "scheme";
    public static final String SCOPE = "scope";
    public static final String DIRECT = "direct";
    /**
     * Обработчик событий готовности
     */
    private WeakReference<OnPreparedListener> mListener;
    /**
     * Контекст приложения
     */
    private WeakReference<Context> mContext;
    /**
     * Обрабатываемый фаил
     */
    private volatile File mFile;
    /**
     * Silence mode
     */
    private boolean mSilenceMode = false;

    /*
     * ******************************************************************************
     * Конструкторы
     * ******************************************************************************
     */

    /**
     * Конструктор
     */
    public FileLoader(Context context) {
        // Held weakly, so the loader does not keep the context reachable. onPostExecute checks it
        // before building any dialog.
        mContext = new WeakReference<>(context);
    }

    /*
     * ******************************************************************************
     * Установки
     * ******************************************************************************
     */

    /**
     * Присоединение обработчика событий готовности
     */
    public FileLoader setOnPrepareListener(OnPreparedListener listener) {
        // Held weakly, so the caller must keep its own reference to the listener, or execute
        // refuses to start and onPostExecute drops the result. Returns this so calls can be
        // chained.
        mListener = new WeakReference<>(listener);
        return this;
    }

    /**
     * Enables silence mode (errors are reported without a dialog)
     */
    public void setSilenceMode() {
        // Once set it stays on for this loader. It only changes the VIEW_ERROR branch, which then
        // reports INFO_ERROR instead of showing a dialog.
        mSilenceMode = true;
    }

	  /*
     * ******************************************************************************
	   * Публичные методы
	   * ******************************************************************************
	   */

    /**
     * Подготовка к воспроизведению фаила
     */
    public void execute(File file) {
        // With no listener, or one already collected, mFile is left unchanged and the task is
        // never started. That also guarantees mListener is non-null by the time onPostExecute
        // runs.
        if (mListener != null) {
            OnPreparedListener listener = mListener.get();
            if (listener != null) {
                mFile = file;
                // INFO_START carries the file's selected item position as its extra argument.
                listener.onPrepared(mFile, INFO_START, file.getSelectedItemPosition());
                // Starts the base task, whose doInBackground and onPostExecute overrides below do
                // the work on mFile.
                execute();
            } else {
                Log.e(TAG, "OnPrepareListener is destroyed!");
            }
        } else {
            Log.e(TAG, "OnPrepareListener is not defined!");
        }
    }

    /**
     * Подготовка к воспроизведению фаила
     */
    public void execute(FileItem item) {
        // The FileItem is wrapped with a null second argument.
        execute(new File(item, null));
    }

    /**
     * Подготовка к воспроизведению фаила
     */
    public void execute(String url) {
        execute(new File(url));
    }

    /**
     * Подготовка к воспроизведению фаила
     */
    public void execute(String url, String title) {
        execute(new File(url, title));
    }

    @Override
    protected boolean doInBackground() {
        // Does all the resolving work on the shared mFile, which is volatile so its value is
        // visible across threads. It always reports success; the outcome is read later from the
        // file's view and type.
        mFile.prepare();
        return true;
    }

    @Override
    @SuppressLint("InflateParams")
    protected void onPostExecute() {
        // Without a live context no dialog can be built, so the whole result is dropped with a log
        // entry and no listener call.
        Context context = mContext.get();
        if (context == null) {
            Log.e(TAG, "Context is destroyed!");
        } else {
            final OnPreparedListener listener = mListener.get();
            if (listener == null) {
                Log.e(TAG, "OnPrepareListener is destroyed!");
            } else {
                // The view code set during prepare() chooses the branch. Any code not listed falls
                // through to the type-based dispatch in the default branch.
                switch (mFile.getView()) {
                    // INFO_DISMISS is reported before the dialog appears, and nothing more is
                    // reported unless the user confirms.
                    case FileItemList.VIEW_KEYWORD: {
                        listener.onPrepared(mFile, INFO_DISMISS, 0);
                        // The field is prefilled with the keyword that came back from the file, so
                        // the user can edit it rather than retype it.
                        final EditText keyword = new EditText(context);
                        keyword.setInputType(InputType.TYPE_CLASS_TEXT);
                        keyword.setText(mFile.getKeyword());
                        new AlertDialogBuilder(context)
                                .setTitle(mFile.getMessage())
                                .setIcon(R.drawable.ic_action_keyboard)
                                .setView(keyword)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        HashMap<String, String> options = new HashMap<>();
                                        // A null editor text is passed on as a null "keyword"
                                        // option value.
                                        options.put("keyword", keyword.getText() == null ? null : keyword.getText().toString());
                                        // addOptions returning null is treated as a connection
                                        // error, and the loader does not run again.
                                        String url = LibIMC.addOptions(mFile.getURL(), options);
                                        if (url != null) {
                                            // Runs the loader again on the same file with the new
                                            // URL, so the listener receives INFO_START again and
                                            // then a fresh result.
                                            execute(mFile.setURL(url));
                                        } else {
                                            listener.onPrepared(mFile, INFO_ERROR, R.string.error_connection);
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        // Cancelling only closes the dialog. The listener has
                                        // already had INFO_DISMISS and gets nothing further.
                                        dialog.cancel();
                                    }
                                })
                                .show();
                        break;
                    }
                    // Same pattern as the keyword dialog, but the username and password fields are
                    // prefilled from the file, and any error text is shown inside the dialog.
                    case FileItemList.VIEW_LOGIN: {
                        listener.onPrepared(mFile, INFO_DISMISS, 0);
                        // Inflate dialog view
                        View view = LayoutInflater.from(context).inflate(R.layout.dialog_login, null, false);
                        // Views
                        final EditText username = (EditText) view.findViewById(R.id.login_username),
                                password = (EditText) view.findViewById(R.id.login_password);
                        ((TextView) view.findViewById(R.id.login_message)).setText(mFile.getMessage());
                        username.setText(mFile.getUserName());
                        password.setText(mFile.getPassword());
                        ((TextView) view.findViewById(R.id.login_error)).setText(mFile.getError());
                        // Show dialog
                        new AlertDialogBuilder(context)
                                .setTitle(R.string.authorization)
                                .setIcon(R.drawable.ic_action_account)
                                .setView(view)
                                .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        HashMap<String, String> options = new HashMap<>();
                                        // Both entries are added as URL options under the USERNAME
                                        // and PASSWORD keys, and the loader then runs again on the
                                        // changed URL.
                                        options.put(USERNAME, username.getText() == null ? null : username.getText().toString());
                                        options.put(PASSWORD, password.getText() == null ? null : password.getText().toString());
                                        String url = LibIMC.addOptions(mFile.getURL(), options);
                                        if (url != null) {
                                            execute(mFile.setURL(url));
                                        } else {
                                            listener.onPrepared(mFile, INFO_ERROR, R.string.error_connection);
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        dialog.cancel();
                                    }
                                })
                                .show();
                        break;
                    }
                    case FileItemList.VIEW_AUTHENTICATION: {
                        // Проверка url - нет ссылки это ошибка
                        final HashMap<String, String> data = LibIMC.split(mFile.getURL());
                        if (data == null) {
                            listener.onPrepared(mFile, INFO_ERROR, R.string.error_connection);
                            break;
                        }
                        // Подмена имени пользователя гостя на сохраненное
                        if ((null == data.get(USERNAME) || data.get(USERNAME).isEmpty()) &&
                                "smb".equals(data.get(SCHEME))) {
                            SharedPreferences shared = Mediacenter.getAppPreferences();
                            data.put(USERNAME, shared.getString("net_username", "guest"));
                            data.put(PASSWORD, shared.getString("net_password", ""));
                            data.put(DOMAIN, shared.getString("net_domain", ""));
                        }
                        // Reported only after the URL has been split, so on the failure path above
                        // the listener gets INFO_ERROR alone.
                        listener.onPrepared(mFile, INFO_DISMISS, 0);
                        // Inflate dialog view
                        View view = LayoutInflater.from(context).inflate(R.layout.dialog_authentication, null, false);
                        // Views
                        ((TextView) view.findViewById(R.id.message)).setText(mFile.getMessage());
                        final EditText username = (EditText) view.findViewById(R.id.username),
                                password = (EditText) view.findViewById(R.id.password),
                                domain = (EditText) view.findViewById(R.id.domain);
                        final CheckBox logon = (CheckBox) view.findViewById(R.id.logon);
                        username.setText(data.get(USERNAME));
                        password.setText(data.get(PASSWORD));
                        // The domain field applies to smb only; for other schemes its panel is
                        // hidden and the domain part is left as split.
                        if ("smb".equals(data.get(SCHEME))) {
                            domain.setText(data.get(DOMAIN));
                        } else {
                            view.findViewById(R.id.domain_panel).setVisibility(View.GONE);
                        }
                        ((TextView) view.findViewById(R.id.error)).setText(mFile.getError());
                        // Show dialog
                        new AlertDialogBuilder(context)
                                .setTitle(R.string.authorization)
                                .setIcon(R.drawable.ic_action_account)
                                .setView(view)
                                .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        // A checked logon box adds TYPE=LOGON to the URL parts. An
                                        // unchecked box leaves any TYPE value from the original
                                        // URL untouched.
                                        if (logon.isChecked()) {
                                            data.put(TYPE, LOGON);
                                        }
                                        data.put(USERNAME, username.getText() == null ? null : username.getText().toString());
                                        data.put(PASSWORD, password.getText() == null ? null : password.getText().toString());
                                        // The domain is written back only for smb, so non-smb URLs
                                        // keep their original domain part.
                                        if ("smb".equals(data.get(SCHEME)) && null != domain.getText()) {
                                            data.put(DOMAIN, domain.getText().toString());
                                        }
                                        // Rebuilds the URL from the edited parts. A null result is
                                        // reported as a connection error.
                                        String url = LibIMC.join(data);
                                        if (url != null) {
                                            execute(mFile.setURL(url));
                                        } else {
                                            listener.onPrepared(mFile, INFO_ERROR, R.string.error_connection);
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int arg1) {
                                        dialog.cancel();
                                    }
                                })
                                .show();
                        break;
                    }
                    case FileItemList.VIEW_AUTH_TOKEN: {
                        // Reported straight away, with no dismiss step and no dialog.
                        listener.onPrepared(mFile, INFO_AUTH_TOKEN, 0);
                        break;
                    }
                    case FileItemList.VIEW_MESSAGE: {
                        // The message dialog has no buttons, and closing it reports nothing
                        // further.
                        listener.onPrepared(mFile, INFO_DISMISS, 0);
                        new AlertDialogBuilder(context)
                                .setTitle(R.string.message)
                                .setIcon(R.drawable.ic_action_warning)
                                .setMessage(mFile.getMessage())
                                .show();
                        break;
                    }
                    case FileItemList.VIEW_ERROR: {
                        listener.onPrepared(mFile, INFO_DISMISS, 0);
                        // In silence mode the listener gets INFO_DISMISS followed by INFO_ERROR
                        // with the connection error string, instead of a dialog showing the
                        // message.
                        if (mSilenceMode) {
                            listener.onPrepared(mFile, INFO_ERROR, R.string.error_connection);
                        } else {
                            new AlertDialogBuilder(context)
                                    .setTitle(R.string.error)
                                    .setIcon(R.drawable.ic_action_error)
                                    .setError(mFile.getMessage())
                                    .show();
                        }
                        break;
                    }
                    case FileItemList.VIEW_SETUP:
                        // A setup result is reported as complete, just like the folder types in
                        // the default branch.
                        listener.onPrepared(mFile, INFO_COMPLETE, 0);
                        break;
                    case FileItemList.VIEW_SELECT: {
                        // INFO_DISMISS always comes first. If the entry list is null or empty,
                        // nothing else is reported.
                        listener.onPrepared(mFile, INFO_DISMISS, 0);
                        final ArrayList<FileItem> items = mFile.getItems();
                        if (items != null && items.size() > 0) {
                            String quality = mFile.getQuality();
                            // With no preferred quality, or "auto", the user picks from a list;
                            // otherwise an entry is chosen automatically.
                            if (TextUtils.isEmpty(quality) || "auto".equals(quality)) {
                                AlertDialogBuilder dialog = new AlertDialogBuilder(context);
                                dialog.setTitle(mFile.getMessage());
                                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // which is the position of the tapped row. Rows are added
                                        // in list order, so it indexes items directly.
                                        execute(mFile.invokeItem(items.get(which)));
                                    }
                                };
                                for (FileItem item : items) {
                                    // Every entry becomes one row showing its icon and title, and
                                    // all rows share one click handler.
                                    dialog.addItem(item.getIcon(), item.getTitle(), 0, -1, clickListener);
                                }
                                dialog.show();
                            } else {
                                // An exact text match on quality wins, and the first matching
                                // entry in list order is used.
                                boolean found = false;
                                for (FileItem item : items) {
                                    if (quality.equals(item.getQuality())) {
                                        execute(mFile.invokeItem(item));
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    // Ближайшее по числовому значению качество
                                    try {
                                        // Keeps only the digits, so "720p" becomes 720. A quality
                                        // with no digits gives an empty string, throws
                                        // NumberFormatException, and falls through to the first
                                        // entry.
                                        int value = Integer.valueOf(quality.replaceAll("[^0-9]+", ""));
                                        if (value > 0) {
                                            FileItem result = null;
                                            // Tracks the smallest distance seen so far. It starts
                                            // at the maximum int, so the first entry with a
                                            // numeric quality is always taken.
                                            int diff = Integer.MAX_VALUE;
                                            for (FileItem item : items) {
                                                String qstr = item.getQuality();
                                                if (qstr != null) {
                                                    qstr = qstr.replaceAll("[^0-9]+", "");
                                                    if (!TextUtils.isEmpty(qstr)) {
                                                        int q = Integer.valueOf(qstr);
                                                        if (q > 0) {
                                                            // Absolute distance. With the preferred value 720,
                                                            // entries "480p", "1080p" and "360" give 240, 360
                                                            // and 360, so "480p" is chosen. On ties the earlier
                                                            // entry is kept.
                                                            int d = (value > q ? value - q : q - value);
                                                            if (d < diff) {
                                                                result = item;
                                                                diff = d;
                                                                // A distance of 0 cannot be beaten, so the search
                                                                // stops early.
                                                                if (diff == 0) {
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            if (result != null) {
                                                execute(mFile.invokeItem(result));
                                                // Leaves the whole switch, skipping the first-entry
                                                // fallback below.
                                                break;
                                            }
                                        }
                                    } catch (NumberFormatException ignored) {
                                    }
                                    // Reached when the digits give 0, when no entry has a positive
                                    // numeric quality, or when parsing failed. In each case the
                                    // first entry is used.
                                    execute(mFile.invokeItem(items.get(0)));
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case FileItemList.VIEW_PLAYBACK:
                        // Playback, refresh and back views map one-to-one onto their INFO_*
                        // events, with 0 as the extra argument.
                        listener.onPrepared(mFile, INFO_PLAYBACK, 0);
                        break;
                    case FileItemList.VIEW_REFRESH:
                        listener.onPrepared(mFile, INFO_REFRESH, 0);
                        break;
                    case FileItemList.VIEW_BACK:
                        listener.onPrepared(mFile, INFO_BACK, 0);
                        break;
                    default:
                        // Types TYPE_DEVICE to TYPE_PLUGIN share one result, while streams, videos,
                        // audio and photos each map to their own event.
                        switch (mFile.getType()) {
                            case FileItem.TYPE_DEVICE:
                            case FileItem.TYPE_SERVER:
                            case FileItem.TYPE_FOLDER:
                            case FileItem.TYPE_COLLECTION:
                            case FileItem.TYPE_PLAYLIST:
                            case FileItem.TYPE_PLUGIN:
                                listener.onPrepared(mFile, INFO_COMPLETE, 0);
                                break;
                            case FileItem.TYPE_STREAM:
                                listener.onPrepared(mFile, INFO_STREAM, 0);
                                break;
                            case FileItem.TYPE_VIDEO:
                                listener.onPrepared(mFile, INFO_VIDEO, 0);
                                break;
                            case FileItem.TYPE_AUDIO:
                                listener.onPrepared(mFile, INFO_AUDIO, 0);
                                break;
                            case FileItem.TYPE_PHOTO:
                                listener.onPrepared(mFile, INFO_PHOTO, 0);
                                break;
                            default:
                                // Types not listed here are handed to another application with
                                // INFO_OPEN. The exception is a URL starting with "#", which is
                                // reported as a connection error instead.
                                if (mFile.getURL().startsWith("#")) {
                                    listener.onPrepared(mFile, INFO_ERROR, R.string.error_connection);
                                } else {
                                    listener.onPrepared(mFile, INFO_OPEN, 0);
                                }
                                break;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Интерфейс события готовности
     */
    public interface OnPreparedListener {
        /**
         * Событие отработки команды
         *
         * @param file Файл результат операции
         * @param what Тип события
         * @param more Дополнительная информация
         */
        void onPrepared(File file, int what, int more);
    }
}
