/*
 * Keeps download tasks both in an xUtils DbUtils table and in an in-memory list. Each active task
 * runs on a three-thread pool through a Downloader subclass, chosen per task by its stored class
 * name. A task's mDownloader field, guarded by the manager's monitor, records which run owns the
 * task: pause, delete and stop clear it, and each callback from a download thread checks it first,
 * so a stale run cannot change the task's state. Listeners are called on the main looper through
 * post. A finished file is renamed from its .tmp path to its final path before success is
 * reported.
 */
package com.fennovel.app.modules.misc.download;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fennovel.app.GlobalData;
import com.fennovel.app.MainApplication;
import com.fennovel.app.common.C;
import com.fennovel.app.entitys.UserInfo;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 下载管理器：任务列表存在 db 中，重启后仍在；下载在后台线程进行，进度在主线程通知界面。
 * 任务状态 mState：0 等待，1 开始（连接中），2 下载中，3 失败，4 暂停，5 完成。
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";
    private static final String DB_NAME = "download.db";
    /** 未完成的任务 mFileSavePath 为临时文件：保存路径 + ".tmp"，完成后移到保存路径 */
    private static final String TEMP_SUFFIX = ".tmp";

    /**
     * States below STATE_FAILURE, that is 0 to 2, count as running in isRunning and are rewritten
     * as paused when loaded from the database, so the order of these values matters.
     */
    private static final int STATE_WAITING = 0;
    private static final int STATE_STARTED = 1;
    private static final int STATE_LOADING = 2;
    private static final int STATE_FAILURE = 3;
    private static final int STATE_CANCELLED = 4;
    private static final int STATE_SUCCESS = 5;

    /** 通知标示：只通知完成 */
    private static final int FLAG_FINISH = 1;
    /** 通知标示：全部通知 */
    private static final int FLAG_ALL = 16;

    /** 同时下载的任务数 */
    private static final int MAX_THREADS = 3;
    /** 进度通知的最小间隔(毫秒) */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * Created lazily under the class lock in getIntance. db stays null until the application
     * instance exists, and every database step is skipped while it is null.
     */
    private static DownloadManager mInstance;
    public static DbUtils db;

    /**
     * Guarded by its own lock, which is separate from the manager monitor that guards task state;
     * readers get copies from getDownloadInfoList.
     */
    private final List<DownloadListenerImpl> mTaskList = new ArrayList<DownloadListenerImpl>();
    /**
     * Bound to the main looper, so post delivers listener callbacks on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * At most three downloads run at once, and the rest wait in the executor queue in
     * STATE_WAITING; the threads are daemons, so they do not keep the process alive.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(MAX_THREADS, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "download");
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * The default for new tasks. Each task stores its own class name, so a resumed task keeps the
     * same downloader even after setDownloader changes this default.
     */
    private Class<?> mDownloaderClass = DownLoadXUtilImpl.class;
    private String mSaveFolder;

    private DownloadManager() {
    }

    /**
     * Opening the database also loads the stored tasks, once. Called before the application
     * exists, the manager works from memory only, and a later call opens the database.
     */
    public static synchronized DownloadManager getIntance() {
        if (mInstance == null) {
            mInstance = new DownloadManager();
        }
        // 数据库在应用创建后才能打开
        if (db == null && MainApplication.getInstance() != null) {
            db = DbUtils.create(MainApplication.getInstance(), DB_NAME);
            // mInstance is already set at this point, so getDownloadData, running inside this
            // synchronized method, works on the same object.
            mInstance.getDownloadData();
        }
        return mInstance;
    }

    /** 新任务使用的下载类（DownLoadXUtilImpl 或 DownLoadFTPImpl） */
    public void setDownloader(Class<?> downloader) {
        mDownloaderClass = downloader;
    }

    /** 新任务的存储目录，以 "/" 结尾 */
    public void setSaveFolder(String folder) {
        mSaveFolder = folder;
    }

    public String getSaveFolder() {
        return mSaveFolder != null ? mSaveFolder : C.invariant.DOWNLOAD_DIR;
    }

    public String getSavePicFolder() {
        return C.invariant.PICTURE_DIR;
    }

    /**
     * 从数据库重新读取任务列表，加入内存中还没有的任务（如 RecordHelper 保存的录像）。
     * 上次运行中未结束的任务记为暂停。
     */
    public List<DownloadListenerImpl> getDownloadData() {
        if (db != null) {
            try {
                List<DownloadListenerImpl> rows = db.findAll(DownloadListenerImpl.class);
                for (DownloadListenerImpl row : rows) {
                    // Matching by database id keeps the in-memory object, with its listeners and
                    // downloader, instead of replacing it with a fresh copy.
                    if (findById(row.id) != null) {
                        continue;
                    }
                    // No thread is running these tasks in this process, so they are stored as
                    // paused and play can resume them later.
                    if (row.mState == null || row.mState.intValue() < STATE_FAILURE) {
                        row.mState = STATE_CANCELLED;
                        db.saveOrUpdate(row);
                    }
                    synchronized (mTaskList) {
                        mTaskList.add(row);
                    }
                }
            } catch (DbException e) {
                Log.e(TAG, "getDownloadData", e);
            }
        }
        return getDownloadInfoList();
    }

    /** 全部任务（副本） */
    public List<DownloadListenerImpl> getDownloadInfoList() {
        synchronized (mTaskList) {
            // Returns a copy, so callers can loop over it while pause or delete changes the real
            // list.
            return new ArrayList<DownloadListenerImpl>(mTaskList);
        }
    }

    /** 按下载地址查找任务，没有时返回 null */
    public DownloadListenerImpl getDownloadInfo(String url) {
        if (url == null) {
            return null;
        }
        synchronized (mTaskList) {
            for (DownloadListenerImpl task : mTaskList) {
                // A linear search in which the first task with exactly this URL wins.
                if (url.equals(task.mUrl)) {
                    return task;
                }
            }
        }
        return null;
    }

    public boolean isExist(String url) {
        return getDownloadInfo(url) != null;
    }

    /**
     * 添加任务并开始下载，存到 getSaveFolder() + fileName。
     * @param fileLength 文件大小，未知时为 0
     * @param downloadType 1 为文件（传输列表、本地媒体库中显示），0 为其他
     * @return 同一地址的任务已存在或保存失败时返回 false
     */
    public boolean addTask(String fileName, String url, long fileLength, int downloadType) {
        // Duplicate URLs are refused, so each URL maps to at most one task created here.
        if (url == null || isExist(url)) {
            return false;
        }
        DownloadListenerImpl task = new DownloadListenerImpl();
        UserInfo user = GlobalData.getUser();
        task.mUserId = user != null && user.id != null ? user.id : "";
        task.mDownloadType = downloadType;
        task.mFileName = fileName;
        // For example, folder "dir/" and name "a.mp4" give "dir/a.mp4.tmp"; the folder must end
        // with "/" for the path to join correctly.
        task.mFileSavePath = getSaveFolder() + fileName + TEMP_SUFFIX;
        task.mUrl = url;
        task.mFileLength = fileLength;
        task.mProgress = 0;
        task.mState = STATE_WAITING;
        // The class name is stored rather than the class, so the choice survives in the database
        // across restarts.
        task.mDownloaderClass = mDownloaderClass.getName();
        try {
            // If saving throws, the task is neither listed nor started, and the method returns
            // false.
            save(task);
            synchronized (mTaskList) {
                mTaskList.add(task);
            }
            start(task);
        } catch (DbException e) {
            Log.e(TAG, "addTask", e);
            return false;
        }
        return true;
    }

    /** 开始或继续下载（暂停、失败的任务），已完成或正在进行的任务不变 */
    public void play(DownloadListenerImpl info) throws DbException {
        if (info == null) {
            return;
        }
        synchronized (this) {
            // A non-null mDownloader means a run is queued or active, so a second play cannot
            // start a parallel run on the same file.
            if (info.mDownloader != null || (info.mState != null && info.mState.intValue() == STATE_SUCCESS)) {
                return;
            }
        }
        synchronized (mTaskList) {
            // contains compares object identity, because the class does not override equals.
            if (!mTaskList.contains(info)) {
                mTaskList.add(info);
            }
        }
        start(info);
    }

    /** 暂停：停止下载，保留已下载的部分 */
    public void pause(DownloadListenerImpl info) throws DbException {
        if (info == null) {
            return;
        }
        Downloader downloader;
        synchronized (this) {
            downloader = info.mDownloader;
            // Nothing to do when no run exists and the state is already failed, paused or done.
            if (downloader == null && !isRunning(info)) {
                return;
            }
            // Clearing mDownloader first makes each later callback from the old run fail the owner
            // check, so that run cannot overwrite STATE_CANCELLED.
            info.mDownloader = null;
            info.mState = STATE_CANCELLED;
        }
        if (downloader != null) {
            // Called outside the manager lock, so the network call inside a downloader's stop does
            // not hold the lock.
            downloader.stop();
        }
        save(info);
        post(info, STATE_CANCELLED);
    }

    public void pauseAll() throws DbException {
        // Loops over a copy, because pause saves and notifies for each task while the list may
        // change.
        for (DownloadListenerImpl task : getDownloadInfoList()) {
            if (isRunning(task)) {
                pause(task);
            }
        }
    }

    /** 删除任务及其本地文件；之后 mFileSavePath 为保存路径（调用者以它找同名的 .dat） */
    public boolean delTask(DownloadListenerImpl info) throws DbException {
        if (info == null) {
            return false;
        }
        // Stopping first ends this run's ownership before its file is deleted.
        stop(info);
        synchronized (mTaskList) {
            mTaskList.remove(info);
        }
        if (db != null && info.id != 0) {
            db.delete(info);
        }
        if (info.mFileSavePath != null && info.mFileSavePath.length() > 0) {
            // This deletes the temporary file of an unfinished task or the final file of a
            // finished one; afterwards the path names the final file, so dir/a.mp4.tmp becomes
            // dir/a.mp4.
            new File(info.mFileSavePath).delete();
            info.mFileSavePath = savePath(info);
        }
        return true;
    }

    /** 删除全部任务记录（文件由调用者删除） */
    public void delAll() throws DbException {
        for (DownloadListenerImpl task : getDownloadInfoList()) {
            stop(task);
        }
        synchronized (mTaskList) {
            mTaskList.clear();
        }
        if (db != null) {
            db.deleteAll(DownloadListenerImpl.class);
        }
    }

    public void registerNotify(DownloadListenerImpl info, IDownloadListener listener) {
        // Duplicate registrations are ignored, so a listener is called once per event.
        if (info != null && listener != null && !info.mList.contains(listener)) {
            info.mList.add(listener);
        }
    }

    public void unRegisterNotify(DownloadListenerImpl info, IDownloadListener listener) {
        if (info != null) {
            info.mList.remove(listener);
        }
    }

    private DownloadListenerImpl findById(int id) {
        synchronized (mTaskList) {
            for (DownloadListenerImpl task : mTaskList) {
                if (task.id == id) {
                    return task;
                }
            }
        }
        return null;
    }

    /** 任务的保存路径：未完成的任务去掉临时文件的 ".tmp" */
    private static String savePath(DownloadListenerImpl task) {
        String path = task.mFileSavePath;
        // For example, dir/a.mp4.tmp gives dir/a.mp4; a path without the suffix comes back
        // unchanged, so a finished task maps to its own path.
        return path.endsWith(TEMP_SUFFIX) ? path.substring(0, path.length() - TEMP_SUFFIX.length()) : path;
    }

    private static boolean isRunning(DownloadListenerImpl task) {
        // Waiting, started and loading (0, 1 and 2) count as running; a null state does not.
        return task.mState != null && task.mState.intValue() < STATE_FAILURE;
    }

    private void save(DownloadListenerImpl task) throws DbException {
        if (db != null) {
            db.saveOrUpdate(task);
        }
    }

    /** 停止下载线程，不改状态 */
    private void stop(DownloadListenerImpl task) {
        Downloader downloader;
        synchronized (this) {
            downloader = task.mDownloader;
            task.mDownloader = null;
        }
        if (downloader != null) {
            downloader.stop();
        }
    }

    private void start(DownloadListenerImpl task) throws DbException {
        Downloader downloader;
        try {
            // A null stored name falls back to the manager's current default class.
            Class<?> cls = task.mDownloaderClass != null ? Class.forName(task.mDownloaderClass) : mDownloaderClass;
            // Each run gets a fresh instance, so mStop and mLastNotify never carry over from a
            // paused run.
            downloader = (Downloader) cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            // A missing or wrong class marks the task failed instead of throwing to the caller.
            Log.e(TAG, "downloader", e);
            task.mState = STATE_FAILURE;
            save(task);
            post(task, STATE_FAILURE);
            return;
        }
        downloader.mTask = task;
        synchronized (this) {
            task.mDownloader = downloader;
            // State and ownership are set together under the monitor, before the job is queued, so
            // no thread sees the new downloader with an old state.
            task.mState = STATE_WAITING;
        }
        save(task);
        post(task, STATE_WAITING);
        mExecutor.execute(downloader);
    }

    /** 下载线程中执行 */
    private void runTask(Downloader downloader) {
        DownloadListenerImpl task = downloader.mTask;
        // A task that was paused or deleted while queued no longer owns this downloader, so the
        // run ends without touching its state.
        if (!setState(downloader, STATE_STARTED)) {
            return;
        }
        Throwable failure = null;
        try {
            downloader.download();
        } catch (Throwable e) {
            failure = e;
        }
        if (failure != null) {
            // An exception after a stop is the expected result of aborting or disconnecting, so it
            // is neither logged nor reported as a failure.
            if (downloader.mStop) {
                return;
            }
            Log.e(TAG, "download " + task.mUrl, failure);
            setState(downloader, STATE_FAILURE);
            return;
        }
        boolean moved;
        synchronized (this) {
            // A pause that races with the end of the download wins: the file stays as .tmp and the
            // task keeps its paused state.
            if (task.mDownloader != downloader) {
                return;
            }
            File file = new File(savePath(task));
            // 下载完整后才从临时文件移到保存路径：界面以保存路径上有文件为下载完成
            moved = new File(task.mFileSavePath).renameTo(file);
            // renameTo reports trouble by returning false rather than throwing, for example when
            // the temporary file is missing, and that case is reported as a failure below.
            if (moved) {
                task.mFileSavePath = file.getPath();
                long length = file.length();
                // Progress and size are both set to the real file length, so an unknown total of 0
                // becomes the actual size.
                task.mProgress = length;
                task.mFileLength = length;
                task.mDoneTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).format(new Date());
            }
        }
        setState(downloader, moved ? STATE_SUCCESS : STATE_FAILURE);
    }

    /** 下载线程中执行；任务已被暂停或删除时返回 false */
    private boolean setState(Downloader downloader, int state) {
        DownloadListenerImpl task = downloader.mTask;
        synchronized (this) {
            if (task.mDownloader != downloader) {
                return false;
            }
            task.mState = state;
            // Failure and success end ownership, so a later play can start a new run.
            if (state >= STATE_FAILURE) {
                task.mDownloader = null;
            }
        }
        // Database errors are only logged, because this runs on the download thread and there is
        // no caller to report to.
        try {
            save(task);
        } catch (DbException e) {
            Log.e(TAG, "save", e);
        }
        post(task, state);
        return true;
    }

    /** 下载线程中执行：更新进度，按间隔通知 */
    private void onLoading(Downloader downloader, long progress, long total) {
        DownloadListenerImpl task = downloader.mTask;
        synchronized (this) {
            if (task.mDownloader != downloader) {
                return;
            }
            task.mProgress = progress;
            if (total > 0) {
                task.mFileLength = total;
            }
        }
        // Read outside the monitor. The first progress report moves the task from started to
        // loading and sends a state notice.
        if (task.mState.intValue() != STATE_LOADING) {
            setState(downloader, STATE_LOADING);
        }
        long now = System.currentTimeMillis();
        // Progress notices are throttled to one per 500 ms for each run. For example, reports at
        // 0, 200 and 600 ms post only at 0 and 600, while the stored progress is still updated on
        // every report.
        if (now - downloader.mLastNotify >= PROGRESS_INTERVAL) {
            downloader.mLastNotify = now;
            // -1 marks a progress notice and lies outside the 0 to 5 state range.
            post(task, -1);
        }
    }

    /** 在主线程通知任务的监听者；state 为 -1 时通知进度 */
    private void post(final DownloadListenerImpl task, final int state) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Fields are read when the runnable runs on the main thread, so a progress notice
                // shows the latest value, not the value at the time of posting.
                switch (state) {
                    case -1:
                        task.onProgress(task.mProgress);
                        break;
                    case STATE_SUCCESS:
                        task.onFinish();
                        break;
                    case STATE_FAILURE:
                        // onError receives the state code 3, not any detail of the error.
                        task.onError(state);
                        break;
                    default:
                        // Waiting, started, loading and paused are delivered through
                        // onStateChange.
                        task.onStateChange(state);
                        break;
                }
            }
        });
    }

    /**
     * 下载任务（数据库中的一行），也是把进度转给界面监听者 mList 的监听
     */
    public static class DownloadListenerImpl implements IDownloadListener {
        /**
         * The database key; delTask treats 0 as a task not yet stored and skips the row delete.
         */
        public int id;
        public String mUserId;
        /** 1 为文件，0 为其他 */
        public int mDownloadType;
        public String mFileName;
        public String mFileSavePath;
        public String mUrl;
        /**
         * Boxed, so a row with no state loads as null, and null counts as not running.
         */
        public Integer mState;
        /**
         * Bytes already on disk; together with mFileLength it drives the progress display, where a
         * length of 0 means unknown.
         */
        public long mProgress;
        public long mFileLength;
        public String mDoneTime;
        /** 任务的下载类名 */
        String mDownloaderClass;

        /** 界面监听者 */
        public transient List<IDownloadListener> mList = new ArrayList<IDownloadListener>();
        /** 正在执行（或等待执行）的下载 */
        transient Downloader mDownloader;

        public DownloadListenerImpl() {
        }

        private List<IDownloadListener> listeners() {
            // Callbacks loop over a snapshot, so a listener may unregister itself while being
            // notified.
            return new ArrayList<IDownloadListener>(mList);
        }

        @Override
        public void onFinish() {
            for (IDownloadListener l : listeners()) {
                // A listener asking only for FLAG_FINISH receives onFinish but none of the other
                // three events.
                if ((l.getNotifyFlags() & (FLAG_FINISH | FLAG_ALL)) != 0) {
                    l.onFinish();
                }
            }
        }

        @Override
        public void onProgress(long progress) {
            for (IDownloadListener l : listeners()) {
                if ((l.getNotifyFlags() & FLAG_ALL) != 0) {
                    l.onProgress(progress);
                }
            }
        }

        @Override
        public void onStateChange(int state) {
            for (IDownloadListener l : listeners()) {
                if ((l.getNotifyFlags() & FLAG_ALL) != 0) {
                    l.onStateChange(state);
                }
            }
        }

        @Override
        public void onError(int state) {
            for (IDownloadListener l : listeners()) {
                if ((l.getNotifyFlags() & FLAG_ALL) != 0) {
                    l.onError(state);
                }
            }
        }

        @Override
        public int getNotifyFlags() {
            // The task itself asks for every event type.
            return FLAG_ALL;
        }
    }

    /**
     * 下载类的基类：setDownloader 给出的类每个任务建一个，在下载线程中执行
     */
    static abstract class Downloader implements Runnable {
        /**
         * Set once by start before the job is queued.
         */
        DownloadListenerImpl mTask;
        /**
         * Volatile because stop runs on another thread while download polls this flag on the pool
         * thread.
         */
        volatile boolean mStop;
        /**
         * Only touched on the download thread, so it needs no locking.
         */
        long mLastNotify;

        /**
         * 下载 mTask.mUrl 到 saveFile()，已有部分时从其大小续传；
         * 用 onLoading 报告进度；mStop 时尽快返回；失败时抛出异常
         */
        abstract void download() throws Exception;

        /** 停止下载，可在其他线程调用 */
        void stop() {
            mStop = true;
        }

        /** 下载中的临时文件 mTask.mFileSavePath（先建好目录） */
        File saveFile() {
            File file = new File(mTask.mFileSavePath);
            File dir = file.getParentFile();
            // Creates any missing parent folders before the subclass opens the file.
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            return file;
        }

        /** 报告已下载字节数和总大小（未知时为 0） */
        void onLoading(long progress, long total) {
            // Goes through the singleton, which drops the report if this run no longer owns the
            // task.
            getIntance().onLoading(this, progress, total);
        }

        @Override
        public void run() {
            // The executor's entry point; runTask handles ownership, state changes and the final
            // rename.
            getIntance().runTask(this);
        }
    }
}
