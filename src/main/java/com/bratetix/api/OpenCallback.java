package com.bratetix.api;

/*
 * 开门结束时的回调
 */
public interface OpenCallback {
	public void onResult(int result);// 1:开门成功；3:未知结果；4:开门失败；5:已发送开锁命令
}
