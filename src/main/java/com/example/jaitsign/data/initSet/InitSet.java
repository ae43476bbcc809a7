/*
 * Holds the five code lists Gson fills from the InitSet answer. Each field starts as an empty
 * list, so a key absent from the answer still gives an empty list. Getters return the live lists,
 * so a caller's edits stay in this object.
 */
package com.example.jaitsign.data.initSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The code lists the server's InitSet answers with for the user's cst.
 */
public class InitSet {
    private List<CodeName> initdata = new ArrayList<>();
    private List<CodeName> deptcode = new ArrayList<>();
    private List<CodeName> wardcode = new ArrayList<>();
    private List<CodeName> doctorcode = new ArrayList<>();
    private List<CodeName> formcode = new ArrayList<>();

    public List<CodeName> getinitdata() {
        return initdata;
    }

    public List<CodeName> getDeptcode() {
        return deptcode;
    }

    public List<CodeName> getWardcode() {
        return wardcode;
    }

    public List<CodeName> getDoctorcode() {
        return doctorcode;
    }

    public List<CodeName> getFormcode() {
        return formcode;
    }
}
