/*
 * Caches Reply objects by question number, loading them from the repository on demand, and queues
 * replies for deletion. Changes stay in memory until flush, which deletes the queued replies,
 * stores every cached one and empties the cache. updateReplies swaps cached replies from a given
 * question on for their invalidated copies and queues the originals for deletion.
 */
package app.reply;

import app.data.DataAccessManager;
import app.events3.EventOptions;
import app.synevel.Reply;
import app.util.DataUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ReplyCache
{
    private final Hashtable replies = new Hashtable();
    private final Vector deletedReplies = new Vector();
    private final EventOptions context;
    private final DataAccessManager repository;

    public ReplyCache(DataAccessManager repository, EventOptions context, ReplyCache source)
    {
        this.context = context;
        context.getClient();
        this.repository = repository;
        // The copy starts with the source's pending deletions and cached replies, so flushing it
        // writes the source's changes as well.
        DataUtils.addAllUnique(source.deletedReplies, this.deletedReplies);
        DataUtils.copyInto(source.replies, this.replies);
    }

    public ReplyCache(DataAccessManager repository, EventOptions context)
    {
        this.context = context;
        context.getClient();
        this.repository = repository;
    }

    public void markDeleted(Reply reply)
    {
        if (reply != null)
        {
            // Only replies the repository already holds are queued, since otherwise there is
            // nothing to delete.
            if (this.repository.hasStoredReply(reply))
            {
                this.deletedReplies.addElement(reply);
            }
            Short questionNum = new Short(reply.getQuestionNum());
            // This is an identity check: the cached entry is dropped only if it is this very
            // object, so a newer reply cached under the same number stays.
            if ((Reply) this.replies.get(questionNum) == reply)
            {
                this.replies.remove(questionNum);
            }
        }
    }

    public Reply fetchReply(short questionNum, byte[][] filters, boolean loadIfMissing)
    {
        Short key = new Short(questionNum);
        Reply reply = (Reply) this.replies.get(key);
        if (reply == null && loadIfMissing)
        {
            Reply[] stored = this.repository.getRepliesBy(questionNum, -1L, filters);
            // When no reply is stored, null is returned and nothing is cached, so the next call
            // queries again. With several results only the first is kept.
            if (stored.length == 0)
            {
                return null;
            }
            reply = stored[0];
            this.replies.put(key, reply);
        }
        logReply(reply, "fetchReplies");
        return reply;
    }

    public Enumeration getReplyKeys()
    {
        return DataUtils.copyEnumeration(this.replies.keys());
    }

    public void updateReplies(short fromQuestion, long timestamp)
    {
        // Keys are copied first because markDeleted and put change the table during the loop.
        Enumeration keys = DataUtils.copyEnumeration(this.replies.keys());
        while (keys.hasMoreElements())
        {
            Object key = keys.nextElement();
            Reply reply = (Reply) this.replies.get(key);
            if (reply.getQuestionCtn() >= fromQuestion)
            {
                Reply invalidated = reply.invalidate(timestamp);
                if (invalidated != null)
                {
                    // markDeleted removes the old entry from the table, then put inserts the
                    // invalidated copy under the same key.
                    this.markDeleted(reply);
                    this.replies.put(key, invalidated);
                }
            }
        }
    }

    private void storeReply(Reply reply)
    {
    }

    private final void logReply(Reply reply, String action)
    {
    }

    public void flush()
    {
        // Deletions run before stores. Clearing afterwards means the next fetchReply reloads from
        // the repository.
        this.repository.deleteReplies(this.deletedReplies);
        this.deletedReplies.removeAllElements();
        Enumeration entries = this.replies.elements();
        while (entries.hasMoreElements())
        {
            Reply reply = (Reply) entries.nextElement();
            this.repository.storeReply(reply);
        }
        this.replies.clear();
    }

    public void addReply(Reply reply)
    {
        short questionNum = reply.getQuestionNum();
        Short key = new Short(questionNum);
        validateReply(reply);
        storeReply(reply);
        // An existing reply for the same question is replaced without being queued for deletion.
        this.replies.put(key, reply);
    }

    @Override
    public String toString()
    {
        return "_replies=" + this.replies.size()
            + ", _deletedReplies=" + this.deletedReplies.size();
    }

    private void validateReply(Reply reply)
    {
    }
}
