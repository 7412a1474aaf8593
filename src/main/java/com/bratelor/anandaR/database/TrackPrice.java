/*
 * Plain entity for one TRACK_PRICE row: a nullable Long id and the price as text, read and written
 * by TrackPriceDao through these accessors.
 */
package com.bratelor.anandaR.database;

/**
 * Entity mapped to table "TRACK_PRICE".
 */
public class TrackPrice {

    private Long id;
    private String price;

    public TrackPrice() {
    }

    public TrackPrice(Long id) {
        this.id = id;
    }

    public TrackPrice(Long id, String price) {
        this.id = id;
        this.price = price;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

}
