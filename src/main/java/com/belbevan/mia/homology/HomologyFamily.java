/*
 * Lists the two spell families a homology shape can bind to, each with a string id.
 */
package com.belbevan.mia.homology;

public enum HomologyFamily {
    ISS("iss"),
    GOETY("goety");

    private final String id;

    HomologyFamily(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
