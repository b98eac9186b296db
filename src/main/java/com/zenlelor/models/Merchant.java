/*
 * Plain holder for one merchant row, as returned by the database helper and read by the map and
 * its popup. It has no logic beyond getters and setters, and nothing checks or converts the values
 * it is given.
 */
package com.zenlelor.models;

/**
 * One merchant as stored in the merchants table, with the name of its category when read through
 * a join.
 */
public class Merchant {

    /**
     * The merchant id, for example 11 for Satoshi Grill in the test data; get_id and getId both
     * return it.
     */
    private long id;
    private String name;
    private String street;
    private String city;
    private String zip;
    private String country;
    private String description;
    private String phone;
    private String email;
    private String subcategory;
    private String categoryName;
    private String createdAt;
    private String updatedAt;
    /**
     * The category filters in DatabaseHelper select on this id, so changing it and saving moves
     * the merchant to another filter, as updateAndDeleteMerchant shows.
     */
    private long cat_id;
    private long subcat_id;
    /**
     * Floats keep about seven significant digits, so 47.3769 reads back within 0.00001. The map
     * widens lat and lon to double for LatLng.
     */
    private float lat;
    private float lon;
    private boolean active;
    /**
     * The setter changes only this object; DatabaseHelper.setFavouriteMerchant stores the flag, as
     * favouriteIsStoredAndCleared shows.
     */
    private boolean isFavourite;

    /**
     * Same value as getId.
     */
    public long get_id() {
        return id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSubcategory() {
        return subcategory;
    }

    public void setSubcategory(String subcategory) {
        this.subcategory = subcategory;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getCat_id() {
        return cat_id;
    }

    public void setCat_id(long cat_id) {
        this.cat_id = cat_id;
    }

    public long getSubcat_id() {
        return subcat_id;
    }

    public void setSubcat_id(long subcat_id) {
        this.subcat_id = subcat_id;
    }

    public float getLat() {
        return lat;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    public float getLon() {
        return lon;
    }

    public void setLon(float lon) {
        this.lon = lon;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean getIsFavourite() {
        return isFavourite;
    }

    public void setIsFavourite(boolean isFavourite) {
        this.isFavourite = isFavourite;
    }
}
