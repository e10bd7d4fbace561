/*
 * Declares two Retrofit GET calls that both return a CheckVersionUpdateResp: one checks for a
 * patch update and one checks for a full version update.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.CheckVersionUpdateResp;

import retrofit2.Call;
import retrofit2.http.GET;

public interface CommonFuncServer {
    /**
     * 检查补丁更新
     *
     * @return
     */
    @GET("/base/version/check/patch.json")
    Call<CheckVersionUpdateResp> checkPatchSync();

    /**
     * 检查版本更新
     *
     * @return
     */
    @GET("/base/version/check.json")
    Call<CheckVersionUpdateResp> checkVersionUpdate();


}
