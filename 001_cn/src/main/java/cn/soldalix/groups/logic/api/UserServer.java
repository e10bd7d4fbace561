package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.data.LoginResponse;
import cn.soldalix.groups.logic.transport.data.UserRequest;
import cn.soldalix.groups.logic.transport.data.ValidateRequest;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * 注册
 * 用户退出，用户信息完善要不要放这里
 */
public interface UserServer {

    /**
     * 注册
     */
    @POST("/base/user/add.json")
    Call<BaseResponse> register(@Body UserRequest userRequest);

    /**
     * 登陆
     */
    @GET("/base/aas/auth.json")
    Call<LoginResponse> login();

    /**
     * Token登陆
     * @return
     */
    @GET("/base/aas/auth/token")
    Call<LoginResponse> loginToken();


    /**
     * 校验短信验证码{mobileNum}/{verifyCode}
     *
     * @param mobileNum
     * @return
     */
    @GET("/base/aas/vcode/check/{mobileNum}/{verifyCode}.json")
    Call<BaseResponse> checkVerifyCode(@Path("mobileNum") String mobileNum, @Path("verifyCode") String verifyCode);

    /**
     * 请求短信验证码
     *
     * @param mobileNum
     * @return
     */
    @GET("/base/aas/vcode/{mobileNum}.json")
    Call<BaseResponse> getVerifyCode(@Path("mobileNum") String mobileNum);
    
    
    /**
     * 校验图片验证码
     *
     * @param mobileNum
     * @param ts
     * @return
     */
    @GET("/base/aas/verifycode/{mobileNum}/{picVerifyCode}")
    Call<BaseResponse> checkPicVerifyCode(@Path("mobileNum") String mobileNum, @Path("picVerifyCode") String picVerifyCode, @Query("ts") long ts);
    
    /**
     * 判断手机号是否注册
     *
     * @param mobileNum
     * @return
     */
    @GET("/base/aas/check/account/{mobileNum}.json")
    Call<BaseResponse> checkAccount(@Path("mobileNum") String mobileNum);


    /**
     * 修改密码
     *
     * @param validateRequest
     * @return
     */
    @POST("/base/aas/changePwd.json")
    Call<BaseResponse> changePwd(@Body ValidateRequest validateRequest);


    /**
     * 修改电话
     *
     * @param request
     * @return
     */
    @POST("/rest/user/modify/mobile.json")
    Call<BaseResponse> modifyUserMobile(@Body LoginResponse.UserList request);
    
    
    /**
     * 查看用户详情
     *
     * @param userId
     * @param params
     * @return
     */
    @GET("/base/user/{userId}.json")
    Call<Object> getUserInfo(@Path("userId") String userId, @QueryMap Map<String, String> params);

    /**
     * 获取我自己的信息
     *
     * @return
     */
    @GET("/base/user/myself.json")
    Call<Object> getMyselfInfo();
}
