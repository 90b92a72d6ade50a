/*
 * Holds a screen's prepared replies keyed by PreparedReply.getKey, next to a settings table that
 * it only hands back. Lookups go by exact key, by answer id plus client key through makeKey, or by
 * answer id alone with a linear scan. Adding a reply with an existing key replaces the old one.
 */
package app.reply;

import java.util.Enumeration;
import java.util.Hashtable;

public class ReplyMap
{
    private final Hashtable entries = new Hashtable();
    private final Hashtable settings;

    public ReplyMap(Hashtable settings)
    {
        this.settings = settings;
    }

    public void add(PreparedReply reply)
    {
        this.entries.put(reply.getKey(), reply);
    }

    public Hashtable getEntries()
    {
        return this.entries;
    }

    public Enumeration enumerateEntries()
    {
        return this.entries.elements();
    }

    public Hashtable getSettings()
    {
        return this.settings;
    }

    public PreparedReply findByIdAndKey(short answerId, String clientKey)
    {
        return (PreparedReply) this.entries.get(PreparedReply.makeKey(answerId, clientKey));
    }

    public PreparedReply findById(short answerId)
    {
        // Returns the first reply with this id in enumeration order. Several replies can share an
        // id when their client keys differ.
        for (PreparedReply reply : this.toArray())
        {
            if (reply.getAnswerId() == answerId)
            {
                return reply;
            }
        }
        return null;
    }

    public PreparedReply findMatching(PreparedReply reply)
    {
        return this.findByIdAndKey(reply.getAnswerId(), reply.getClientKey());
    }

    public PreparedReply findByKey(String key)
    {
        return (PreparedReply) this.entries.get(key);
    }

    public String getFirstName()
    {
        Hashtable all = this.getEntries();
        if (!all.isEmpty())
        {
            // The first element follows the hashtable's enumeration order, not insertion order, so
            // with several entries it is not fixed which reply is used.
            return ((PreparedReply) all.elements().nextElement()).getReplyText();
        }
        return null;
    }

    public String getKey()
    {
        Hashtable all = this.getEntries();
        if (!all.isEmpty())
        {
            PreparedReply first = (PreparedReply) all.elements().nextElement();
            // Null when the map is empty or when that entry has no client key.
            if (first.getClientKey() != null)
            {
                return first.getClientKey();
            }
        }
        return null;
    }

    public PreparedReply[] toArray()
    {
        Enumeration enumeration = this.enumerateEntries();
        // The array is sized from the table before filling, so the table must not change during
        // the loop.
        PreparedReply[] result = new PreparedReply[this.entries.size()];
        int index = 0;
        while (enumeration.hasMoreElements())
        {
            result[index] = (PreparedReply) enumeration.nextElement();
            index++;
        }
        return result;
    }

    public boolean isNotEmpty()
    {
        return this.entries.size() > 0;
    }

    @Override
    public String toString()
    {
        return this.entries.values().toString();
    }

    public ReplyMap(Hashtable settings, PreparedReply[] replies)
    {
        this(settings);
        // A null or empty array leaves the map empty, and among replies with the same key the last
        // one is kept.
        if (replies != null && replies.length > 0)
        {
            for (PreparedReply reply : replies)
            {
                this.add(reply);
            }
        }
    }
}
