/*
 * Static wrappers over AsyncHttpClient for GET with a query string, form POST, raw-body POST,
 * multipart upload and file download. Each call first checks NetUtil's network state and, if
 * offline, fails at once through the handler's onFailure with status -1. Otherwise it takes a new
 * client from getClient, which is backed by a persistent cookie store, and hands the request to
 * the library, which reports back on the handler. Exceptions raised while building a request are
 * routed to the same onFailure, so callers handle local and remote errors in one place.
 */
package com.fennovel.app.common;

import android.content.Context;
import android.net.Uri;

import com.fennovel.app.Constant;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HttpRequest {
	public final static String SERVER_HOST = "http://www.server.example";
	public final static String SERVER_PORT = "";
	public final static String WEB_PROJECT = "/api";
	public final static String API_FILE_UPLOAD = "http://resource.upload.example/upload?type=1";
	/**
	 * Not final: it is copied from Constant when the class loads, so reassigning it changes the
	 * default host for later calls.
	 */
	public static String API_HOST = Constant.API_HOST;
	/**
	 * Milliseconds. It is applied to the GET and POST paths only, not to upload or download.
	 */
	public final static int TIMEOUT = 30000;
	
	/**
	 * Replaced by each getClient call, so it only ever refers to the most recently created client.
	 */
	private static AsyncHttpClient mClient = null; 
	
	/**
	 * 使用默认host发送get请求
	 * @param ctx
	 * @param params
	 * @param handler
	 */
	public static void httpGet(Context ctx, List<TwoValues<String, String>> params, JsonHttpResponseHandler handler){
		httpGet( ctx, "", params, handler);	
		
	}
	
	
	/**
	 * 使用http协议发送query请求
	 * @param ctx
	 * @param params
	 * @param handler
	 */
	public static void httpGet(Context ctx, String path, List<TwoValues<String, String>> params, JsonHttpResponseHandler handler){
        
		if(NetUtil.getNetworkState(ctx) == Functions.NETWORN_NONE){
			// Called synchronously on the caller's thread. Status -1 with null headers marks a
			// local failure with no response.
			handler.onFailure(-1, null, "未连接网络", new RuntimeException(""));
		}else{
			try{
				AsyncHttpClient client = getClient(ctx);

				String url = path.startsWith("http://") ? path : API_HOST + path+ "?" + buildParamsToString(params);
				LogUtil.log(url);
				LogUtil.log("======= get_comming ======");

				client.setTimeout(HttpRequest.TIMEOUT);
				// The values are encoded already; the client's own URL encoding would decode them again.
				client.setURLEncodingEnabled(false);
				client.get(ctx, url, handler);
			}catch(Exception e){
				e.printStackTrace();
				// String.valueOf turns a null exception message into the text "null" rather than
				// passing null on.
				handler.onFailure(-1, null, String.valueOf(e.getMessage()), e);
			}
			

		}
	}
	
	/**
	 * 默认使用http，ip与端口用默认的，发送表单参数
	 * @param ctx
	 * @param handler
	 * @param params
	 */
	public static void httpPost(Context ctx,  List<TwoValues<String, String>> params, JsonHttpResponseHandler handler){
		 // With an empty path, the form is posted to API_HOST itself.
		 httpPost(ctx, API_HOST, "",  params, handler);
	}
	
	/**
	 * 默认使用http，ip与端口用默认的，发送表单参数
	 * @param ctx
	 * @param handler
	 * @param params
	 */
	public static void httpPost(Context ctx,  List<TwoValues<String, String>> params, JsonHttpResponseHandler handler, String web_path){
		 httpPost(ctx, API_HOST, web_path,  params, handler);
	}
	
	public static void httpPost(Context ctx, String host,  List<TwoValues<String, String>> params, JsonHttpResponseHandler handler){
		httpPost( ctx,  host, "",  params,handler);
	}
	
	/**
	 * 使用http协议进行post请求，post的是表单参数
	 * @param ctx
	 * @param host
	 * @param web_path
	 * @param params
	 * @param handler
	 */
	public static void httpPost(Context ctx, String host, String web_path,  List<TwoValues<String, String>> params, JsonHttpResponseHandler handler){
		
		if(NetUtil.getNetworkState(ctx) == Functions.NETWORN_NONE){
			handler.onFailure(-1, null, "未连接网络", new RuntimeException(""));
		}else{
			try{
				AsyncHttpClient client = getClient(ctx);

				// Host and path are joined as they are, so any "/" separator must be part of
				// web_path.
				String url = host + web_path ;

				RequestParams rparams = buildParams(params);
				// The query-style string is only logged; the parameters travel as a form body.
				LogUtil.log(url + "?" + rparams.toString());

				client.setTimeout(HttpRequest.TIMEOUT);
				client.post(ctx, url, rparams, handler);
			}catch(Exception e){
				e.printStackTrace();
				handler.onFailure(-1, null, String.valueOf(e.getMessage()), e);
			}
			

		}
	}
	
	
	public static void httpPost(Context ctx, String web_path,  JsonHttpResponseHandler handler){
		httpPost(ctx, API_HOST, web_path, new ArrayList<TwoValues<String, String>>(), handler);
	}
	
	/**
	 * 使用http协议进行post请求，post的是json数据
	 * @param ctx
	 * @param web_path
	 * @param jsonString
	 * @param handler
	 */
	public static void httpPost(Context ctx, String web_path, String jsonString, JsonHttpResponseHandler handler){
		
		if(NetUtil.getNetworkState(ctx) == Functions.NETWORN_NONE){
			handler.onFailure(-1, null, "未连接网络", new RuntimeException(""));
		}else{
			try{
				AsyncHttpClient client = getClient(ctx);


				String url = API_HOST + web_path ;

				client.setTimeout(HttpRequest.TIMEOUT);
				// The body is encoded as UTF-8 but sent with content type
				// application/octet-stream.
				StringEntity entity = new StringEntity(jsonString, "utf-8");

                client.post(ctx, url, entity, "application/octet-stream",handler);

			}catch(Exception e){
				e.printStackTrace();
				handler.onFailure(-1, null, String.valueOf(e.getMessage()), e);
			}


		}
	}
	
	
	/**
	 * 将本地的路径的文件上传到服务器
	 * @param ctx
	 * @param localFilePath
	 * @param handler 
	 */
	public static void httpPostFile(Context ctx, String localFilePath, JsonHttpResponseHandler handler){
		
		if(NetUtil.getNetworkState(ctx) == Functions.NETWORN_NONE){
			handler.onFailure(-1, null, "未连接网络", new RuntimeException(""));
		}else{
			try{
				AsyncHttpClient client = getClient(ctx);
				RequestParams params = new RequestParams();
				// Sent as multipart field "file" to the fixed upload URL. A missing file makes
				// put() throw FileNotFoundException, which is reported through onFailure.
				params.put("file", new File(localFilePath));
				client.post(API_FILE_UPLOAD, params, handler);
			}catch(Exception e){
				e.printStackTrace();
				handler.onFailure(-1, null, String.valueOf(e.getMessage()), e);
			}
			

		}
		
	}
	
	public static void httpDownloadFile(Context ctx, String path, BinaryHttpResponseHandler handler){
		if(NetUtil.getNetworkState(ctx) == Functions.NETWORN_NONE){
			// The failure body is the message text encoded in the platform's default charset.
			handler.onFailure(-1, null, new String("未连接网络").getBytes(), new RuntimeException(""));
		}else{
			// A bare client with no cookie store, no timeout, and no try/catch around the request.
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(path, handler);

		}
	}
	
	/**
	 * 获取持久化的cookieStore实例
	 * @param ctx
	 */
	public static PersistentCookieStore getCookie( Context ctx){
	
		PersistentCookieStore cookies = new PersistentCookieStore(ctx.getApplicationContext());
		
		return cookies;
		
	}
	
	/**
	 * 把持久化存储的cookie清除
	 * @param ctx
	 */
	public static void removeCookie(Context ctx){
		// Clears the persisted cookies that the stores built in getClient load from, so later
		// requests go out without them.
		PersistentCookieStore cookies = new PersistentCookieStore(ctx.getApplicationContext());
		cookies.clear();
	}

	
	
	
	/**
	 * 把list的值转换成RequestParams
	 * @param values
	 * @return
	 */
	private static RequestParams buildParams( List<TwoValues<String, String>> values){
		RequestParams params = new RequestParams();
		for(TwoValues<String, String> twov:values){
			// RequestParams keeps one value per key, so a repeated key keeps only the later pair's
			// value.
			params.put(twov.mFirst, twov.mSecond);
		}
		return params;
	}
	
	/**
	 * 把列表转换成参数的字符串
	 * @param values
	 * @return
	 */
	private static String buildParamsToString( List<TwoValues<String, String>> values){
		// Joins pairs as k1=v1&k2=v2 in list order, with values URL-encoded. An empty list yields "",
		// so the GET URL ends in "?".
		StringBuffer sb = new StringBuffer();
		String separator="";
		for(TwoValues<String, String> twov:values){
			sb.append(separator);
			sb.append(twov.mFirst);
			sb.append("="); 
			sb.append(Uri.encode(twov.mSecond));
			separator="&";
		}
		return sb.toString();
	}
	
	
	
	/**
	 * 新建一个AsyncHttpClient，并且设置cookies
	 * getCookieStore设置cookieStore
	 * @param ctx
	 * @return
	 */
	private static AsyncHttpClient getClient(Context ctx){
		
		// A fresh client per request keeps per-call settings, such as disabling URL encoding for
		// GET, from carrying over to other requests.
		mClient = new AsyncHttpClient();
		PersistentCookieStore cookieStore = new PersistentCookieStore(ctx);
		mClient.setCookieStore(cookieStore);
		mClient.setEnableRedirects(true);
		return mClient;
		
	}
	
	/**
	 * 将参数转换为TwoValues的列表的类型
	 * @param params
	 * @return List<TwoValues<String, String>> 
	 */
	@SuppressWarnings("unchecked")
	public static List<TwoValues<String, String>> createrParams( TwoValues<String, String> ...params){
		// Copies the varargs into a new modifiable list in the given order. No arguments gives an
		// empty list.
		List<TwoValues<String, String>> rparams = new ArrayList<TwoValues<String, String>>();
		for(TwoValues<String, String> twov:params){
			rparams.add( twov);
		}
		return rparams;
	}
	
}
