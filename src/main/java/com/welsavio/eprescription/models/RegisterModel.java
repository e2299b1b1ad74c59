/*
 * Holds the login answer: status, message and a data record with the account's profile and session
 * token. The tests check that the name and userId stored here end up under the Utils keys in the
 * shared file.
 */
package com.welsavio.eprescription.models;

/**
 * The login answer: status, message and the signed-in profile.
 */
public class RegisterModel extends StatusModel {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String userId;
        private String name;
        private String email;
        private String phoneNumber;
        private String userImage;
        /**
         * This server-side type, not the choice on the login screen, decides which home activity
         * opens.
         */
        private String userType;
        private String dateOfBirth;
        private String address;
        /**
         * A later login to the same account issues a new token, and list requests that carry the
         * old one are refused.
         */
        private String loginToken;

        public String getUserId() {
            return userId;
        }

        public String getName() {
            return name;
        }

        public String getEmail() {
            return email;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public String getUserImage() {
            return userImage;
        }

        public String getUserType() {
            return userType;
        }

        public String getDateOfBirth() {
            return dateOfBirth;
        }

        public String getAddress() {
            return address;
        }

        public String getLoginToken() {
            return loginToken;
        }
    }
}
