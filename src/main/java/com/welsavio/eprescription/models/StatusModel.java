package com.welsavio.eprescription.models;

/**
 * A server answer that carries only its status and message.
 */
public class StatusModel {
    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
