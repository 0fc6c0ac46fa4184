/*
 * Plain data holder of public string fields plus a password list that starts empty rather than
 * null, with no behaviour of its own.
 */
package com.bratetix.bean;

import java.util.ArrayList;
import java.util.List;

public class BeanToSet {
	public String CommunityId; // 所属小区id
	public List<Pwd> pwds = new ArrayList<Pwd>(); // 密码列表
	public String openLastTime; // 最后开锁时间
	public String audioPwd; // 语音密码
	public String bluePwd; // 蓝牙密码
	public String systemTime; // 系统时间
	public String tempAudioPwd; // 临时密码
	public String audioId; // 语音密码id
	public String deviceNO; // 设备编号
}
