/*
 * Shows a share dialog anchored to the bottom of the screen, with a grid of icon and label pairs
 * taken from one of two fixed sets chosen by the constructor's tag. The constructor shows the
 * dialog at once, then sizes it and fills the grid. Callers attach the cancel and item listeners
 * afterwards and close the dialog with dismiss.
 */
package com.fennovel.app.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fennovel.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareDialog{
	private android.app.AlertDialog dialog;
	 private TextView cancelButton;
	 private GridView gridView;
	 private SimpleAdapter saImageItems;
	 /**
	  * Icons and labels match by index: image with name has six pairs and remoteimage with
	  * remotename has four. Each pair must keep equal lengths, because the loops read the label
	  * array using the icon array's bound.
	  */
	 private int image[] = {
	    		R.drawable.share_wechat,
	    		R.drawable.share_friend,
	    		R.drawable.share_qq,
	    		R.drawable.share_qzone,
	    		R.drawable.share_weibo,
	    		R.drawable.share_copy
	    };
	    private int remoteimage[] = {    		
	    		R.drawable.share_wechat,
	    		R.drawable.share_friend,
	    		R.drawable.share_weibo,
	    		R.drawable.share_copy
	    };
	    private String name[] = {
	    		"微信","朋友圈","QQ","空间","微博","复制"
	    };
	    private String remotename[] = {
	    		"微信接人","朋友圈接人","微博接人","复制链接" 
	    };
	    private int mTag = 0;//0是本地分享, 其他是远程
	    
	    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public ShareDialog(Context context,int iTag) 
	    {
	    	mTag = iTag;
	        // show runs before the content is set, so the window already exists and the custom
	        // layout replaces the alert's own content.
	        dialog = new android.app.AlertDialog.Builder(context,R.style.ShareDialog).create();
	        dialog.show();
	        Window window = dialog.getWindow();
	        window.setGravity(Gravity.BOTTOM);
	        window.setContentView(R.layout.share_dialog); 
	        // The context must be an Activity, or this cast throws ClassCastException.
	        Activity activity = (Activity)context;

	        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
	        int high = activity.getWindowManager().getDefaultDisplay().getHeight();
	        WindowManager.LayoutParams params = window.getAttributes();    
	        // The dialog takes a quarter of the display height and its full width; a display 1920
	        // pixels high gives a dialog 480 pixels high.
	        params.height = (int)(high*0.25);
	        params.width = width;
	        window.setAttributes(params);

	        gridView = (GridView) window.findViewById(R.id.share_gridView);
	        
	        cancelButton = (TextView) window.findViewById(R.id.share_cancel);
	        List<Map<String, Object>> listImageItem = new ArrayList<Map<String,Object>>();
	        // Tag 0 selects the six-item set and any other value the four-item set; each column
	        // count equals its item count, so every set fills one row.
	        if(iTag == 0)
	        {
	        	for (int i = 0; i < image.length; i++) {  
	        		Map<String, Object> showItem = new HashMap<String, Object>();  
	        		showItem.put("ItemImage", image[i]); 
	        		showItem.put("ItemText", name[i]);  
	        		listImageItem.add(showItem);  
	        	}  	        	
	        	gridView.setNumColumns(6);
	        }else{	        	
	        	for (int i = 0; i < remoteimage.length; i++) {  
	        		Map<String, Object> showItem = new HashMap<String, Object>();  
	        		showItem.put("ItemImage", remoteimage[i]); 
	        		showItem.put("ItemText", remotename[i]);
	        		listImageItem.add(showItem);  
	        	}  	        	
	        	gridView.setNumColumns(4);
	        }
	        saImageItems = new SimpleAdapter(context, listImageItem, R.layout.share_item,new String[] {"ItemImage","ItemText"}, new int[] {R.id.imageView1,R.id.textView1});
			gridView.setAdapter(saImageItems);
		}
	    

	    public void setCancelButtonOnClickListener(View.OnClickListener listener){
	        cancelButton.setOnClickListener(listener);
	    }
	   

	    public void setOnItemClickListener(AdapterView.OnItemClickListener itemListener)
	    {
	    	// The item position passed to the listener indexes the set chosen in the constructor,
	    	// so the same position means a different item for each tag.
	    	this.gridView.setOnItemClickListener(itemListener);
	    }	    
	    public void dismiss(){
	        dialog.dismiss();
	    }
	}
