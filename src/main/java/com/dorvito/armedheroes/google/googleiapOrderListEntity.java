package com.dorvito.armedheroes.google;

// a Google Play order kept in the local store until the pay server has it
public class googleiapOrderListEntity {
	private String order;
	private String sin;
	private String orgin;
	private String iaptime;
	private String type;

	public String getorder() {
		return order;
	}

	public void setorder(String order) {
		this.order = order;
	}

	public String getsin() {
		return sin;
	}

	public void setsin(String sin) {
		this.sin = sin;
	}

	public String getorgin() {
		return orgin;
	}

	public void setorgin(String orgin) {
		this.orgin = orgin;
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
