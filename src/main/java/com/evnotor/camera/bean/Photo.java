/*
 * Holds one photo's file path and a delstate flag, which is false unless the constructor sets it.
 */
package com.evnotor.camera.bean;

/**
 * 照片
 */
public class Photo {
    public String filepath;
    public boolean delstate = false;

    public Photo(){};

    public Photo(String filepath,boolean delstate) {
        this.filepath = filepath;
        this.delstate = delstate;
    }

    @Override
    public String toString() {
        return "Photo [filepath=" + filepath + ", delstate="
                + delstate + "]";
    }
}
