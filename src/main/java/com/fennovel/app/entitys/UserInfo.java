/*
 * Serializable profile of the signed-in user, with every field held as a string. BaseActivity
 * stores it in the saved-state bundle under "userinfos". googleMapKey defaults to "" so it is
 * non-null until set.
 */
package com.fennovel.app.entitys;

import java.io.Serializable;

public class UserInfo implements Serializable {

	public String id;
	public String account;
	public String orgId;
	public String headPicId;
	public String clientNbr;
	public String clientPwd;
	public String loginToken;
	public String name;
	public String email;
	public String phone;
	public String type;
	public String address;
	public String sex;
	public String birth;
	public String status;
	public String isExperience;
	public String enabledFlag;
	public String creationDate;
	public String updatedBy;
	public String displayFlag;
	public String plat;
	public String  googleMapKey = "";

}
