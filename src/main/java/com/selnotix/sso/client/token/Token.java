/*
 * Value object for one login token. Equality and hashing depend only on the token string, so two
 * tokens with the same string are equal whatever their user or expiry, and a token also equals
 * that string itself.
 */
package com.selnotix.sso.client.token;

/**
 * 登录令牌：用户名、过期时间和加密后的token字符串（即cookie的值）
 */
public class Token {

    private long expireTime;

    private String username;

    private String tokenString;

    public Token(long expireTime, String username, String tokenString) {
        this.expireTime = expireTime;
        this.username = username;
        this.tokenString = tokenString;
    }

    public String getUsername() {
        return username;
    }

    public boolean isExpired() {
        // expireTime is in milliseconds since the epoch, so a token made with 0 counts as expired.
        return System.currentTimeMillis() > expireTime;
    }

    /**
     * 与另一个Token或token字符串比较
     */
    public boolean equals(Object obj) {
        if (obj instanceof Token)
            return tokenString.equals(((Token) obj).tokenString);
        // String.equals is true only for a String with the same characters; new Token(0, "alice",
        // "abc").equals("abc") is true.
        return tokenString.equals(obj);
    }

    public int hashCode() {
        return tokenString.hashCode();
    }

    public String toString() {
        return tokenString;
    }
}
