package com.fennovel.app.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;

/**
 * 图片加载类，初始化及加载图片  
 * 使用imageloader来进行初始化
 *
 */
public class ImageHelper {
    protected ImageLoader mImageLoader;
    private DisplayImageOptions mImageOptions;
    /**
	 * activity上下文
	 */
	private Context mCtx = null;
	
	private DisplayImageOptions mImageOptionsARGB888;
	
	/**
	 * 构造函数
	 * @param ctx
	 */
    public ImageHelper(Context ctx) {
    	// The singleton is shared, so reconfiguring it through one helper affects all of them.
    	mImageLoader = ImageLoader.getInstance();
    	mCtx = ctx;
    	
    	// Default options: memory and disk caching, EXIF orientation applied, and 2-byte RGB_565
    	// bitmaps without alpha.
    	mImageOptions = new DisplayImageOptions.Builder()
	    	.cacheInMemory(true)
	    	.cacheOnDisk(true)
	    	.considerExifParams(true)
	    	.bitmapConfig(Bitmap.Config.RGB_565)
	    	.build();
    	
    	// Same as the defaults but with ARGB_8888, which keeps alpha and full colour at twice the
    	// memory per pixel.
    	mImageOptionsARGB888 = new DisplayImageOptions.Builder()
    	.cacheInMemory(true)
    	.cacheOnDisk(true)
    	.considerExifParams(true)
    	.bitmapConfig(Bitmap.Config.ARGB_8888)
    	.build();
    	
    	
    }
    
	/**
	 * 初始化配置
	 */
    public void initImageLoader(){
    	 // Only the thread-pool size is set; everything else uses library defaults.
    	 ImageLoaderConfiguration mImageLoaderConfig = new ImageLoaderConfiguration.Builder(mCtx)
    	    	.threadPoolSize(3)
    	    	.build();
    	 
    	// The library ignores init() on an already initialized loader, so it is destroyed first to
    	// make the new configuration take effect.
    	if(mImageLoader.isInited()){
    		mImageLoader.destroy();
    	}
    	mImageLoader.init(mImageLoaderConfig);
    }
    
    public ImageLoader getImageLoader(){
    	return mImageLoader;
    }

    public void loadImage(String imagePath, ImageView imageView) {
    	if(!Functions.isEmpty(imagePath) && !imagePath.toLowerCase().startsWith("http")
    			&&!imagePath.toLowerCase().startsWith("file://")
    			){
    		imagePath = "file://"+imagePath;
    	}


    	// A null or blank path leaves the view untouched.
    	if(!Functions.isEmpty(imagePath)){
    		getImageLoader().displayImage(imagePath, imageView, mImageOptions);
    	}
       

    }
    
    /**
     * 加载大图，格式使用的ARGB888
     * @param imagePath
     * @param imageView
     */
    public void loadBigImage(String imagePath, ImageView imageView){
    	if(!Functions.isEmpty(imagePath) && !imagePath.toLowerCase().startsWith("http")
    			&&!imagePath.toLowerCase().startsWith("file://")
    			){
    		imagePath = "file://"+imagePath;
    	}


    	if(!Functions.isEmpty(imagePath)){
    		getImageLoader().displayImage(imagePath, imageView, mImageOptionsARGB888);
    	}
    }
    
    /**
     * 加载Drawable的图片
     * used  "drawable://"+R.drawable.image;
     * @param drawableId
     * @param imageView
     */
    public void loadDrawableImage(int drawableId, ImageView imageView){
    	getImageLoader().displayImage("drawable://"+drawableId, imageView);
    }
    
    
    /**
     * 设置当获取到图片之前 默认使用的图片
     * @param default_res
     * @param imagePath
     * @param imageView
     */
    public void loadImage(String imagePath, int default_res, ImageView imageView) {
    	// The placeholder is set first, so it stays visible while loading and remains if the path
    	// is empty.
    	imageView.setImageResource(default_res);
    	if(!Functions.isEmpty(imagePath))
    		loadImage(imagePath, imageView);
       
    }

    /**
     * 重新设定cache 目录
     * @param newCacheDir
     * @param fileNameGenerator
     */
    public void setCacheDir(String newCacheDir, Md5FileNameGenerator fileNameGenerator) {
        File cacheDir = new File(newCacheDir);
        // The directory is created before the disk cache is built on it.
        if(!cacheDir.exists()){
        	cacheDir.mkdirs();
        }
        LogUtil.log("cachePath="+cacheDir.getAbsolutePath());

        // Newest requests load first (LIFO) on three lower-priority threads. Decoded images are
        // capped at 480×800 for the memory cache, which is frequency-limited to 2 MB and holds one
        // size per image URI. Debug logging is turned on.
        ImageLoaderConfiguration mImageLoaderConfig2 = new ImageLoaderConfiguration.Builder(mCtx)
                .memoryCacheExtraOptions(480, 800)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCacheFileCount(100)
                .diskCache(new UnlimitedDiskCache(cacheDir, null, fileNameGenerator))
                .defaultDisplayImageOptions(mImageOptions)
                .imageDownloader(new BaseImageDownloader(mCtx, 5 * 1000, 30 * 1000)) // connectTimeout (5 s), readTimeout (30 s)
                .writeDebugLogs()
                .build();
        // Destroyed before init for the same reason as in initImageLoader, so this configuration
        // replaces any earlier one.
        if(mImageLoader.isInited()){
        	mImageLoader.destroy();
        }
        mImageLoader.init(mImageLoaderConfig2);
      }
}
