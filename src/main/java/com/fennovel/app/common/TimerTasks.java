/*
 * Runs a countdown on the UI thread of the given activity and reports each step to an ITimerTask
 * callback. start schedules a java.util.Timer that fires at once and then every distsec seconds,
 * counting mCurSec down from sec. stop or reaching zero cancels the timer, but only stop calls
 * stopTask.
 */
package com.fennovel.app.common;

import android.app.Activity;

import java.util.Timer;
import java.util.TimerTask;

public class TimerTasks {
    private int       mSec;
    private int       mCurSec;
    private int       mDistSec;
    private Activity mContext;
    private ITimerTask mCallback;

    private Timer     timer;
    private TimerTask task;
    private boolean   bRun  = false;

    public interface ITimerTask {
        public void startTask();

        public void stopTask();

        public void runTask(boolean bEnd, int sec);
    }

    public TimerTasks(Activity context, int sec,int distsec, ITimerTask task) {
        mSec= sec;
        mContext = context;
        mDistSec = distsec;
        mCallback = task;
    }

    private void killTask() {
        bRun = false;
        mCurSec=0;
        if (task != null) {
            task.cancel();
        }
        task = null;
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }
    public void start(){
        // A second start while running is ignored; the count restarts from sec only after the
        // timer has ended.
        if (bRun)
            return;
        bRun = true;
        mCurSec = mSec;
        task = new TimerTask() {
            public void run() {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Ticks report sec down to 1 with bEnd false, then one more tick reports 0
                        // with bEnd true: sec 3 gives 3, 2, 1 and then the end.
                        if ( mCurSec <= 0  ) {
                            killTask();
                            if( mCallback !=null )
                                mCallback.runTask(true, mCurSec);
                        }
                        else{
                             if( mCallback !=null )
                                 mCallback.runTask(false, mCurSec);
                        }
                        mCurSec--;
                    }
                });
            }
        };
        if (timer == null)
            timer = new Timer();
        // The period is distsec times 1000 ms; Timer rejects a period of zero or less with
        // IllegalArgumentException.
        timer.schedule(task, 0, this.mDistSec*1000);
        if( mCallback != null )
            mCallback.startTask();
    }
    public void stop(){
        killTask();
        if( mCallback != null )
            mCallback.stopTask();
    }
}
