package com.dorvito.armedheroes.google;

// a Google Play order kept in the local store until the pay server has it
public class googleiapOrderListEntity {
	private String order;
	private String sign;
	private String origin;
	private String iaptime;
	private String type;

	public String getorder() {
		return order;
	}

	public void setorder(String order) {
		this.order = order;
	}

	public String getsign() {
		return sign;
	}

	public void setsign(String sign) {
		this.sign = sign;
	}

	public String getorigin() {
		return origin;
	}

	public void setorigin(String origin) {
		this.origin = origin;
	}

	public String getiaptime() {
		return iaptime;
	}

	public void setiaptime(String iaptime) {
		this.iaptime = iaptime;
	}

	public void setType(String type) {
		this.type = type;
	}
}
