package com.wellaren.data.forum;

/**
 * A private message to the signed-in member.
 */
public final class ForumMessage {
    public String sender;
    public String text;
}
