/*
 * Holds one chat thread as plain string fields: the two party ids, names and images, the thread
 * type, the creation and update times, the open-chat flags and the last messages. Either
 * constructor fills it, and the getters only read. s_time and r_time are set only by the
 * sixteen-argument constructor; with the fourteen-argument one they stay null.
 */
package com.welsavio.eprescription.Chatting.Pojo;

/**
 * One chat thread between a sender and a receiver, stored under "userchats" by its key. The
 * thread keeps the last message (r_message), when it was sent (updated_at, epoch milliseconds)
 * and whether each side has the chat open (s_status, r_status: "1" or "0").
 */
public class RecentChatBean {
    private String chat_id;
    private String sender_id;
    private String receiver_id;
    private String r_message;
    private String r_name;
    private String s_name;
    private String s_image;
    private String r_image;
    private String chat_type;
    private String created_at;
    private String updated_at;
    private String s_status;
    private String r_status;
    private String s_message;
    private String s_time;
    private String r_time;

    public RecentChatBean() {
    }

    /**
     * Copies the fourteen arguments into the same-named fields with no checks, in this order: ids,
     * r_message, the names, the images, chat_type, the two times, the two statuses and s_message.
     */
    public RecentChatBean(String chat_id, String sender_id, String receiver_id, String r_message, String r_name,
                          String s_name, String s_image, String r_image, String chat_type, String created_at,
                          String updated_at, String s_status, String r_status, String s_message) {
        this.chat_id = chat_id;
        this.sender_id = sender_id;
        this.receiver_id = receiver_id;
        this.r_message = r_message;
        this.r_name = r_name;
        this.s_name = s_name;
        this.s_image = s_image;
        this.r_image = r_image;
        this.chat_type = chat_type;
        this.created_at = created_at;
        this.updated_at = updated_at;
        this.s_status = s_status;
        this.r_status = r_status;
        this.s_message = s_message;
    }

    /**
     * Takes its arguments in a different order from the other constructor: created_at is fourth,
     * the images follow chat_type, and r_message is twelfth. The delegating call puts each one
     * into its proper slot, so a mix-up between the two orders would swap fields silently. s_time
     * and r_time are then set on top of that.
     */
    public RecentChatBean(String chat_id, String sender_id, String receiver_id, String created_at, String r_name,
                          String s_name, String chat_type, String s_image, String r_image, String s_status,
                          String r_status, String r_message, String s_message, String updated_at, String s_time,
                          String r_time) {
        this(chat_id, sender_id, receiver_id, r_message, r_name, s_name, s_image, r_image, chat_type, created_at,
                updated_at, s_status, r_status, s_message);
        this.s_time = s_time;
        this.r_time = r_time;
    }

    public String getSender_id() {
        return sender_id;
    }

    public String getReceiver_id() {
        return receiver_id;
    }

    public String getR_message() {
        return r_message;
    }

    public String getR_name() {
        return r_name;
    }

    public String getS_name() {
        return s_name;
    }

    public String getS_image() {
        return s_image;
    }

    public String getR_image() {
        return r_image;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public String getS_status() {
        return s_status;
    }

    public String getR_status() {
        return r_status;
    }
}
