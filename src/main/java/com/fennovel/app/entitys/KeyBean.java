/*
 * Serializable pair of key strings, deskey and destracekey, set together by the constructor and
 * replaceable one at a time through the setters.
 */
package com.fennovel.app.entitys;

import java.io.Serializable;

public class KeyBean implements Serializable{
	private String deskey;  //DES加解密key
	private String destracekey;
	
	public KeyBean(String deskey,String destracekey){
		this.deskey=deskey;
		this.destracekey = destracekey;
	}


	public String getDeskey() {
		return deskey;
	}
	public void setDeskey(String deskey) {
		this.deskey = deskey;
	}
	public String getDestracekey() {
		return destracekey;
	}
	public void setDestracekey(String destracekey) {
		this.destracekey = destracekey;
	}
	
}
