/*
 * Immutable apart from xirr, which can be set after construction. The three-argument constructor
 * leaves investedVal null and assetPerc at 0.
 */
package com.fenvora.finnsys.model;

/**
 * Value held in one asset class. Sorted largest value first.
 */
public class AssetBean implements Comparable<AssetBean> {
    private String assetName;
    private Double value;
    private Double investedVal;
    /**
     * A primitive, so it stays 0 when built with the three-argument constructor.
     */
    private double assetPerc;
    private String xirr;

    public AssetBean(String assetName, Double value, String xirr) {
        this.assetName = assetName;
        this.value = value;
        this.xirr = xirr;
    }

    public AssetBean(String assetName, Double value, Double investedVal, double assetPerc, String xirr) {
        this(assetName, value, xirr);
        this.investedVal = investedVal;
        this.assetPerc = assetPerc;
    }

    public String getAssetName() {
        return assetName;
    }

    public Double getValue() {
        return value;
    }

    public Double getInvestedVal() {
        return investedVal;
    }

    public double getAssetPerc() {
        return assetPerc;
    }

    public String getXirr() {
        return xirr;
    }

    public void setXirr(String xirr) {
        this.xirr = xirr;
    }

    @Override
    public int compareTo(AssetBean other) {
        // The arguments are reversed to sort in descending order. With this.value 5.0 and
        // other.value 9.0, Double.compare(9.0, 5.0) returns 1, so 9.0 sorts first. Both values
        // must be non-null, as unboxing null throws NullPointerException.
        return Double.compare(other.value, value);
    }
}
