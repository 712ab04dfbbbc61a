// Stands in for the app's missing reply handler: reads the reply body with Gson into the T of the anonymous subclass.
package com.fennovel.app.protocol;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import cz.msebera.android.httpclient.Header;

/**
 * Turns the library's raw JSON callbacks into two typed ones: every success form goes through
 * parse, and every failure form becomes onFailure(code, message, throwable).
 */
public abstract class ObjectHttpResponseHandler<T> extends JsonHttpResponseHandler {

	private static final Gson GSON = new Gson();

	public abstract void onSuccess(T model);

	public abstract void onFailure(int code, String msg, Throwable t);

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		parse(statusCode, response.toString());
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
		parse(statusCode, response.toString());
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, String responseString) {
		parse(statusCode, responseString);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		// The message is the error body's JSON text when there is one, otherwise the throwable's
		// own message.
		onFailure(statusCode, errorResponse != null ? errorResponse.toString() : throwable.getMessage(), throwable);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
		onFailure(statusCode, errorResponse != null ? errorResponse.toString() : throwable.getMessage(), throwable);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		onFailure(statusCode, responseString, throwable);
	}

	/**
	 * 把返回的 JSON 文本按子类声明的 T 解析，解析失败走 onFailure
	 */
	private void parse(int statusCode, String body) {
		T model;
		try {
			// T is read from the generic superclass of the handler's concrete class, so the
			// handler must directly subclass this class with T spelled out, as the anonymous
			// classes here do; e.g. new ObjectHttpResponseHandler<PackageModel<List<Car>>>() {}
			// parses into PackageModel<List<Car>>.
			Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
			model = GSON.fromJson(body, type);
		} catch (JsonParseException e) {
			onFailure(statusCode, body, e);
			return;
		}
		// Gson returns null for an empty body; that case is reported as a failure rather than
		// passing null to onSuccess.
		if (model == null) {
			onFailure(statusCode, body, new JsonParseException("empty reply"));
			return;
		}
		onSuccess(model);
	}
}
