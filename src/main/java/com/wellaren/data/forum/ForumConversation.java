package com.wellaren.data.forum;

import java.util.List;

/**
 * A conversation of the signed-in member, with the names of its other members.
 */
public final class ForumConversation {
    public String title;
    public List<String> members;
}
