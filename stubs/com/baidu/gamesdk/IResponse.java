/*
 * Stand-in for Baidu's game SDK result listener (com.baidu.gamesdk.IResponse).
 */
package com.baidu.gamesdk;

public interface IResponse<T> {
    void onResponse(int resultCode, String resultDesc, T extraData);
}
