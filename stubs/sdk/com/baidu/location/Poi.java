// Stand-in for the Baidu location SDK (com.baidu.location.Poi): a place near a fix. Called
// members only.
package com.baidu.location;

public class Poi {

    private String name;

    public Poi(String id, String name, double rank) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
