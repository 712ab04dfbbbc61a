/*
 * Tracks the page index and size for incremental loading and hands each next request to the
 * listener. nextPage starts a load only after the previous one has ended through pageDone or
 * pageFail. pageDone uses the returned item count to decide whether more pages exist.
 */
package com.fennovel.app.common;

public class PageHelper {
    private int mPageIdx       = 1;
    private int mPageSize      = 10;
    private int mOriginPageSize, mOriginPageIdx;
    private boolean         mIsLoadDone   = true;
    private boolean         mHasNextPage  = true;
    private onPageHelperListener mListener;

    public PageHelper() {
        mOriginPageSize = 10;
        mOriginPageIdx = 1;
    }
    public PageHelper(int idx,int size){
        mPageIdx        = idx;
        mPageSize       = size;
        mOriginPageSize = size;
        mOriginPageIdx  = idx;
    }

    public void setOnPageHelperListener(onPageHelperListener listener) {
        mListener = listener;
    }

    public interface onPageHelperListener {
        public void onNextPage(int pageIdx, int pageSize);
    }

    public synchronized void nextPage() {
        // The done flag is cleared before the hasNextPage check, so once no page remains, later
        // calls do nothing until reset, pageDone or pageFail.
        if (mListener != null && mIsLoadDone) {
            mIsLoadDone = false;
            if (hasNextPage())
                mListener.onNextPage(mPageIdx, mPageSize);
        }
    }

    public synchronized void pageDone(int consize) {
        mIsLoadDone = true;
        // A full page means more may follow: with size 10, 10 items move to the next index, while
        // 7 items end paging.
        if (consize >= mPageSize) {
            mPageIdx++;
            mHasNextPage = true;
        } else {
            mHasNextPage = false;
        }
    }

    public synchronized void pageFail() {
        mIsLoadDone = true;
    }

    public boolean hasNextPage()  {
        return mHasNextPage;
    }

    public int getCurPageIdx() {
        return mPageIdx;
    }

    public int getPageSize() {
        return mPageSize;
    }

    public void setmPageSize(int m) {
        mPageSize = m;
    }

    public void reset() {
        mPageIdx = mOriginPageIdx;
        mPageSize = mOriginPageSize;
        mIsLoadDone = true;
        mHasNextPage = true;
    }
    
    /**
     * Calls the listener directly, ignoring the done flag and leaving hasNextPage as it was.
     */
    public void refreshPage(){
    	mPageIdx = mOriginPageIdx;
    	mPageSize = mOriginPageSize;
    	if(mListener != null)
    		mListener.onNextPage(mOriginPageIdx, mPageSize);
    }
}
