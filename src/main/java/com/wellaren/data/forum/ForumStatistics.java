package com.wellaren.data.forum;

/**
 * A forum's counts; each is null when the server leaves it out.
 */
public final class ForumStatistics {
    public Long totalThreads;
    public Long totalPosts;
    public Long totalMembers;
    public Long activeMembers;
    public Long totalOnline;
    public Long guestOnline;
}
