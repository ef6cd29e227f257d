/*
 * Holds the one token generator for the JVM. loadFromKeyFile reads a properties key file and fills
 * the cookie settings, using defaults where keys are absent. It then lets an LRTokenGenerator
 * initialise itself from the same properties and only afterwards publishes it. getInstance returns
 * null until a load has succeeded.
 */
package com.selnotix.sso.client.token;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * token生成器，由密钥文件加载
 */
public abstract class TokenGenerator {

    private static TokenGenerator instance;

    private String cookieName;

    private String domain;

    private int maxAge;

    /**
     * 读取密钥文件（properties格式），创建并初始化token生成器
     */
    public static void loadFromKeyFile(String path) throws Exception {
        Properties props = new Properties();
        InputStream is = new FileInputStream(path);
        try {
            props.load(is);
        } finally {
            is.close();
        }
        TokenGenerator generator = new LRTokenGenerator();
        // Defaults are the cookie name LRToken and a maxAge of 36000 seconds, which is ten hours.
        // domain stays null when it is not set, and a non-numeric maxAge makes parseInt throw.
        generator.cookieName = props.getProperty("cookieName", "LRToken");
        generator.domain = props.getProperty("domain");
        generator.maxAge = Integer.parseInt(props.getProperty("maxAge", "36000"));
        generator.init(props);
        // Assigned last, so a failing parse or init leaves the previously loaded generator in
        // place.
        instance = generator;
    }

    public static TokenGenerator getInstance() {
        return instance;
    }

    public String getCookieName() {
        return cookieName;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * token的有效期（单位：秒）
     */
    public int getMaxAge() {
        return maxAge;
    }

    protected abstract void init(Properties props) throws Exception;

    public abstract Token generateTokenByTokenString(String tokenString);

    public abstract Token generateTokenByUserName(String username);

    protected abstract String getKeyFileString();
}
