/*
 * Declares Retrofit endpoints for message-related server actions. These cover VR and video
 * classroom lookups, notice board sign-up, plan existence checks, model essay queries,
 * recommendations, questionnaire and teacher appraisal submissions, and greeting cards. Each
 * method only builds a Call, and nothing is sent until the caller executes or enqueues it. Several
 * methods return Call<Object>, which leaves the response shape for the caller to inspect. The two
 * recommend methods share one path and differ only in how the reply is typed.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.data.Message2;
import cn.soldalix.groups.logic.transport.data.QuestionnaireBundle;

import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * 处理各种消息
 */
public interface MessageServer {
    
    /**
     * The Message2 argument is serialized as the whole request body, and the reply is read as a
     * BaseResponse.
     */
    @POST("/business/vrclassroom/update/online.json")
    Call<BaseResponse> updateVRClassOnlineUsers(@Body Message2 message);
    
    /**
     * msgId is substituted into the path. Retrofit URL-encodes it by default, so an id containing
     * a slash stays one path segment.
     */
    @GET("/business/vrclassroom/query/online/{msgId}.json")
    Call<Object> queryVRClassOnlineUsers(@Path("msgId") String msgId);
    
    
    /**
     * This is the same path-substitution pattern as the online-users query, with the reply left
     * untyped.
     */
    @GET("/business/vke/query/initinfo/{msgId}.json")
    Call<Object> queryVcClassInitInfo(@Path("msgId") String msgId);
    
    /**
     * Sign-up is a GET that carries only the path id, with no body and no .json suffix on the
     * path.
     */
    @GET("/business/noticeboard/entered/{msgId}")
    Call<Object> noticeboardSignUp(@Path("msgId") String msgId);
    
    /**
     * 检查某个某个周的计划是否已存在
     *
     * @return
     */
    @GET("/business/weekplan/check/{group_number}/{userId}.json")
    Call<BaseResponse> queryWeekPlanExisted(@Path("group_number") String group_number,
                                            @Path("userId") String userId,
                                            @Query("ts") long date);
    
    /**
     * 检查某个某个周的计划是否已存在
     *
     * @return
     */
    @GET("/rest/plan/check/isnew/{group_number}/{userId}/{ts}.json")
    Call<BaseResponse> queryCrmPlanExisted(@Path("group_number") String group_number,
                                            @Path("userId") String userId,
                                            @Path("ts") String dateStr);
    
    
    /**
     * Every map entry becomes a query parameter. Retrofit rejects a null map or a null value when
     * the call is built.
     */
    @GET("/business/modelessay/childMsgs/count.json")
    Call<Object> getModelEssayReadedCounts(@QueryMap Map<String, String> params);

    /**
     * The search criteria come entirely from the params map, and the result is untyped.
     */
    @GET("/business/modelessay/keyword/search.json")
    Call<Object>getModelEssayTagLists(@QueryMap Map<String, String> params);
    /**
     * The Message2 is sent as the body and the result is returned untyped.
     */
    @POST("/rest/message/query/user.json")
    Call<Object> getUserGroupMessages(@Body Message2 message);
    
    /**
     * 推荐
     *
     * @return
     */
    @POST("/rest/message/recommend.json")
    Call<BaseResponse> recommend(@Body Message2 message);
    
    /**
     * 推荐（任务审批）
     *
     * @return
     */
    @POST("/rest/message/recommend.json")
    Call<Object> recommendApprove(@Body Message2 message);
    
    /**
     * 提交教师评价
     *
     * @param b
     * @return
     */
    @POST("/business/teacherappraisal/appraise/add.json")
    Call<BaseResponse> submitTeacherAppaisal(@Body QuestionnaireBundle b);
    
    /**
     * 提交问卷
     *
     * @param b
     * @return
     */
    @POST("/rest/questionnaire/html/submit.json")
    Call<BaseResponse> submitQuestionnaire(@Body QuestionnaireBundle b);
    
    
    /**
     * 发贺卡
     *
     * @return
     */
    @POST("/rest/greetingcard/present.json")
    Call<Object> giveGreetingCardAsPresent(@Body JsonObject body);
}
