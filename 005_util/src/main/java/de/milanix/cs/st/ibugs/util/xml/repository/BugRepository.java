package de.milanix.cs.st.ibugs.util.xml.repository;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * This class is used to manage the bugs located in the repository.
 */
public class BugRepository {


    /** Mapping from the bug id to its observed <code>Bug</code> object. */
    private HashMap<String, Bug> bugs;

    /**
     * Constructor that builds a BugRepository from a given Vector containing
     * the bugs.
     * 
     * @param bugs
     */
    public BugRepository(final Vector<Bug> bugs) {
        // A later bug with the same id replaces an earlier one, so the map can hold fewer entries
        // than the vector.
        this.bugs = new HashMap<String, Bug>();
        for (Bug bug : bugs) {
            this.bugs.put(bug.getBugId(), bug);
        }
    }

    /**
     * Creates an empty <code>BugRepository</code>.
     */
    public BugRepository() {
        bugs = new HashMap<String, Bug>();
    }

    /**
     * @return All bugs ordered by ascending transaction id.
     */
    public Vector<Bug> getBugsSortedByTransactionId() {
        // Builds a new vector on every call. Bugs with equal transaction ids keep the HashMap
        // iteration order, because the sort is stable.
        Vector<Bug> result = new Vector<Bug>();
        for (Bug bug : bugs.values()) {
            result.add(bug);
        }
        Collections.sort(result, Bug.TRANSACTIONCOMPARATOR);
        return result;
    }

    /**
     * @return A mapping from the ids of the bugs to the respective Bugs
     *         in this repository.
     */
    public Map<String, Bug> getBugs() {
        // Read-only view backed by the internal map.
        return Collections.unmodifiableMap(this.bugs);
    }

    /**
     * @param bugId
     *            The Id of the bug to check for.
     * @return <code>true</code> when the repository contains the given bug,
     *         <code>false</code> otherwise.
     */
    public boolean containsBug(final String bugId) {
        return bugs.containsKey(bugId);
    }

    /**
     * @param bugId
     *            The id of the bug to return.
     * @return The corresponding Bug object or <code>null</code> when the bug
     *         cannot be found.
     */
    public Bug getBug(final String bugId) {
        // With assertions disabled, an unknown id returns null.
        assert containsBug(bugId);
        return bugs.get(bugId);
    }

    /**
     * @param bugId
     *            the 'current' bug whose predecessor bugs should be retrieved
     * @return all bugs with a smaller position in the transaction id order
     */
    public Vector<Bug> getPredecessorBugs(final String bugId) {
        assert containsBug(bugId);
        // Sorts all bugs again on every call.
        Vector<Bug> bugs = getBugsSortedByTransactionId();
        int index = 0;
        for (Bug bug : bugs) {
            if (bug.getBugId().equals(bugId)) {
                break;
            }
            index++;
        }
        // For example, with sorted ids A, B, C and bugId C, the result is A, B. For an unknown id
        // with assertions off, index reaches the list size and every bug is returned.
        return new Vector<Bug>(bugs.subList(0, index));
    }

}
