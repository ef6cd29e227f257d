/*
 * Fetches a URL with one GET through Commons HttpClient and returns the response body, decoded as
 * UTF-8 and trimmed.
 */
package com.selnotix.sso.client.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

public class HttpCilentHelper {
	public static String getHttpResponseContent(String accessURL) throws IOException, HttpException,
			UnsupportedEncodingException {
		// 设置请求的重试处理器
		HttpClient httpClient = new HttpClient();
		GetMethod getMethod = new GetMethod(accessURL);
		// Lets HttpClient retry the request after recoverable I/O failures, using its default
		// retry rules.
		getMethod.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler());

		byte[] responseBody;
		try {
			// 执行获取方法，返回状态，如果成功返回（statusCode == HttpStatus.SC_OK）
			int statusCode = httpClient.executeMethod(getMethod);

			// 服务器返回状态码：如果消息的状态码获取失败 
			if (statusCode != HttpStatus.SC_OK) {
				// A non-200 status is only logged; the body is still read and returned, so callers
				// get error pages as ordinary content.
				Logger.warn("GET方法执行失败： " + getMethod.getStatusLine());
			}
			// 获取返回的流
			responseBody = getMethod.getResponseBody();
		} finally {
			// Released after the body is held in memory, or when executing or reading fails.
			getMethod.releaseConnection();
		}
		// Decoding always uses UTF-8, whatever charset the response declares.
		String result = new String(responseBody, "UTF-8");
		if(result!=null){
			result = result.trim();
		}
		return result;
	}

}
