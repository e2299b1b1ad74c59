/*
 * Holds one list answer: the inherited status and message plus one summary row per prescription.
 * Each row carries the prescription's id, a user name and image, a date and a status. The full
 * record is fetched separately by id as a DetailModel.
 */
package com.welsavio.eprescription.models;

import java.util.ArrayList;

/**
 * A list of prescriptions, as GetUserPrescriptions and GetPharPrescriptions answer.
 */
public class PrescriptModels extends StatusModel {
    private ArrayList<Prescription> prescriptionList;

    /**
     * Returns the field itself, not a copy. The value is null when the answer has no list.
     */
    public ArrayList<Prescription> getPrescriptionList() {
        return prescriptionList;
    }

    public static class Prescription {
        private String prescriptionId;
        private String userName;
        private String userImage;
        private String date;
        private String status;

        public String getPrescriptionId() {
            return prescriptionId;
        }

        public String getUserName() {
            return userName;
        }

        public String getUserImage() {
            return userImage;
        }

        public String getDate() {
            return date;
        }

        public String getStatus() {
            return status;
        }
    }
}
