/*
 * Holds the server's full answer for one prescription. This is the inherited status and message
 * plus one nested record: the patient's and pharmacist's ids, names and images, the details
 * entered for the prescription, the pickup time, the notes, the status and three file slots.
 * Nothing here assigns a field, so a key missing from the answer leaves its getter returning null.
 */
package com.welsavio.eprescription.models;

/**
 * One prescription in full, as getPrescriptionsDetail answers.
 */
public class DetailModel extends StatusModel {
    /**
     * Null when the answer has no prescriptionDetail key.
     */
    private PrescriptionDetail prescriptionDetail;

    public PrescriptionDetail getPrescriptionDetail() {
        return prescriptionDetail;
    }

    public static class PrescriptionDetail {
        private String prescriptionId;
        private String userId;
        private String userName;
        private String userImage;
        private String pharmacistId;
        private String pharmacistName;
        private String pharmacistImage;
        /**
         * The name typed on the prescription. It is kept apart from userName, the account's own
         * name.
         */
        private String fullName;
        private String address;
        private String dob;
        private String phoneNumber;
        private String mrn;
        /**
         * May be empty. The tests send an empty healthCard and expect the detail screen to show
         * None.
         */
        private String healthCard;
        private String pickupTime;
        private String extraInfo;
        private String status;
        /**
         * Three fixed slots rather than a list. With one file sent, the tests expect the detail
         * screen to hide the second slot's row.
         */
        private String file1;
        private String file2;
        private String file3;

        public String getPrescriptionId() {
            return prescriptionId;
        }

        public String getUserId() {
            return userId;
        }

        public String getUserName() {
            return userName;
        }

        public String getUserImage() {
            return userImage;
        }

        public String getPharmacistId() {
            return pharmacistId;
        }

        public String getPharmacistName() {
            return pharmacistName;
        }

        public String getPharmacistImage() {
            return pharmacistImage;
        }

        public String getFullName() {
            return fullName;
        }

        public String getAddress() {
            return address;
        }

        public String getDob() {
            return dob;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public String getMrn() {
            return mrn;
        }

        public String getHealthCard() {
            return healthCard;
        }

        public String getPickupTime() {
            return pickupTime;
        }

        public String getExtraInfo() {
            return extraInfo;
        }

        public String getStatus() {
            return status;
        }

        public String getFile1() {
            return file1;
        }

        public String getFile2() {
            return file2;
        }

        public String getFile3() {
            return file3;
        }
    }
}
