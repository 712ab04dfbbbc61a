// Stand-in for the xUtils 2 library: ViewUtils.inject, applying @ContentView, @ViewInject and @OnClick by reflection.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ViewUtils {

	private ViewUtils() {
	}

	public static void inject(Activity activity) {
		injectObject(activity, activity);
	}

	public static void inject(View view) {
		injectObject(view, view);
	}

	public static void inject(Object handler, View root) {
		injectObject(handler, root);
	}

	/** source is the Activity or View whose findViewById looks the ids up; null finds nothing. */
	private static void injectObject(Object handler, Object source) {
		Class<?> type = handler.getClass();

		ContentView contentView = type.getAnnotation(ContentView.class);
		if (contentView != null) {
			Method setContentView = null;
			try {
				setContentView = type.getMethod("setContentView", int.class);
			} catch (NoSuchMethodException e) {
				// no setContentView(int): nothing to set
			}
			if (setContentView != null) {
				// Exceptions thrown by setContentView propagate from here, where xUtils 2 catches
				// and logs a failure of this call instead.
				invoke(setContentView, handler, contentView.value());
			}
		}

		for (Field field : type.getDeclaredFields()) {
			ViewInject viewInject = field.getAnnotation(ViewInject.class);
			if (viewInject == null) {
				continue;
			}
			View view = findView(source, viewInject.value());
			if (view == null) {
				continue;
			}
			try {
				field.setAccessible(true);
				field.set(handler, view);
			} catch (IllegalAccessException | IllegalArgumentException e) {
				// A field that cannot take the view ends the injection with this exception, where
				// xUtils 2 logs the error and goes on to the next field.
				throw new RuntimeException("@ViewInject " + type.getName() + "." + field.getName(), e);
			}
		}

		for (final Method method : type.getDeclaredMethods()) {
			OnClick onClick = method.getAnnotation(OnClick.class);
			if (onClick == null) {
				continue;
			}
			method.setAccessible(true);
			for (int id : onClick.value()) {
				View view = findView(source, id);
				if (view == null) {
					continue;
				}
				final Object target = handler;
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						invoke(method, target, v);
					}
				});
			}
		}
	}

	private static View findView(Object source, int id) {
		if (source instanceof Activity) {
			return ((Activity) source).findViewById(id);
		}
		if (source instanceof View) {
			return ((View) source).findViewById(id);
		}
		return null;
	}

	private static void invoke(Method method, Object target, Object arg) {
		try {
			method.invoke(target, arg);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
