/*
 * Indexes a screen's prepared answers. Answers without a secondary group id go into entriesByKey,
 * and the others go into entriesWithGroup and into a per-group list in groupedEntries. findByKey,
 * findGrouped, getGroupEntries and removeByKey reach the grouped answers, while the kind, id and
 * client-key searches and the entry lists only see entriesByKey. partitionEntries has the owning
 * screen split the ungrouped answers into primary, secondary and tertiary arrays; until it runs,
 * the array getters return null and getSecondaryAt fails. paramsByName holds choice options by
 * name for getParams.
 */
package app.reply;

import app.events3.ErrorLog;
import app.form3.FormAttributes;
import app.form4.ChoiceOption;
import app.index.Sorter;
import app.state.ScreenBase;
import app.util.StringUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ReplyStore
{
    private final ScreenBase owner;
    private final Hashtable settings;
    private final Hashtable entriesByKey = new Hashtable();
    private final Hashtable entriesWithGroup = new Hashtable();
    private final Hashtable groupedEntries = new Hashtable();
    private final Hashtable paramsByName = new Hashtable();
    /**
     * Set only by partitionEntries and null until then, like the two arrays below.
     */
    private PreparedAnswer[] primaryEntries;
    private PreparedAnswer[] secondaryEntries;
    private PreparedAnswer[] tertiaryEntries;

    public ReplyStore(ScreenBase owner, byte kind, Hashtable settings, ErrorLog errorLog)
    {
        this.owner = owner;
        this.settings = settings;
    }

    // Entries with a base code are kept apart and also indexed by that code.
    public void add(PreparedAnswer answer)
    {
        Hashtable target;
        // Whether the answer has a secondary group id decides the table; the answer's key is the
        // same in either.
        if (answer.getSecondaryGroupId() != null)
        {
            target = this.entriesWithGroup;
        }
        else
        {
            target = this.entriesByKey;
        }
        target.put(answer.getKey(), answer);
        // Grouped answers are also appended to the list of their group, which is created on first
        // use.
        if (target == this.entriesWithGroup)
        {
            Byte group = answer.getSecondaryGroupId();
            Vector members = (Vector) this.groupedEntries.get(group);
            if (members == null)
            {
                members = new Vector();
                this.groupedEntries.put(group, members);
            }
            members.add(answer);
        }
    }

    public PreparedAnswer findByKind(byte kind)
    {
        // Returns the first ungrouped answer of this kind in enumeration order, or null.
        Enumeration entries = this.entriesByKey.elements();
        while (entries.hasMoreElements())
        {
            PreparedAnswer answer = (PreparedAnswer) entries.nextElement();
            if (answer.getExtFlags() == kind)
            {
                return answer;
            }
        }
        return null;
    }

    public PreparedAnswer findByKey(String key)
    {
        PreparedAnswer answer;
        if (key != null)
        {
            // Ungrouped answers are tried first. A null key returns null without touching either
            // table, since Hashtable.get throws on a null key.
            answer = (PreparedAnswer) this.entriesByKey.get(key);
            if (answer == null)
            {
                answer = (PreparedAnswer) this.entriesWithGroup.get(key);
            }
        }
        else
        {
            answer = null;
        }
        return answer;
    }

    public PreparedAnswer findById(short answerId)
    {
        // Scans in sorted order, so the first match in the Sorter's order wins; grouped answers
        // are not searched.
        for (PreparedAnswer answer : this.getSortedEntries())
        {
            if (answer.getAnswerId() == answerId)
            {
                return answer;
            }
        }
        return null;
    }

    public PreparedAnswer findByIdAndKey(short answerId, String clientKey)
    {
        return this.findByKey(PreparedReply.makeKey(answerId, clientKey));
    }

    public PreparedAnswer[] findAllMatching(String clientKey)
    {
        Vector matches = new Vector();
        Enumeration entries = this.entriesByKey.elements();
        while (entries.hasMoreElements())
        {
            PreparedAnswer answer = (PreparedAnswer) entries.nextElement();
            if (StringUtil.equalsNullSafe(clientKey, answer.getClientKey()))
            {
                matches.add(answer);
            }
        }
        int size = matches.size();
        PreparedAnswer[] result = new PreparedAnswer[size];
        for (int index = 0; index < size; index++)
        {
            result[index] = (PreparedAnswer) matches.elementAt(index);
        }
        return result;
    }

    public Hashtable getEntriesByKey()
    {
        return this.entriesByKey;
    }

    public PreparedAnswer[] getAllEntries()
    {
        Vector all = new Vector();
        Enumeration entries = this.entriesByKey.elements();
        while (entries.hasMoreElements())
        {
            all.addElement(entries.nextElement());
        }
        return PreparedAnswer.toAnswerArray(all);
    }

    public Enumeration enumerateEntries()
    {
        return this.entriesByKey.elements();
    }

    public PreparedAnswer[] getSortedEntries()
    {
        PreparedAnswer[] answers = this.getAllEntries();
        // A fresh array is sorted, so the tables themselves keep their contents.
        Sorter.sortArray(answers);
        return answers;
    }

    public PreparedAnswer findGrouped(String key)
    {
        return (PreparedAnswer) this.entriesWithGroup.get(key);
    }

    public PreparedAnswer[] getGroupEntries(byte group)
    {
        Vector members = (Vector) this.groupedEntries.get(new Byte(group));
        return PreparedAnswer.toAnswerArray(members);
    }

    public PreparedAnswer getSecondaryAt(int index)
    {
        PreparedAnswer[] entries = this.secondaryEntries;
        // An index past the end returns null instead of throwing.
        if (index >= entries.length)
        {
            return null;
        }
        return entries[index];
    }

    public ChoiceOption[] getParams(int index)
    {
        PreparedAnswer answer = this.getSecondaryAt(index);
        // Options are looked up for the secondary answer at that index; for an index past the end,
        // the null answer is passed on as is.
        return FormAttributes.lookupOptions(answer, this.paramsByName);
    }

    public PreparedAnswer[] getSecondaryEntries()
    {
        return this.secondaryEntries;
    }

    public PreparedAnswer[] getTertiaryEntries()
    {
        return this.tertiaryEntries;
    }

    public PreparedAnswer[] getPrimaryEntries()
    {
        return this.primaryEntries;
    }

    public void partitionEntries()
    {
        Enumeration entries = this.entriesByKey.elements();
        // Only ungrouped answers are handed to the owner, and the result must hold at least three
        // arrays.
        PreparedAnswer[][] groups = this.owner.getGroupAnswers(entries);
        this.primaryEntries = groups[0];
        this.secondaryEntries = groups[1];
        this.tertiaryEntries = groups[2];
    }

    public void putParams(String name, ChoiceOption[] options)
    {
        this.paramsByName.put(name, options);
    }

    public void removeByKey(String key)
    {
        // A grouped answer is only looked for when no ungrouped answer had the key. It is also
        // taken out of its group list, so getGroupEntries no longer returns it.
        if (this.entriesByKey.remove(key) == null)
        {
            PreparedAnswer answer = (PreparedAnswer) this.entriesWithGroup.remove(key);
            if (answer != null)
            {
                Vector members = (Vector) this.groupedEntries.get(answer.getSecondaryGroupId());
                if (members != null)
                {
                    members.remove(answer);
                }
            }
        }
    }

    @Override
    public String toString()
    {
        return this.entriesByKey.toString();
    }

    public void removeByIdAndKey(short answerId, String clientKey)
    {
        // Builds the key with makeKey, the same way findByIdAndKey does.
        this.removeByKey(PreparedReply.makeKey(answerId, clientKey));
    }
}
