/*
 * Finds the web application's root directory on disk and caches it in a static field once found.
 * The class loader's roots are scanned for one ending in WEB-INF/classes/. If that fails, getPath2
 * derives the root from where this class's own .class file lives, using getJarFileName when that
 * file sits inside a jar.
 */
package com.selnotix.sso.client.util;

import java.net.URI;
import java.net.URL;
import java.util.Enumeration;

public class FileUtil {
    
    private static String webContentPath;

	public static String getWebContentPath() {
		if(webContentPath==null){
			URL url = null;
	        try {
	        	// 遍历类路径根目录，取以WEB-INF/classes/结尾的那个
	        	Enumeration<URL> loc = Thread.currentThread().getContextClassLoader().getResources("/");  
	        	while(loc.hasMoreElements()){
	        		URL tmpUrl = loc.nextElement();
	        		String tmpPath = tmpUrl.getPath();
	        		// Adds a trailing slash so root URLs given with or without one are matched the
	        		// same way.
	        		if(!tmpPath.endsWith("/")){
	        			tmpPath = tmpPath+"/";
	        		}
	        		if(tmpPath.endsWith("WEB-INF/classes/")){
	        			url = tmpUrl;
	        			break;
	        		}
	        	}
	        	
	        	if(url!=null){
	                // Keep the part before the last /WEB-INF/, e.g. /srv/app/WEB-INF/classes/
	                // gives /srv/app; percent escapes such as %20 are decoded.
	                String path = url.getPath().substring(0, url.getPath().lastIndexOf("/WEB-INF/"));
	                if(path.startsWith("file:"))
	                	path = path.substring(5);
	                webContentPath = URI.create(path).getPath();
	        	}
	        	
	        	if(StringUtil.isNull(webContentPath)){
	        		webContentPath = getPath2();
	        	}
	        	
	        	if(StringUtil.isNull(webContentPath)){
	        		Logger.error("SSO客户端启动错误，构建sso-config.properties路径存在错误");
	        	}
	        	
	        } catch (Exception e) {
	            // An exception is only printed; if no path was stored yet, null is returned and
	            // the next call tries the lookup again.
	            e.printStackTrace();
	        }
		}
		return webContentPath;
	}
    
    
    public static String getPath2() {
    	String temp = "";
        URL url = Thread.currentThread().getContextClassLoader().getResource(FileUtil.class.getName().replace('.', '/') + ".class");
        if(url.getPath().indexOf("/WEB-INF/")>0){
        	temp = url.getPath().substring(0, url.getPath().lastIndexOf("/WEB-INF/"));
        }else{
        	// Here the class is taken to be inside a jar: file:/opt/app/lib/x.jar!/com/... is cut
        	// at /x.jar, leaving file:/opt/app/lib.
        	temp = url.getPath().substring(0, url.getPath().indexOf(getJarFileName(url.getPath())));
        }        
        
        if(temp.startsWith("file:/")) {temp = temp.substring(5);}
        temp = URI.create(temp).getPath();
        if(Logger.isDebugEnabled()){
        	Logger.debug("path:" + temp);
        }
        return temp;
    }
    
    /**
     * Expects a path of the form file:...jar!/entry and returns the jar's file name with its
     * leading slash, e.g. /x.jar.
     */
    public static String getJarFileName(String urlStr){
    	int from = "file:".length();
    	int to = urlStr.indexOf("!/");
    	String jarpath = urlStr.substring(from, to);
    	return jarpath.substring(jarpath.lastIndexOf("/"), jarpath.length());
    }
}
