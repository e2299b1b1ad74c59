/*
 * Holds one chat message as nine string fields: the ids of the message, its thread, sender and
 * receiver, the text, an image, a type, a read flag and a creation time. The empty constructor
 * leaves every field null, and the getters only read.
 */
package com.welsavio.eprescription.Chatting.Pojo;

/**
 * One chat message, stored under "chats" by its message key.
 */
public class Chatbean {
    private String message_id;
    private String chat_id;
    private String sender_id;
    private String receiver_id;
    private String message;
    private String image;
    private String type;
    private String is_read;
    private String created_at;

    public Chatbean() {
    }

    /**
     * Copies the nine arguments into the same-named fields, in order and without checks, so a null
     * argument stays null.
     */
    public Chatbean(String message_id, String chat_id, String sender_id, String receiver_id, String message,
                    String image, String type, String is_read, String created_at) {
        this.message_id = message_id;
        this.chat_id = chat_id;
        this.sender_id = sender_id;
        this.receiver_id = receiver_id;
        this.message = message;
        this.image = image;
        this.type = type;
        this.is_read = is_read;
        this.created_at = created_at;
    }

    public String getChat_id() {
        return chat_id;
    }

    public String getSender_id() {
        return sender_id;
    }

    public String getReceiver_id() {
        return receiver_id;
    }

    public String getMessage() {
        return message;
    }

    public String getCreated_at() {
        return created_at;
    }
}
