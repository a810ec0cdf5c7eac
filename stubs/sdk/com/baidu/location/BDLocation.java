// Stand-in for the Baidu location SDK (com.baidu.location.BDLocation): a located result. The
// setters (the SDK's own names) are for a test building a fix; a new one has no fix. Called
// members only.
package com.baidu.location;

import java.util.List;

public class BDLocation {

    public static final int TypeNetWorkLocation = 161;
    // The SDK's code when it finds no fix
    public static final int TypeCriteriaException = 62;

    private int locType = TypeCriteriaException;
    private Address address;
    private List poiList;
    private double latitude;
    private double longitude;
    private String addrStr;

    public int getLocType() {
        return locType;
    }

    public void setLocType(int locType) {
        this.locType = locType;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddr(Address address) {
        this.address = address;
    }

    public List getPoiList() {
        return poiList;
    }

    public void setPoiList(List poiList) {
        this.poiList = poiList;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public void setAddrStr(String addrStr) {
        this.addrStr = addrStr;
    }
}
