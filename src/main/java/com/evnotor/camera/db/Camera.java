/*
 * A plain xUtils entity: the annotations map each field to a column of the camera table, and the
 * getters and setters are all the code. The database generates id on insert, so id has no setter
 * and reads 0 before the row is saved.
 */
package com.evnotor.camera.db;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * A camera row of the list, stored through xUtils (EvnotorApp.dbManager). is_default 1 marks a
 * WiFi camera, 3 the USB camera. CameraDao fills only name, url, ssid and password.
 */
@Table(name = "camera")
public class Camera {
    @Column(name = "id", isId = true, autoGen = true)
    private int id;

    @Column(name = "name")
    private String name;

    @Column(name = "url")
    private String url;

    @Column(name = "ssid")
    private String ssid;

    @Column(name = "password")
    private String password;

    /**
     * Picture shown for the row; "" when none was picked.
     */
    @Column(name = "path")
    public String path = "";

    /**
     * An int field reads 0 until setIs_default is called or a row is loaded, so 0 matches neither
     * kind named in the class comment.
     */
    @Column(name = "is_default")
    private int is_default;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getIs_default() {
        return is_default;
    }

    public void setIs_default(int is_default) {
        this.is_default = is_default;
    }
}
