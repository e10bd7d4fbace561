package cn.soldalix.groups.logic;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import cn.soldalix.groups.AppConfig;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.logic.content.BoxContract;
import cn.soldalix.groups.logic.content.EntityBase.ContactEntity;
import cn.soldalix.groups.logic.content.EntityBase.LoginAccountEntity;
import cn.soldalix.groups.logic.content.MGProvider;
import cn.soldalix.groups.logic.content.StringScrambler;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.AppLogger;
import cn.soldalix.groups.utils.ByteEncoder;
import cn.soldalix.groups.utils.StringUtils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 用户信息管理类
 */
public class UserManager extends ContextHolder implements Response.ResponseListener {

    protected UserManager() {
        super(null);
    }

    private static String buildBaseUrl(String scheme, String host) {
        if (AppConfig.Features.useHttpBase()) {
            return String.format("%s://%s", "http", host);
        } else {
            return buildServerUrl(scheme, host);
        }
    }

    public static String buildAuthHeader(String key, String method, String path, String secret)
            throws InvalidKeyException, NoSuchAlgorithmException {
        SecretKeySpec signingKey = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8),
                "HmacSHA1");
        //建立加密安全算法
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingKey);
        String sign = method + "\n" + path;
        byte[] rawBytes = mac.doFinal(sign.getBytes(StandardCharsets.UTF_8));
        sign = new String(ByteEncoder.encode(rawBytes));

        return String.format("%s:%s", Uri.encode(key), sign);
    }

    private static void clearLoginValues(ContentValues values) {
        values.put("password", (String) null);
        values.put("token", (String) null);
        values.put("autoLogin", Integer.valueOf(1));
    }

    /**
     * 从存储中恢复用户信息
     *
     * @param context 上下文
     * @return 恢复成功返回true, 否则返回false
     */
    public static boolean restoreUserInfo(Context context) {
        LoginAccountEntity account = LoginAccountEntity.queryAutoLogin(context);
        if (account == null) {
            return false;
        }
        String uid = account.getUserId();
        if (uid == null) {
            return false;
        }

        ContactEntity contact = ContactEntity.queryByUserId(context, uid);
        if (contact == null) {
            return false;
        }

        UserInfo userInfo = UserInfo.getInstance();
        userInfo.setUserId(uid);
        userInfo.setAccountName(account.getAccountName());
        userInfo.setClientId(MGApp.getClientId(context));
        String encode = account.getToken();
        String token = unwrapField(context, encode);
        userInfo.setToken(token);
        encode = account.getCsv();
        if (!StringUtils.isEmpty(encode)) {
            String[] items = splitFields(encode);
            userInfo.setMessageServerUrl(buildServerUrl(items[0], items[1]));
        }
        encode = account.getFsv();
        if (!StringUtils.isEmpty(encode)) {
            String[] items = splitFields(encode);
            userInfo.setFileServerUrl(buildServerUrl(items[0], items[1]));
        }
        encode = account.getBsv();
        if (!StringUtils.isEmpty(encode)) {
            String[] items = splitFields(encode);
            userInfo.setApiServerUrl(buildBaseUrl(items[0], items[1]));
        }
        encode = account.getFColor();
        if (!StringUtils.isEmpty(encode)) {
            String[] items = splitFields(encode);
            userInfo.setFColor(buildServerUrl(items[0], items[1]));
        }
        userInfo.setUserName(contact.getName());
        userInfo.setAvatar(contact.getAvatar());
        userInfo.setMobile(contact.getMobile());
        if (AppConfig.Features.hasExtraSettings()) {
            userInfo.setColor(account.getColor());
            userInfo.setPasv(account.getPasv());
            userInfo.setPColor(account.getPColor());
            userInfo.setTColor(account.getTColor());

        }
        return true;
    }

    /**
     * 登出操作
     *
     * @param context 上下文
     */
    public static void logout(Context context) {
        UserInfo userInfo = UserInfo.getInstance();
        String uid = userInfo.getUserId();
        reset();
        if (uid != null) {
           clearLoginInfo(context, uid);
        }
    }

    public static void reset() {
    }

    /**
     * 退出登录时，清除登录相关的信息
     *
     * @param context
     *            上下文对象 {@link Context}
     */
    public static boolean clearLoginInfo(Context context, String uid) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        ContentValues v = new ContentValues();
        clearLoginValues(v);
        operations.add(ContentProviderOperation.newUpdate(BoxContract.Label.CONTENT_URI)
                .withValues(v).withSelection("userId=?",
                        new String[] { uid }).build());
        v = new ContentValues(1);
        v.put("loTime", System.currentTimeMillis());
        operations.add(ContentProviderOperation.newUpdate(BoxContract.User.CONTENT_URI)
                .withValues(v).withSelection("userId=?",
                        new String[] { uid }).build());
        try {
            ContentProviderResult[] results = context.getContentResolver().applyBatch(
                    "cn.soldalix.vbox", operations);
            if (results != null && results.length == operations.size()
                    && MGProvider.isBatchSuccessful(results)) {
                return true;
            } else {
                AppLogger.logWarning("UserManager", "clearLoginInfo failed.");
                return false;
            }
        } catch (Exception e) {
            AppLogger.logError("UserManager", "clearLoginInfo error.", e);
            return false;
        } finally {
            operations.clear();
        }
    }

    public static String[] splitFields(String fields) {
        return fields.split(String.valueOf('\u0001'));
    }

    public static String unwrapField(Context context, String field) {
        return StringScrambler.encode(field);
    }

    public static String buildServerUrl(String f, String s) {
        if ("socket".equalsIgnoreCase(f)) {
			return String.format("tcp://%s", s);
		} else {
			if (!StringUtils.isEmpty(f)) {
				f = f.toLowerCase();
			} else {
				f = "http";
			}
			return String.format("%s://%s", f, s);
		}
    }

    @Override
    public void onResponse(Response response) {
    }
}
