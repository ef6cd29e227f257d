/*
 * Issues and reads RSA-encrypted login tokens. To issue one, generateTokenByUserName joins a
 * 14-character GMT creation stamp, the trimmed username, a 14-character GMT expiry stamp and 32
 * random hex characters, encrypts the UTF-8 bytes with the public-key cipher and hex-encodes the
 * result. To read one, generateTokenByTokenString decrypts with the private-key cipher and cuts
 * the fixed-width fields from both ends, leaving the username in the middle. Both ciphers are
 * instance state built by init or generateKeys, and the matching method returns null until its
 * cipher exists. Both methods go through the synchronized crypt, so they never use a cipher at the
 * same time.
 */
package com.selnotix.sso.client.token;

import com.selnotix.sso.client.util.Logger;
import com.selnotix.sso.client.util.StringUtil;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 这是内置的token生成器。
 * <p>
 * 明文由以下部分依次连接组成，经RSA加密后转为16进制字符串：
 * <code>&lt;datetime&gt;&lt;username&gt;&lt;expiredatetime&gt;&lt;randomString&gt;</code>
 * </p>
 * <p>
 * 其中:
 * <ul>
 * <li><code>&lt;datetime&gt;</code>为当前时间字符串，长度固定14字节，格式：yyyyMMddHHmmss，GMT+0时区（如果系统时间为北京时间，则此处的时间为北京时间减去8小时）。</li>
 * <li><code>&lt;username&gt;</code>为用户名字符串，长度不固定。</li>
 * <li><code>&lt;expiredatetime&gt;</code>为过期时间字符串，长度固定14字节，格式：yyyyMMddHHmmss，GMT+0时区（如果系统时间为北京时间，则此处的时间为北京时间减去8小时）。</li>
 * <li><code>&lt;randomString&gt;</code>为随机字符串，保证每次产生的加密token不一致；长度固定32字节，为去除“-”后的UUID字符串。</li>
 * </ul>
 * </p>
 *
 */
public class LRTokenGenerator extends TokenGenerator {

    /**
     * 私匙
     */
    public static final String SECURITY_KEY_PRIVATE = "security.key.private";

    /**
     * 公匙
     */
    public static final String SECURITY_KEY_PUBLIC = "security.key.public";

    /**
     * 日期的格式串
     */
    private static final String DATETIME_FORMAT = "yyyyMMddHHmmss";

    /**
     * 日期格式长度
     */
    private static final int DATETIME_LENGTH = DATETIME_FORMAT.length();

    /**
     * 随机字符串长度
     */
    private static final int RANDOM_STRING_LENGTH = 32;

    /**
     * 密钥长度（单位：bit）
     */
    private static final int KEY_SIZE = 1024;

    /**
     * 属性对象
     */
    private Properties prop;

    /**
     * 私匙。
     */
    private String     privateKey;

    /**
     * 公匙。
     */
    private String     publicKey;

    /**
     * RSA解密时使用的Cipher。
     */
    private Cipher     decryptionCipher;

    /**
     * RSA加密时使用的Cipher。
     */
    private Cipher     encryptionCipher;

    /**
     * 这个类所有初始化的入口。
     * <p>
     * 通过props中的{@link #SECURITY_KEY_PRIVATE}和{@link #SECURITY_KEY_PUBLIC}设置这个类所使用的非对称密钥。
     * </p>
     *
     */
    @Override
    protected synchronized void init(Properties props) throws Exception {
        // Prints the caller's stack on every init, including the re-init triggered from
        // generateTokenByTokenString.
        if (Logger.isDebugEnabled()) {
            Thread.dumpStack();
        }
        Logger.debug("SECURITY_KEY_PUBLIC:" + props.getProperty(SECURITY_KEY_PUBLIC));
        // The private key is never logged; only whether it is present.
        Logger.debug("SECURITY_KEY_PRIVATE:" + (StringUtil.isNull(props.getProperty(SECURITY_KEY_PRIVATE)) ? "null" : "******"));
        // Kept so that generateTokenByTokenString can call init again with the same settings to
        // rebuild the ciphers.
        this.prop = props;
        // Either key may be missing; the matching cipher is then set to null and only that
        // direction is disabled.
        setPublicKey(props.getProperty(SECURITY_KEY_PUBLIC));
        setPrivateKey(props.getProperty(SECURITY_KEY_PRIVATE));
    }

    /**
     * 设置私匙（Private Key）。
     * <p>
     * 这个方法同时会生成私匙对应的RSA解密器。
     * </p>
     *
     * @param privateKey
     * @throws Exception
     */
    private void setPrivateKey(String privateKey) throws Exception {
        // A null or empty key clears both the stored string and the cipher, so re-initialising
        // without a private key turns decryption off instead of keeping the old cipher.
        if (StringUtil.isNull(privateKey)) {
            this.privateKey = null;
            this.decryptionCipher = null;
        } else {
            this.privateKey = privateKey;
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // The private key is expected as a PKCS#8 encoding, read from the stored string
            // through StringUtil.toBytes.
            KeySpec keySpec = new PKCS8EncodedKeySpec(StringUtil.toBytes(privateKey));
            Key priKey = keyFactory.generatePrivate(keySpec);
            // The provider instance is passed directly rather than looked up, so this does not
            // depend on it being registered.
            this.decryptionCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", new BouncyCastleProvider());
            this.decryptionCipher.init(Cipher.DECRYPT_MODE, priKey);
        }
    }

    /**
     * 设置公匙（Public Key）。
     * <p>
     * 这个方法同时会生成公匙对应的RSA加密器。
     * </p>
     *
     * @param publicKey
     * @throws Exception
     */
    private void setPublicKey(String publicKey) throws Exception {
        if (StringUtil.isNull(publicKey)) {
            this.publicKey = null;
            this.encryptionCipher = null;
        } else {
            this.publicKey = publicKey;
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // The public key is expected as an X.509 SubjectPublicKeyInfo encoding.
            KeySpec keySpec = new X509EncodedKeySpec(StringUtil.toBytes(publicKey));
            Key pubKey = keyFactory.generatePublic(keySpec);
            this.encryptionCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", new BouncyCastleProvider());
            this.encryptionCipher.init(Cipher.ENCRYPT_MODE, pubKey);
        }
    }

    /**
     * 生成新秘钥
     *
     * @throws Exception
     *             生成秘钥时可能会产生的所有异常。
     */
    public void generateKeys() throws Exception {
        // Registers the provider globally; adding a provider whose name is already installed has
        // no effect.
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(KEY_SIZE);
        KeyPair key = keyGen.generateKeyPair();
        // Both keys are replaced and both ciphers rebuilt; the hex strings are what
        // getKeyFileString writes out.
        setPublicKey(StringUtil.toHexString(key.getPublic().getEncoded()));
        setPrivateKey(StringUtil.toHexString(key.getPrivate().getEncoded()));
    }

    /**
     * 处理指定的数据（处理加密密文或者产生加密密文）。
     *
     * @param input
     *            加密字符串或者解密后的字节数组。
     * @param decrypt
     *            是否解密。
     * @return
     * @throws Exception
     */
    private synchronized byte[] crypt(byte[] input, boolean decrypt) throws Exception {
        // The lock covers both shared ciphers, since one Cipher object cannot run doFinal for two
        // threads at once.
        if (decrypt) {
            return decrypt(input);
        }
        return encrypt(input);
    }

    /**
     * 解密指定的字节数组。
     *
     * @param input
     *            用来解密的数组。
     * @return 解密后的字节数组。
     * @throws Exception
     */
    private byte[] decrypt(byte[] input) throws Exception {
        return this.decryptionCipher.doFinal(input);
    }

    /**
     * 加密指定的字节数组。
     * <p>
     * 如果需要加密的字节数组长度过大，可能导致加密失败。
     * </p>
     *
     * @param input
     *            需要加密的字节数组。
     * @return 加密后产生的字节数组。
     * @throws Exception
     */
    private byte[] encrypt(byte[] input) throws Exception {
        return this.encryptionCipher.doFinal(input);
    }

    /**
     * 根据tokenString创建token。
     * <p>
     * 如果tokenString无效，创建token失败，则返回null，否则返回由tokenString解析出的token。
     * </p>
     *
     * @param tokenString
     * @return 如果tokenString无效，创建token失败，则返回null，否则返回由tokenString解析出的token。
     */
    @Override
    public Token generateTokenByTokenString(String tokenString) {
        // A value made of just two double quotes is treated like an empty token.
        if (StringUtil.isNull(tokenString) || "\"\"".equals(tokenString)) {
            return null;
        }
        if (null == this.decryptionCipher) {
            if (Logger.isDebugEnabled()) {
                Logger.debug("解密器未产生，不能解密token信息。");
            }
            return null;
        }
        try {
            byte[] cipherText = StringUtil.toBytes(tokenString);
            String tokenInfo = new String(crypt(cipherText, true), "UTF-8");
            // For username "bob" the decrypted text is 14+3+14+32 = 63 characters; dropping 32
            // leaves 31, the username is substring(14, 17) and the expiry is substring(17).
            // Because the fields are cut from both ends, the username may contain any characters.
            tokenInfo = tokenInfo.substring(0, tokenInfo.length() - RANDOM_STRING_LENGTH);
            String username = tokenInfo.substring(DATETIME_LENGTH, tokenInfo.length() - DATETIME_LENGTH);
            String expireStr = tokenInfo.substring(tokenInfo.length() - DATETIME_LENGTH);
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATETIME_FORMAT);
            // Parsed in GMT to match how the stamp was written; the creation stamp is skipped and
            // not checked.
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT0"));
            Date expireTime = dateFormat.parse(expireStr);
            if (Logger.isDebugEnabled()) {
                Logger.debug("成功获取Token信息，用户名：" + username + "，过期时间：" + expireTime);
            }
            // The expiry is only carried in the Token, not compared with the current time here,
            // and the original hex string is kept as given.
            return new Token(expireTime.getTime(), username, tokenString);
        } catch (Exception e) {
            Logger.warn("解密Token信息发生错误：" + tokenString, e);
            // With a 1024-bit key one encrypted block is 256 hex characters, so this error on a
            // string shorter than 259 characters is treated as a broken decryption cipher rather
            // than as bad input.
            if (e instanceof ArrayIndexOutOfBoundsException && "too much data for RSA block".equals(e.getMessage())
                && tokenString.length() < 259) {
                // 密文并不过长却被判定数据过多时，重置解密器
                try {
                    Logger.warn("重置解密器");
                    // A failed rebuild is only printed; the current token still gives null.
                    init(prop);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                return null;
            }
            return null;
        }
    }

    /**
     * 根据用户名创建token
     *
     * @param username
     *            用户名。
     * @return 根据用户名创建token。
     */
    @Override
    public Token generateTokenByUserName(String username) {
        if (StringUtil.isNull(username)) {
            return null;
        }
        if (null == this.encryptionCipher) {
            if (Logger.isDebugEnabled()) {
                Logger.debug("加密器未产生，不能加密token信息。");
            }
            return null;
        }
        try {
            // The trimmed name is both encrypted and stored in the returned Token.
            username = username.trim();
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATETIME_FORMAT);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT0"));
            // One clock reading is the base for both stamps, so their gap is exactly the max age.
            long time = System.currentTimeMillis();
            String tokenInfo = dateFormat.format(new Date(time));
            tokenInfo += username;
            // The max age is treated as seconds; the long literal keeps the millisecond product
            // from overflowing int arithmetic.
            time += (getMaxAge() * 1000L);
            tokenInfo += dateFormat.format(new Date(time));
            // A UUID without dashes is exactly 32 hex characters, matching RANDOM_STRING_LENGTH,
            // which decoding relies on to strip it.
            tokenInfo += UUID.randomUUID().toString().replaceAll("-", "");
            // PKCS#1 padding on a 1024-bit key takes at most 117 bytes; the fixed fields use 60,
            // so a username over 57 UTF-8 bytes makes encryption fail and this method return null.
            byte[] cipherText = tokenInfo.getBytes("UTF-8");
            String tokenString = StringUtil.toHexString(crypt(cipherText, false));
            // The Token gets the expiry time, since time was advanced above.
            return new Token(time, username, tokenString);
        } catch (Exception e) {
            Logger.warn("加密Token信息发生错误，用户名：" + username, e);
            return null;
        }
    }

    /**
     * 得到私匙（Private Key）。
     *
     * @return 私匙（Private Key）。
     */
    public String getPrivateKey() {
        return this.privateKey;
    }

    /**
     * 得到公匙（Public Key）。
     *
     * @return 公匙（Public Key）。
     */
    public String getPublicKey() {
        return this.publicKey;
    }

    /**
     * 根据当前的私匙/公匙得到需要保存的秘钥文件的内容。只针对RSA秘钥的具体实现。
     *
     * @return 秘钥文件内容。
     */
    @Override
    protected String getKeyFileString() {
        // Produces properties text with the same two keys that init reads, so it can be loaded
        // back; a missing key is written as the word null.
        String rtnVal = SECURITY_KEY_PUBLIC + "=" + this.publicKey + "\r\n";
        rtnVal += SECURITY_KEY_PRIVATE + "=" + this.privateKey;
        return rtnVal;
    }

    /**
     * 测试
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        // Cuts the string at the first question mark, then at the first semicolon, and prints what
        // remains; a mark at index 0 is left in place because the checks need an index above zero.
        String localServerName = "http://sdfsdf/asdf.jsp;sdf?sdf";
        if (localServerName.indexOf("?") > 0) {
            localServerName = localServerName.substring(0, localServerName.indexOf("?"));
        }
        if (localServerName.indexOf(";") > 0) {
            localServerName = localServerName.substring(0, localServerName.indexOf(";"));
        }
        System.out.println(localServerName);
    }
}
