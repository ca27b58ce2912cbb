/*
 * Gson maps the JSON keys id_localization_type and items onto these camel-case fields through
 * @SerializedName.
 */
package com.lorlavio.sfa.datadefs;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * LocalizationThresholds
 */
public class LocalizationThresholds {
	@SerializedName("id_localization_type")
	public int idLocalizationType;
	@SerializedName("items")
	public List<ProductThreshold> items;
}
