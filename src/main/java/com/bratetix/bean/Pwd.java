package com.bratetix.bean;

/*
 * 密码实体类（BeanToSet.pwds 的元素）
 */
public class Pwd {
}
