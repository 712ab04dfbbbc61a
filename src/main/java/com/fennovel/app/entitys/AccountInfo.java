/*
 * Exposes a single email value read-only; nothing here sets it.
 */
package com.fennovel.app.entitys;

/**
 * 找回密码时服务器按账号返回的信息（User.checkEmail）
 */
public class AccountInfo {
	private String email;

	public String getEmail() {
		return email;
	}
}
