/*
 * JSON-mapped threshold: Gson fills productId from id_product and fills thresholdLevel, kept as
 * text, from threshold_level.
 */
package com.lorlavio.sfa.datadefs;

import com.google.gson.annotations.SerializedName;

public class ProductThreshold {

    @SerializedName("id_product")
    public int productId;

    @SerializedName("threshold_level")
    public String thresholdLevel;
}
