/*
 * Builds a reusable navigation bar by inflating a layout into this frame and binding its child
 * views through annotation injection. A menu button and a back text share one click handler, which
 * forwards each click to whichever caller listener is set. Public methods change the title, fill
 * or clear the left, center and right containers, set backgrounds, and switch which left control
 * is visible. When a stored flag holds one of three codes, the back text is mirrored at
 * construction.
 */
package com.fennovel.app.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennovel.app.R;
import com.fennovel.app.common.SPUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class NavigationView extends FrameLayout implements View.OnClickListener{

	@ViewInject(R.id.nav_layout)
	private RelativeLayout mLayout;
	
	@ViewInject(R.id.nav_background)
	private ImageView mBackground;
	
	@ViewInject(R.id.nav_back_btn)
	private TextView mBackTxt;
	
	@ViewInject(R.id.nav_menu_btn)
	public ImageButton mMenuBtn;
	
    @ViewInject(R.id.nav_right_btn)
    private Button mRightBtn;
    
	@ViewInject(R.id.nav_title)
	private Button mNavTitle;
	
	@ViewInject(R.id.nav_left_bar)
	private LinearLayout mLeftBars;
	
	@ViewInject(R.id.nav_center_bar)
	private LinearLayout mCenterBars;
	
	@ViewInject(R.id.nav_right_bar)
	private LinearLayout mRightBars;
	
	/**
	 * Caller callbacks for the two left controls; each is null until set, and onClick skips a null
	 * one.
	 */
	private OnClickListener mMenuClick;
	private OnClickListener mBackClick;
	
	public NavigationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	public NavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public NavigationView(Context context) {
		super(context);
		initViews(context);
	}
	
	/**
	 * Every constructor ends here. Inflating with this as root must come before inject, since the
	 * annotated fields are looked up in the inflated children. After that, the menu and back views
	 * get this object as their listener so their clicks reach onClick.
	 */
	private void initViews(Context context){
        LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  //新建LayoutInflater实例  
        mInflater.inflate(R.layout.common_navigation_bar, this);
        ViewUtils.inject(this);
        mMenuBtn.setOnClickListener(this);
        mBackTxt.setOnClickListener(this);
        //如果阿拉伯语、波斯语或希伯来语 mBackTxt反转
        if(new SPUtil(context).getString("FLAG", "").equals("ar") || new SPUtil(context).getString("FLAG", "").equals("fa") || new SPUtil(context).getString("FLAG", "").equals("iw"))
        {
        	// Rotating 180 degrees about the Y axis mirrors the back text horizontally; any other
        	// stored value, or none, leaves it unrotated.
        	mBackTxt.setRotationY(180);
        }
	}

	@Override
	public void onClick(View v) {
		// Routes by view id to the matching caller listener and passes the clicked view on; other
		// ids do nothing.
		switch (v.getId()) {
		case R.id.nav_menu_btn:
			if(mMenuClick != null){
				mMenuClick.onClick(v);
			}
			break;
		case R.id.nav_back_btn:
			if(mBackClick != null){
				mBackClick.onClick(v);
			}
			break;
		}
	}
	
	/**
	 *  设置左键点击事件
	 */
	public void setOnMenuClickListener(OnClickListener listener){
		mMenuClick = listener;
	}
	
	public boolean checkMenuClickListenerIsNull(){
		if(mMenuClick == null){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 设置返回键点击事件
	 */
	public void setOnBackClickListener(OnClickListener listener){
		mBackClick = listener;
	}
	
	public boolean checkBackClickListenerIsNull(){
		if(mBackClick == null){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Returns the title button itself, so callers can style it or attach listeners beyond what
	 * setNavTitle offers.
	 */
	public Button getNavTitleView(){
		return this.mNavTitle;
	}
	
	/**
	 * 设置导航栏标题
	 */
	public void setNavTitle(String title){
		this.mNavTitle.setText(title);
	}
	
	/**
	 * 设置导航栏标题
	 */
	public void setNavTitle(int titleRes){
		this.mNavTitle.setText(titleRes);
	}
	
	/**
	 * 添加左边导航栏按钮
	 * @param item
	 */
	public void addLeftBar(View item){
		// Views are appended in call order; a view that already has a parent cannot be added and
		// throws.
		this.mLeftBars.addView(item);
	}
	
	/**
	 * 添加中间导航控件
	 * @param item
	 */
	public void addCenterBar(View item){
		this.mCenterBars.addView(item);
	}
	
	/**
	 * 添加右边导航按钮
	 * @param item
	 */
	public void addRightBar(View item){
		this.mRightBars.addView(item);
	}
	
	/**
	 * 清空左边导航按钮
	 */
	public void clearLeftBar(){
		this.mLeftBars.removeAllViews();
	}
	
	/**
	 * 清空中间导航控件
	 */
	public void clearCenterBar(){
		this.mCenterBars.removeAllViews();
	}
	
	/**
	 * 清空右边导航按钮
	 */
	public void clearRightBar(){
		this.mRightBars.removeAllViews();
	}
	
	/**
	 * 设置导航栏背景色
	 * @param resId
	 */
	public void setNavBackgroundColorRes(int resId){
		// The two color setters act on the outer layout, while the image setters act on the
		// separate background image view, so a color and an image can be present together.
		this.mLayout.setBackgroundResource(resId);
	}
	
	/**
	 * 设置导航栏背景色
	 * @param color
	 */
	public void setNavBackgroundColor(int color){
		this.mLayout.setBackgroundColor(color);
	}
	
	/**
	 * 设置导航栏背景图
	 * @param resId
	 */
	public void setNavBackgroundImageRes(int resId){
		// Sets the image view's background, which is kept apart from the bitmap set by
		// setNavBackgroundImage; both can show at once.
		this.mBackground.setBackgroundResource(resId);
	}
	
	/**
	 * 设置导航栏背景图
	 * @param bitmap
	 */
	public void setNavBackgroundImage(Bitmap bitmap){
		this.mBackground.setImageBitmap(bitmap);
	}
    /**
     * 是否显示左边按钮
     * true is showing
     *
     */
    public void setShowMenuButton(boolean flag)
    {
    	// Menu and back stay mutually exclusive: true shows the menu and hides back, false does
    	// the reverse, so this equals setShowBackButton with the opposite flag.
    	if(flag)
    	{
    		this.mMenuBtn.setVisibility(View.VISIBLE);
    		this.mBackTxt.setVisibility(View.GONE);
    	}else
    	{
    		this.mMenuBtn.setVisibility(View.GONE);
    		this.mBackTxt.setVisibility(View.VISIBLE);
    	}
    }
    
    
    /**
     * 是否显示返回按钮
     * true is showing
     *
     */
    public void setShowBackButton(boolean flag)
    {
    	if(flag)
    	{
    		this.mMenuBtn.setVisibility(View.GONE);
    		this.mBackTxt.setVisibility(View.VISIBLE);
    	}else
    	{
    		this.mMenuBtn.setVisibility(View.VISIBLE);
    		this.mBackTxt.setVisibility(View.GONE);
    	}
    }
    
    /**
     * 隐藏Home和Back按钮
     **/
    public void setHiddenSysLeftButton()
    {
		// Hides both left controls at once, a state the two show methods cannot reach.
		this.mMenuBtn.setVisibility(View.GONE);
		this.mBackTxt.setVisibility(View.GONE);
    }
    
    /**
     * 是否显示右边按钮
     * true is showing
     *
     */
    public void setShowRightButton(boolean flag)
    {
    	if(flag)
    	{
    		this.mRightBtn.setVisibility(View.VISIBLE);
    	}else
    	{
    		this.mRightBtn.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Exposes the right button so callers can set its text and click handling; its visibility is
     * set through setShowRightButton.
     */
    public Button getRightButton()
    {
    	return mRightBtn;
    }
	
}
