/*
 * Stateless static helpers for input checks, the right-to-left language test, compass direction
 * and time formatting, reflective field copying, size text, free storage, and bitmap thumbnails.
 */
package com.fennovel.app.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.widget.TextView;

import java.lang.reflect.Field;

/**
 * 通用工具
 */
public class AppUtil {
    /** 手机号（数字，可带 +）或邮箱格式 */
    public static boolean checkEmailAndPhone(String text) {
        String value = text.trim();
        return value.matches("\\+?[0-9]{5,20}") || value.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    /** 阿拉伯语、波斯语、希伯来语从右到左 */
    public static boolean isRTL(Context context) {
        // Reads the "FLAG" language code; when it has not been set, the empty default makes this
        // false.
        String language = new SPUtil(context).getString("FLAG", "");
        return language.equals("ar") || language.equals("fa") || language.equals("iw");
    }

    /** 方向角转为方位文字 */
    public static String getDirection(int direction) {
        String[] names = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // The first modulo brings any angle into 0..359, and adding 22 centres each 45° sector on
        // its compass point. For example, -30 becomes 330, then 352/45 = 7, giving NW; 350 gives
        // 372/45 = 8, and 8 % 8 = 0, giving N.
        return names[((direction % 360 + 360) % 360 + 22) / 45 % 8];
    }

    /** 秒数转为 HH:mm:ss */
    public static String secToTime(int seconds) {
        // Hours are not wrapped at 24: 90061 seconds gives "25:01:01".
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** 复制同名字段的值 */
    public static void copyProperties(Object source, Object target) throws Exception {
        // Walks the source's own class up through its superclasses, skipping static fields. Each
        // value is written to the first same-named non-static field found in the target's
        // hierarchy, and incompatible field types make Field.set throw.
        for (Class<?> c = source.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) continue;
                Field targetField = findField(target.getClass(), field.getName());
                if (targetField == null || java.lang.reflect.Modifier.isStatic(targetField.getModifiers())) continue;
                field.setAccessible(true);
                targetField.setAccessible(true);
                targetField.set(target, field.get(source));
            }
        }
    }

    /**
     * Searches from the most derived class upward and returns null when no class below Object
     * declares the name.
     */
    private static Field findField(Class<?> c, String name) {
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    public static String formateFileSize(long size) {
        // Uses 1024-based steps: 1536 gives "1.5KB" and 1073741824 gives "1.00GB". String.format
        // uses the default locale, so the decimal separator may be a comma.
        if (size < 1024) return size + "B";
        if (size < 1024 * 1024) return String.format("%.1fKB", size / 1024.0);
        if (size < 1024L * 1024 * 1024) return String.format("%.1fMB", size / 1024.0 / 1024);
        return String.format("%.2fGB", size / 1024.0 / 1024 / 1024);
    }

    /** 存储空间剩余（MB） */
    public static long getSDFreeSize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Available bytes are cut down to whole megabytes, so anything under 1 MB reads as 0.
        return stat.getAvailableBytes() / 1024 / 1024;
    }

    /** “已加入传输列表”提示框 */
    public static Dialog createAddTransimDialog(Context context, String msg) {
        Dialog dialog = new Dialog(context);
        TextView text = new TextView(context);
        text.setText(msg);
        dialog.setContentView(text);
        return dialog;
    }

    public static Bitmap getVideoThumbnail(String path, int width, int height, int kind) {
        // A kind of 0 means MINI_KIND. extractThumbnail then scales and crops to exactly
        // width×height and recycles the intermediate frame.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, kind == 0 ? MediaStore.Images.Thumbnails.MINI_KIND : kind);
        return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    public static Bitmap decodeSampledBitmapFromFd(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The sample size is the smaller of the two size ratios, at least 1, and Math.max guards
        // against zero targets. A 4000×3000 image at 1000×1000 gives min(4, 3) = 3, which
        // BitmapFactory rounds down to the power of two 2.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth / Math.max(width, 1), options.outHeight / Math.max(height, 1)));
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
