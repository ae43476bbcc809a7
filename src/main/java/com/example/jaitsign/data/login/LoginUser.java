/*
 * Carries the Login answer, filled by Gson by field name. hos_logo, hos2 and ip also have setters,
 * so the client can replace them after login. Being Serializable, the object can be put into an
 * Intent or Bundle.
 */
package com.example.jaitsign.data.login;

import java.io.Serializable;

/**
 * The user the server's Login answers with.
 */
public class LoginUser implements Serializable {
    /**
     * Names must match the JSON keys exactly, since no mapping is declared.
     */
    private String idnumber;
    private String name;
    private String cst;
    private String hos_logo;
    private String hos2;
    private String updatelink;
    private String ip;

    public String getIdnumber() {
        return idnumber;
    }

    public String getName() {
        return name;
    }

    public String getcst() {
        return cst;
    }

    public String gethos_logo() {
        return hos_logo;
    }

    public void sethos_logo(String hos_logo) {
        this.hos_logo = hos_logo;
    }

    public String gethos2() {
        return hos2;
    }

    public void sethos2(String hos2) {
        this.hos2 = hos2;
    }

    public String getupdatelink() {
        return updatelink;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
