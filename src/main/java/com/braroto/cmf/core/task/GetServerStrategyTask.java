/*
 * Fetches the server strategy in the background. It builds a GET URL from the policy base address
 * plus the query string produced by a ServerStrategyRequest, parses the reply into a
 * ServerStrategyResponse and hands that object to the registered callback. The request and
 * response objects are created once per task in the constructor. The callback can be swapped
 * through the setter at any time, and it is invoked only when parsing succeeds.
 */
package com.braroto.cmf.core.task;

import android.content.Context;

import com.braroto.cmf.core.common.SilentTask;
import com.braroto.cmf.core.request.ServerStrategyRequest;
import com.braroto.cmf.core.response.ServerStrategyResponse;
import com.braroto.cmf.utils.DomainHelper;
import com.braroto.cmf.utils.Logger;
import com.braroto.cmf.utils.NetworkUtils;

import org.json.JSONException;

public class GetServerStrategyTask extends SilentTask {

    public interface GetServerStrategyCallback {
        /**
         * 服务器返回后，将响应参数传递给用户
         *
         * @param response 服务器返回的响应参数
         */
        void onServerResponse(ServerStrategyResponse response);
    }

    /* 服务器策略地址 */
    private static final String SERVER_URL = DomainHelper.getInstance().getCmfPolicyUrl();

    /* 发送策略请求参数 */
    private final ServerStrategyRequest mRequest;

    /* 解析策略返回内容 */
    private final ServerStrategyResponse mResponse;

    /* 获取服务器策略回调函数 */
    private GetServerStrategyCallback mCallback;

    /**
     * 构造获取策略请求
     *
     * @param context  当前应用上下文
     * @param callback 获取服务器策略回调函数
     */
    public GetServerStrategyTask(Context context, GetServerStrategyCallback callback) {
        mCallback = callback;
        mRequest = new ServerStrategyRequest(context);
        mResponse = new ServerStrategyResponse();
    }

    @Override
    public void runInBackground() {
        // The request object's GET parameters are appended directly to the base address, so the
        // base is expected to already end where a query string can follow.
        String requestUrl = SERVER_URL + mRequest.toHttpGetParams();
        Logger.i("request url: " + requestUrl);
        String serverResponse = NetworkUtils.doHttpGet(requestUrl, true, 5, 2, 10);
        Logger.i("server response: " + serverResponse);
        try {
            // If the reply fails to parse with a JSONException or an IllegalArgumentException, the
            // callback is skipped and the caller gets no notification at all.
            mResponse.parseJsonString(serverResponse);
            if (null != mCallback) {
                mCallback.onServerResponse(mResponse);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // 解析失败时忽略
        }
    }

    /**
     * 设置获取策略的回调函数
     *
     * @param callback 获取策略的回调函数
     */
    public void setGetServerStrategyCallback(GetServerStrategyCallback callback) {
        this.mCallback = callback;
    }

    /**
     * 获取要发送的请求
     *
     * @return 请求
     */
    public ServerStrategyRequest getNetworkRequest() {
        return mRequest;
    }

}
