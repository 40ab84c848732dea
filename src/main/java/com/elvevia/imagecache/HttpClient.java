/*
 * Wraps a pooled Apache HTTP client and maps request URLs to local cache files through a
 * FileCacher. getFile and the getImageFile variants return the cached file when one exists.
 * Otherwise they create it, download into it through execute, and delete it when it stays empty.
 * execute is the one path every request takes: it applies the shared params, runs the optional
 * callback around the call, and records cookies into headers. cacher must be set before any file
 * method is used, because those methods call it without a null check.
 */
package com.elvevia.imagecache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.elvevia.util.FileManager;
import com.elvevia.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * <p>
 * HTTP客户端,提供文件下载和缓存功能
 * </p>
 *
 */
public final class HttpClient {
	private String TAG = "HttpClient";
	private FileCacher cacher;
	private HttpCallback callback;
	private org.apache.http.client.HttpClient httpClient;
	private int connectionCount = 0;
	private boolean isCancel = false;
	
	
	public FileCacher getCacher() {
		return cacher;
	}
	public void setCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}

	public void setCacher(FileCacher cacher) {
		this.cacher = cacher;
	}

	
	private HttpParams params = new BasicHttpParams();
	/**
	 * Filled by execute from Set-Cookie responses and returned live by getHeaders.
	 */
	private Map<String, String> headers = new HashMap<String, String>();

	public HttpClient(){
		this(null);
	}
	public HttpClient(FileCacher cacher){
		this(cacher, null);
	}
	public HttpClient(FileCacher cacher, HttpCallback callback){
		this.cacher = cacher;
		this.callback = callback;
		
		// Up to 100 pooled connections in total, and a wait of at most 60000 ms for a free one.
		ConnManagerParams.setMaxTotalConnections(params, 100);
		ConnManagerParams.setTimeout(params, 60000);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

		List<BasicHeader> headers = new ArrayList<BasicHeader>();
		headers.add(new BasicHeader("User-Agent","Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0; .NET CLR 1.1.4322)"));
		headers.add(new BasicHeader("Accept", "*/*"));
		params.setParameter("http.default-headers", headers);
		
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		// Socket reads and connects each time out after 30000 ms.
		HttpConnectionParams.setSoTimeout(params, 30000);
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setStaleCheckingEnabled(params, true);

		// A pooled manager: the image tasks share this client from several threads.
		httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, SchemeRegistryFactory.createDefault()), params);
	}
	
	public InputStream getInputStream(HttpUriRequest request,String folderName) throws IOException{
		return getInputStream(request, folderName, false);
	}

	public InputStream getInputStream(HttpUriRequest request,String folderName,  boolean cache) throws IOException{
		// With cache true, the body is first saved to a file through getFile and that file is
		// opened. Otherwise the caller gets the raw response stream and must close it.
		return cache ? IO.createInputStream(getFile(request, folderName)) : execute(request).getEntity().getContent();
	}
	/**
	 * <p>
	 *   获取缓存文件,不存在时下载
	 * </p>
	 * @param  request http请求
	 * @return 文件
	 * @throws IOException
	 */
	public File  getFile(HttpUriRequest request,String folderName) throws IOException{
		URI url = request.getURI();
		File file;
		// An empty or null folderName uses the flat cache layout; any other value adds a
		// subfolder.
		if(TextUtils.isEmpty(folderName)){
			file = cacher.getFile(url.getPath());
		}else{
			file = cacher.getFile(url.getPath(), folderName);
		}
		// A directory sitting at the cache path is deleted and a download is attempted in its
		// place.
		if (file.exists()) {
			if(file.isFile()){
				return file;
			}else{
				file.delete();
			}
		}
		LogUtil.i(TAG, file.getAbsolutePath());
		if(!file.getParentFile().exists()){
			FileManager.makeDirs(file.getParent());
		}
		file.createNewFile();

		try{
			IO.copy(execute(request).getEntity().getContent(), file);
		}catch(IOException e){
			// A download cut off partway is removed as well, so its part is never a cache hit.
			file.delete();
			throw e;
		}finally{
			// This also runs after a successful copy, so a response with an empty body leaves no
			// file behind.
			if(file.length() == 0){
				file.delete();
			}
		}
		return file;
	}
	
	public File  getImageFile(HttpUriRequest request,String folderName) throws IOException{
		URI url = request.getURI();
		File file;
		if(TextUtils.isEmpty(folderName)){
			file = cacher.getFile(url.getPath());
		}else{
			file = cacher.getFile(url.getPath(), folderName);
		}
		if (file.exists()) {
			if(file.isFile()){
				return file;
			}else{
				file.delete();
			}
		}
		LogUtil.i(TAG, file.getAbsolutePath());
		if(!file.getParentFile().exists()){
			FileManager.makeDirs(file.getParent());
		}
		file.createNewFile();
		
		// The response is executed here, so a network failure throws before the file is written
		// to, leaving the empty file created above.
		InputStream  is = execute(request).getEntity().getContent() ;
		FileOutputStream fos = new FileOutputStream(file);
		try{
			IO.copy(is, file);
		}catch(IOException e){
			file.delete();
			throw e;
		}finally{
			if(file.length() == 0){
				file.delete();
			}
			if(is != null){
				is.close();
			}
			if(fos != null){
				fos.close();
			}
		}
		return file;
	}
	
	public File  getImageFile(HttpUriRequest request,String folderName,ProgressCallBack progressCallBack) throws IOException{
		URI url = request.getURI();
		File file;
		if(TextUtils.isEmpty(folderName)){
			file = cacher.getFile(url.getPath());
		}else{
			file = cacher.getFile(url.getPath(), folderName);
		}
		if (file.exists()) {
			if(file.isFile()){
				return file;
			}else{
				file.delete();
			}
		}
		LogUtil.i(TAG, file.getAbsolutePath());
		if(!file.getParentFile().exists()){
			FileManager.makeDirs(file.getParent());
		}
		file.createNewFile();
		int hasRead = 0;
		HttpResponse response = execute(request);
		// getContentLength is -1 when the server does not send a length, and that value is passed
		// straight to initProgress.
		int size = (int) response.getEntity().getContentLength();
		progressCallBack.initProgress(size);
		
		InputStream  is = response.getEntity().getContent() ;
		FileOutputStream fos = new FileOutputStream(file);
		try{
			// The whole body is buffered in memory, decoded, and re-encoded as JPEG at quality 85.
			// If the bytes do not decode, nothing is written, the finally block deletes the empty
			// file, and the returned File no longer exists.
			ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
			int ch;
			while ((ch = is.read()) != -1) {
				hasRead += ch;
				bytestream.write(ch);
				progressCallBack.showProgress(ch);
			}
			byte imgdata[] = bytestream.toByteArray();
			bytestream.close();
			Bitmap tmpBitmap = BitmapFactory.decodeByteArray(imgdata, 0, imgdata.length);
			if(tmpBitmap != null){
				tmpBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
				tmpBitmap.recycle();
			}
		}finally{
			if(file.length() == 0){
				file.delete();
			}
			if(is != null){
				is.close();
			}
			if(fos != null){
				fos.close();
			}
		}
		return file;
	}

	/**
	 * <p>
	 * * 发送http请求并获取http响应
	 * </p>
	 *
	 * @param request
	 *            http请求
	 * @return http响应
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public HttpResponse execute(HttpUriRequest request) throws ClientProtocolException, IOException {
		// Counts every request made through this client.
		connectionCount++;
		HttpResponse response;
		LogUtil.i(TAG, request.getURI().toString());
		// Replaces the request's own params with the shared ones, so the timeouts and default
		// headers apply to each call.
		request.setParams(params);
		if (callback == null) {
			response = httpClient.execute(request);
		} else {
			// 请求响应之前调用
			callback.before(request);
			// 请求响应之后调用
			response = callback.after(httpClient.execute(request));
		}
		for (Header h : response.getHeaders("Set-Cookie")) {
			// Only the part before the first ';' is kept; for example "sid=abc; Path=/" stores
			// "sid=abc". All values share the key "Cookie", so when there are several Set-Cookie
			// headers the last one wins.
			headers.put("Cookie", h.getValue().split(";")[0]);
		}

		return response;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * initProgress receives the response content length before reading starts; showProgress is
	 * called once per byte read.
	 */
	public interface ProgressCallBack{
		public void initProgress(int length);
		public void showProgress(int length);
	}
}
