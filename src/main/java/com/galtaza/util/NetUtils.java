/*
 * Checks connectivity through the system ConnectivityManager and offers a dialog that opens
 * wireless settings when no network is usable. It also fetches text over HTTP with a file cache.
 * Text requests go either through executeRequest on one lazily built shared Apache HttpClient or
 * through requestUrl on a plain HttpURLConnection. A successful body is stored by writeCacheFile,
 * and a failed request falls back to readCacheFile; both are keyed by FileNameUtil.toSafeName(url)
 * and laid out two directory levels deep by getCacheDir. lastClickTime is static state shared by
 * every isFastClick caller and guarded by the class lock.
 */
package com.galtaza.util;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.galtaza.service.ServiceLocator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 网络工具类, 完成网络连接状态的判断,
 */
public class NetUtils {

	/**
	 * Returns true only when an active network exists and its type name is exactly "WIFI"; with no
	 * active network the result is false.
	 */
	public static boolean isWifiConnected(Context mContext){
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 获取代表联网状态的NetWorkInfo对象
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null && activeNetInfo.getTypeName().equals("WIFI")){
			return true;
		}
		return false;
	}
	
	/**
	 * Does nothing when isNetworkAvailable reports a usable network; otherwise it builds and shows
	 * a two-button dialog, so the context must be one that can host a dialog and start an
	 * activity.
	 */
	public static void showNetworkErrorDialog(Context ctx) {
		boolean netWorkStat = isNetworkAvailable(ctx);
		if(!netWorkStat){
			final Context context = ctx;
	        AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        builder.setTitle("网络异常");
	        builder.setMessage("检查到您现在的网络状态存在异常，是否去设置网络？");
	        builder.setPositiveButton("设 置", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
		            Intent mIntent ;
		            // API levels above 10 open the Wi-Fi settings action; level 10 and below
		            // target the settings app's WirelessSettings activity by explicit component
		            // with a VIEW action.
		            if (Build.VERSION.SDK_INT > 10 ) {
		        	mIntent = new Intent(
		        			Settings.ACTION_WIFI_SETTINGS);
		            } else {
		            	// The "/" action is overwritten by setAction below, so only the component
		            	// and the VIEW action take effect.
		            	mIntent = new Intent("/");               
		            	ComponentName comp = new ComponentName("com.android.settings",
		            			"com.android.settings.WirelessSettings");
		            	mIntent.setComponent(comp);
		            	mIntent.setAction("android.intent.action.VIEW");
		            }
		            context.startActivity(mIntent);					
				}
			});
	        builder.setNegativeButton("取 消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();					
				}
			});
	        builder.create();
	        builder.show();
		}
    }
 
	//判断网络连接是否已开 true 已打开 false 未打开
	protected static boolean isNetworkAvailable(Context context) {   
	    ConnectivityManager cManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);   
	    NetworkInfo info = cManager.getActiveNetworkInfo();   
	    // The result is the active network's isAvailable flag, which reports availability rather
	    // than an established connection.
	    if (info != null) {   
	        return info.isAvailable();   
	    }   
	    return false;   
	}   
	
	/**
	 * Public entry point to the protected isNetworkAvailable check for callers outside the
	 * package.
	 */
	public static boolean hasNetwork(Context context)   
	{   
		boolean isnet = isNetworkAvailable(context);
		return isnet;   
	}   

	/**
	 * Time in milliseconds of the last call that returned false; it starts at 0, so the first call
	 * returns false.
	 */
	private static long lastClickTime;

	/**
	 * True when called again within a second of the last counted call, so a quick repeated tap
	 * can be ignored.
	 */
	public static synchronized boolean isFastClick() {
		long now = System.currentTimeMillis();
		// Rejected calls do not move the window: calls at 5000, 5400 and 6100 ms return false,
		// true and false, because 6100 is still measured against 5000.
		if (now - lastClickTime < 1000) {
			return true;
		}
		lastClickTime = now;
		return false;
	}
	
	/**
	 * Sends the request through the shared client and returns the entity only for status 200,
	 * leaving its content for the caller to read; any other status or any exception gives null. A
	 * null or empty type means GET, and every other value, for example "PUT", is sent as a
	 * form-encoded POST.
	 */
	private static HttpEntity executeRequest(String url, String type, List<NameValuePair> requestBody)   
	        throws InterruptedException  
	{   
	    HttpResponse httpResponse = null;   
	    HttpRequestBase httpRequest = null;   
	    String method = "GET";   
	    boolean isType = "".equals(type);     
	    try {   
	        if (!isType && type != null){   
	            method = type;    
	        }   
	        HttpEntity result = null;   
	        if ("GET".equals(method)){   
	            httpRequest = new HttpGet(url);   
	            httpResponse = SharedHttpClient.getHttpClient().execute(httpRequest);   
	        }else{   
	            httpRequest = new HttpPost(url);   
	            httpRequest.addHeader("charset", "UTF-8");   
	            ((HttpPost)httpRequest).setEntity(new UrlEncodedFormEntity(requestBody, "UTF-8"));   
	            httpResponse = SharedHttpClient.getHttpClient().execute(httpRequest);   
	        }   
	          
	        int statusCode = httpResponse.getStatusLine().getStatusCode();   
	        if (statusCode == HttpStatus.SC_OK){   
	            result = httpResponse.getEntity();   
	        }else{ 
	            // The body of a non-200 response is consumed so the pooled connection is released
	            // for reuse by later requests.
	            if (httpResponse.getEntity() != null) {
	                httpResponse.getEntity().consumeContent();
	            }
	            result = null;
	        }   
	        return result;   
	    } catch (Exception e) {     
	        return null;
	    }    
	}   
	
	/**
	 * 直接返回流
	 * @param url
	 * @return
	 */
	public static InputStream fetchStream(String url){
		InputStream is = null;
		HttpRequestBase httpRequest = new HttpGet(url); 
		try {
			HttpResponse httpResponse = SharedHttpClient.getHttpClient().execute(httpRequest);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				is = httpResponse.getEntity().getContent();
			} else if (httpResponse.getEntity() != null) {
				httpResponse.getEntity().consumeContent();
			} 
		} catch (Exception e) {			
			
		}			
		return is;		
	}
	
	/**
	 * 请求网络获取文本信息并存储到缓存目录中
	 * @param mContext 当前上下文
	 * @param url GET 或者 POST 请求的地址
	 * @param type 网络请求的方式 "GET" 或者 "POST"
	 * @param requestBody 网络请求的参数
	 * @return
	 * @throws InterruptedException 
	 */
	public static String requestText(Context mContext, String url, String type, ArrayList<org.apache.http.NameValuePair> requestBody) throws InterruptedException{
		String result = null;
		String method = "GET";
		String md5Name  = FileNameUtil.toSafeName(url);
		if (!"".equals(type) && type != null) {
			method = type;
		}
		HttpEntity getEntity = executeRequest(url, method, requestBody);		
		if(getEntity != null){   
            try {   
                    // The cache is written only after decoding succeeds, so a ParseException or
                    // IOException keeps the earlier cache file and returns null without reading
                    // it.
                    result = EntityUtils.toString(getEntity, "UTF-8");   
                    writeCacheFile(mContext, result, md5Name);
    	           
                } catch (ParseException e) {   
                    result = null;    
                } catch (IOException e) {   
                    result = null;    
                }     
		}else{
			result = readCacheFile(mContext, md5Name);
		}
		return result;		
	}   
	
	/**
	 * 请求网络获取文本信息并存储到缓存目录中
	 * @param mContext 当前上下文
	 * @param url GET 或者 POST 请求的地址
	 * @param type 网络请求的方式 "GET" 或者 "POST"
	 * @param requestBody 网络请求的参数
	 * @param isSave 是否要保存为Cache文件，及当网络出错时，是否要从本地读取文件
	 * @return
	 * @throws InterruptedException 
	 */
	public static String requestTextOptionalSave(Context mContext, String url, String type, ArrayList<org.apache.http.NameValuePair> requestBody, boolean isSave) throws InterruptedException{
		String result = null;
		String method = "GET";
		String md5Name  = FileNameUtil.toSafeName(url);
		// The request is sent as GET unless another type is passed.
		if (!"".equals(type) && type != null) {
			method = type;
		}
		HttpEntity getEntity = executeRequest(url, method, requestBody);
		if(getEntity != null){   
            try {   
                    result = EntityUtils.toString(getEntity, "UTF-8"); 
                    if(isSave){
                    	writeCacheFile(mContext, result, md5Name);
                    }
                    
    	           
                } catch (ParseException e) {   
                    result = null;    
                } catch (IOException e) {   
                    result = null;    
                }     
		}else{
			if(isSave){
				result = readCacheFile(mContext, md5Name);
			}			
		}
		return result;		
	}
	
	//请求返回值为String 
	private static String requestUrl(String url, String type) throws IOException {
		String method = "GET";
		boolean isType = "".equals(type);
		HttpURLConnection conn = null;
		String result = null;
		InputStream is = null;
		try {
			if (!isType && type != null) {
				method = type;
			}
			URL realUrl = new URL(url);
			conn = (HttpURLConnection) realUrl.openConnection();
			conn.setConnectTimeout(5000);
			conn.setRequestMethod(method);          
			conn.setDoInput(true);
			conn.setDoOutput(!"GET".equals(method));
			conn.setUseCaches(false);
			// getResponseCode sends the request and waits for the status line.
			int statusCode = conn.getResponseCode();
			if (statusCode != 200) {
				return result = null;
			} else {
				is = conn.getInputStream();
				result = readStream(is, "UTF-8");
			}
			
		} catch (Exception e) {
			result = null;
		}

		return result;

	}		
	
	/**
	 * 从网络得到数据，并且返回数据
	 * 如果请求失败，则读取Cache中的数据返回
	 * 第四个参数暂时没有用
	 * @param mContext 
	 * @param url 请求的url地址
	 * @param type 请求的方式：GET或POST
	 * @param requestBody 未使用
	 * @return 请求得到的文本
	 * @throws Exception
	 */
	public static String requestTextWithCacheFallback(Context mContext, String url, String type, ArrayList<org.apache.http.NameValuePair> requestBody) throws Exception {
		String result = null;
		String method = "GET";
		String md5Name  = FileNameUtil.toSafeName(url);
		if (!"".equals(type) && type != null) {
			method = type;
		}
		result = NetUtils.requestUrl(url, method);
		if(result == null){
			result = readCacheFile(mContext, md5Name);
		}	
		return result;		
	}

	
	/**
	 * Copies the stream into memory in 1 KB chunks until end of stream, closes both streams after
	 * the full read and decodes the bytes with the given charset.
	 */
	public static String readStream(InputStream inSream, String charsetName) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		while ((len = inSream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		byte[] data = outStream.toByteArray();// 网页的二进制数据
		outStream.close();
		inSream.close();
		return new String(data, charsetName);
	}	
	
	
	    /**
	     * 将请求的数据存入依本地文件中
	     */
		public static void writeCacheFile(Context mContext, String content, String filename){			
			FileOutputStream fos = null;			
			try{
				File dirFile = getCacheDir(mContext, filename, true);
				if(!dirFile.exists()){
					dirFile.mkdirs();
				}
				// With a cache path of "/data/cache/" and filename "ab12", the file becomes
				// "/data/cache/a/b/ab12".
				File myCaptureFile = new File(dirFile + "/" + filename);
				fos  = new FileOutputStream(myCaptureFile);
				byte[] bbt = content.getBytes();
				fos.write(bbt);
				fos.flush();					
			}catch(FileNotFoundException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}finally{				
				if(fos != null){
					try{
						fos.close();
					}catch(IOException e){
						e.printStackTrace();;
					}
				}				
			}		
		}
		
	   /**
	    * 从本地文件中抽取指定Wap地址请求获得的信息
	    */
	   public static String readCacheFile(Context mContext, String filename){
			String result = null;
			FileInputStream fis = null;
			byte mByte[] = new byte[4096];	
			File dirFile = getCacheDir(mContext, filename, true);
			if(dirFile.exists()){
				try{
					File myCaptureFile = new File(dirFile + "/" + filename);
					fis  = new FileInputStream(new File(myCaptureFile.toString()));//设置阅读流
					// 读取整个文件内容
					ByteArrayOutputStream outStream = new ByteArrayOutputStream();
					int len;
					while ((len = fis.read(mByte)) != -1) {
						outStream.write(mByte, 0, len);
					}
					result = new String(outStream.toByteArray()).toString();
				}catch(FileNotFoundException e){
					e.printStackTrace();
				}catch(IOException e){
					e.printStackTrace();
				}finally{
					if(fis != null){
						try{
							fis.close();
						}catch(IOException e){
							e.printStackTrace();;
						}
					}
				}	
			}
			return result;
		}
	   
       /**
         * 获取存储数据的文件目录
        */
		public static File getCacheDir(Context mContext, String md5Name, boolean isLevel){
		String  file_catch_dir = ServiceLocator.getInstance(mContext).getFileStore().getCacheDirPath();
		File dirFile = null;
		if(isLevel){
			char fd = md5Name.charAt(0);
			char sd = md5Name.charAt(1);
			dirFile = new File(file_catch_dir + fd + "/" + sd + "/");
		}else{
			dirFile = new File(file_catch_dir);
		}
		return dirFile;
	}
	
   /**
     * 保存连接服务器用的cookie，则也需要共享DefaultHttpClient的实例
     */
    public static class SharedHttpClient{     
        private static HttpClient sharedClient;     
        private SharedHttpClient(){}     
        public synchronized static HttpClient getHttpClient(){     
            if (sharedClient == null){     
                HttpParams params = new BasicHttpParams();     
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);     
                // ISO-8859-1 is only the default content charset; the POST path encodes its form
                // as UTF-8 and callers decode bodies as UTF-8 explicitly.
                HttpProtocolParams.setContentCharset(params, HTTP.ISO_8859_1);     
                HttpProtocolParams.setUseExpectContinue(params, true);     
                // The client waits up to 1 second for a pooled connection, 5 seconds to connect
                // and 10 seconds between reads; an expired wait throws inside execute, and the
                // callers here turn that into null.
                ConnManagerParams.setTimeout(params, 1000);    
                HttpConnectionParams.setConnectionTimeout(params, 5000);     
                HttpConnectionParams.setSoTimeout(params, 10000);     
          
                SchemeRegistry schReg = new SchemeRegistry();     
                schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));     
                schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));     
                // The thread-safe connection manager lets this single client serve requests from
                // several threads at once.
                ClientConnectionManager conManager = new ThreadSafeClientConnManager(params, schReg);     
                sharedClient = new DefaultHttpClient(conManager, params);     
            }     
            return sharedClient;     
        }     
    }   	
}
