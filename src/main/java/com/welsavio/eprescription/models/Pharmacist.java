/*
 * Holds a pharmacist's id and name as two strings, with plain getters and setters. Both stay null
 * until they are set.
 */
package com.welsavio.eprescription.models;

public class Pharmacist {


    private String pharmacistId ;
    private String pharmacistName ;

    public String getPharmacistId() {
        return pharmacistId;
    }

    public String getPharmacistName() {
        return pharmacistName;
    }


    public void setPharmacistId(String pharmacistId) {
        this.pharmacistId = pharmacistId;
    }

    public void setPharmacistName(String pharmacistName) {
        this.pharmacistName = pharmacistName;
    }
}
