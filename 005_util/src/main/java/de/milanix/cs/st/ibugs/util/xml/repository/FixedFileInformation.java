package de.milanix.cs.st.ibugs.util.xml.repository;

import java.io.Serializable;

/**
 * Information about a file that changed or was added while fixing a bug.
 */
public class FixedFileInformation implements Serializable {

    private static final long serialVersionUID = 5294752707160292583L;

    /**
     * State codes stored in state and compared by value in isAdded and isChanged.
     */
    public static int ST_CHANGED = 1;

    public static int ST_ADDED = 2;

    public static int ST_DELETED = 3;

    private String fileName;

    private int state;

    private String diff;


    /**
     * @param fileName
     *            The name of the fixed file.
     * @param state
     *            The state of the fixed file.
     */
    public FixedFileInformation(final String fileName, final int state) {
        // state is not validated. A value matching neither code makes both isAdded and isChanged
        // return false.
        this.fileName = fileName;
        this.state = state;
    }

    public static FixedFileInformation createDeletedFile(final String fileName) {
        return new FixedFileInformation(fileName, ST_DELETED);
    }

    public static FixedFileInformation createChangedFile(final String fileName) {
        return new FixedFileInformation(fileName, ST_CHANGED);
    }

    public static FixedFileInformation createAddedFile(final String fileName) {
        return new FixedFileInformation(fileName, ST_ADDED);
    }

    /**
     * @return The name of the fixed file.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @return The state of the fixed file.
     */
    public int getState() {
        return state;
    }

    /**
     * @return True, if this file was added, false otherwise.
     */
    public boolean isAdded() {
        if (state == ST_ADDED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return True, if this file was changed, false otherwise.
     */
    public boolean isChanged() {
        if (state == ST_CHANGED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The diff stays null until RepositoryParser sets it at the end of the file element.
     */
    public void setDiff(final String diff) {
        this.diff = diff;
    }

    public String getDiff() {
        return diff;
    }

}
