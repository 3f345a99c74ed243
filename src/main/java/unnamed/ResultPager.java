/*
 * Pages HistoryStore entries into a buffer of TextWrapper pages in store order. An empty buffer is
 * filled with the last 12 entries. loadNext otherwise appends every entry after the last page, and
 * loadPrevious prepends up to 12 entries before the first page. Each store access is bracketed by
 * onOpened and onClosed in a finally block. A separate results vector of Contact2 objects,
 * replaced by setResults, feeds getSingleText.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class ResultPager {
    private Vector results = new Vector(2);
    private final HistoryStore dataSource;  // data source
    private final Vector pageBuffer;  // buffer for pages

    public ResultPager(HistoryStore messageHistoryStore) {
        if (messageHistoryStore == null) {
            throw new IllegalArgumentException();
        } else {
            pageBuffer = new Vector(12);
            dataSource = messageHistoryStore;
        }
    }

    /**
     * Walks with getPreviousMessage from the last message, or from startIndex when lastPage is
     * false, inserting each page at the front so the buffer keeps forward order. It stops after 12
     * pages or when no previous entry exists, and returns the count; a store that is not open
     * gives 0. Example: entries indexed 0 to 29 with lastPage true insert 29 down to 18, returning
     * 12.
     */
    private int loadPages(int startIndex, boolean lastPage) {

        // Open message history
        int read = 0;

        try {
            dataSource.onOpened(); // Open
            if (dataSource.isOpen()) {

                // Read correct first item
                HistoryEntry msg;
                if (lastPage) {
                    msg = dataSource.getLastMessage();
                } else {
                    msg = dataSource.getMessage(startIndex);
                }

                if (msg != null) {
                    do {
                        insertPage(new TextWrapper(msg));

                        // Read next one
                        msg = dataSource.getPreviousMessage(msg.getIndex());
                        read++;

                    } while (msg != null && read < 12);
                }
            }
        } finally {
            dataSource.onClosed();
        }
        return read;
    }

    public final void loadNext() {
        synchronized (pageBuffer) {
            if (pageBuffer.size() == 0) {
                loadPages(-1, true);
                return;
            }
        }

        // Open message history
        try {
            dataSource.onOpened(); // Open
            if (dataSource.isOpen()) {

                // Read next item
                HistoryEntry msg = ((TextWrapper) pageBuffer.lastElement()).getMessage();
                msg = dataSource.getNextMessage(msg.getIndex());
                // Unlike loadPages, this loop has no 12-page limit; every later entry is appended.
                while (msg != null) {
                    addPage(new TextWrapper(msg));

                    // Read next one
                    msg = dataSource.getNextMessage(msg.getIndex());
                }
            }
        } finally {
            dataSource.onClosed();
        }
    }

    public final synchronized void setResults(Vector argResults) {
        results = argResults;
    }

    private synchronized void addPage(TextWrapper page) {
        pageBuffer.addElement(page);
    }

    private synchronized void insertPage(TextWrapper page) {
        pageBuffer.insertElementAt(page, 0);
    }

    private synchronized void clearPages() {
        pageBuffer.removeAllElements();
    }

    public final synchronized TextWrapper getPage(int index) {
        return (TextWrapper) pageBuffer.elementAt(index);
    }

    public final int size() {
        return pageBuffer.size();
    }

    public final Enumeration getResultElements() {
        return results.elements();
    }

    public final HistoryStore getDataSource() {
        return dataSource;
    }

    public final void close() {
        if (dataSource != null) {
            dataSource.delete();
            clearPages();
        }
    }

    public final String getSingleText() {
        synchronized (results) {
            if (results.size() == 1) {
                Contact2 contact = (Contact2) results.firstElement();
                return contact.getDisplayName();
            } else {
                return null;
            }
        }
    }

    public final boolean sameSource(ResultPager anotherHolder) {
        ResultPager other = anotherHolder;
        if (other.dataSource.getAccount().
                equalsIgnoreCase(dataSource.getAccount())) {
            return true;
        } else {
            return false;
        }
    }

    public final int loadPrevious() {
        int read = 0;
        // Needs a first page to step back from and fewer buffered pages than the store holds. With
        // pages 18 to 29 buffered, it starts at index 17 and adds 17 down to 6.
        if (pageBuffer.size() > 0 && pageBuffer.size() < dataSource.getCount()) {
            int index = ((TextWrapper) pageBuffer.elementAt(0)).getMessage().getIndex();
            index--;
            read = loadPages(index, false);
        }
        return read;
    }
}
