package com.elvevia.imagecache;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 *<p>
 *   HTTP请求的回调接口
 *</p>
 */
public interface HttpCallback {
	
	/**
	 * <p>
	 *     发送请求之前对请求进行相关配置
	 * </p>
	 * @param  request  http请求
	 */
	void   before  (HttpUriRequest request);
	
	/**
	 * <p>
	 *    执行完成请求之后对响应进行相关处理
	 * </p>
	 * @param  response http响应
	 * @return 处理完成之后可用的response对象
	 */
	HttpResponse after (HttpResponse response);
}
