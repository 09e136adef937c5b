package com.facebook.model;

/** Stand-in for the user of Facebook's SDK 3. */
public interface GraphUser {
	String getId();
}
