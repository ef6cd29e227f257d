/*
 * Resolves the username from a login token string using the shared token generator, returning null
 * when the string cannot be turned into a token.
 */
package com.selnotix.sso.client;

import com.selnotix.sso.client.token.Token;
import com.selnotix.sso.client.token.TokenGenerator;

/**
 *  登录密钥解析类
 *
 */
public class KeyDescriptor {

    public static String descriptUsername(String token) throws Exception{
        // 定义密钥解析器
        TokenGenerator tokenGenerator = TokenGenerator.getInstance();
        Token token_de = tokenGenerator.generateTokenByTokenString(token);
        // A null token means the string could not be parsed into a token, so no username is
        // returned.
        return token_de == null ? null : token_de.getUsername();
    }

    // 获取当前用户
    public static void main(String args[]) {
        EKPSSOUserData.getInstance().isUserChanged();
        EKPSSOUserData.getInstance().getCurrentUsername();
    }

}
