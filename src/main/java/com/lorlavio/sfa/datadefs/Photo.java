/*
 * Photo record of path, description, ids, timestamp and optional position; one constructor sets
 * the ids and the other sets the camera flag.
 */
package com.lorlavio.sfa.datadefs;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * Photo
 * Photo class contains all info about photos
 */
public class Photo implements Serializable {
	public String path;
	public String description;
	public boolean fromCamera;
	public int photo_id;
	public int org_id;
	public String timestamp;
	/**
	 * Boxed Doubles default to null, so a missing position differs from a real 0.0.
	 */
	public Double latitude= null;
	public Double longitude= null;

	public int original;
	/**
	 * Transient, so Java serialization skips the bitmap and a deserialized Photo has it null.
	 */
	public transient Bitmap bitmap;

	public Photo(String path, String description, int photo_id, int org_id) {
		this.path= path;
		this.description= description;
		this.photo_id= photo_id;
		this.org_id= org_id;
	}

	public Photo(String path, String description, boolean fromCamera) {
		this.path= path;
		this.description= description;
		this.fromCamera= fromCamera;
	}

}
