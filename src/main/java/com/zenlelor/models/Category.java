package com.zenlelor.models;

/**
 * One merchant category; parent is the id of the category above it.
 */
public class Category {

    private long _id;
    private String catname;
    private long parent;

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public String getCatname() {
        return catname;
    }

    public void setCatname(String catname) {
        this.catname = catname;
    }

    public long getParent() {
        return parent;
    }

    public void setParent(long parent) {
        this.parent = parent;
    }
}
