package io.garvitor.betterenderchest.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Splits an owner's visible rows into chest windows. Up to six rows fit in one window with no
 * control row; above six, every page shows up to five storage rows with a control row under them.
 */
public final class StorageLayout {

    /**
     * Six rows is the largest chest window; a single page has no control row, so all six rows hold
     * items.
     */
    private static final int SINGLE_PAGE_MAX_ROWS = 6;
    /**
     * Five, which leaves the sixth window row for the controls.
     */
    private static final int STORAGE_ROWS_PER_PAGE = 5;

    private final List<Page> pages;

    private StorageLayout(List<Page> pages) {
        this.pages = pages;
    }

    /**
     * Rows are 1..54; for example 10 rows give two pages of five storage rows, and 7 rows give a
     * first page of five and a last page of two.
     */
    public static StorageLayout forRows(int rows) {
        // 54 rows is the largest count accepted; it gives 11 pages, ten of five rows and one of
        // four.
        if (rows < 1 || rows > 54) {
            throw new IllegalArgumentException("rows must be 1..54");
        }
        if (rows <= SINGLE_PAGE_MAX_ROWS) {
            // The single page is held in an unmodifiable list, as the paged layout is.
            return new StorageLayout(Collections.singletonList(new Page(0, 1, 0, rows)));
        }
        // Ceiling division: 7 rows give (7 + 4) / 5 = 2 pages.
        int pageCount = (rows + STORAGE_ROWS_PER_PAGE - 1) / STORAGE_ROWS_PER_PAGE;
        List<Page> pages = new ArrayList<>(pageCount);
        for (int index = 0; index < pageCount; index++) {
            int storageRows = Math.min(STORAGE_ROWS_PER_PAGE, rows - index * STORAGE_ROWS_PER_PAGE);
            // The offset counts slots in the owner's contents, not in the window; page 1 starts at
            // 1 * 5 * 9 = 45.
            pages.add(new Page(index, pageCount, index * STORAGE_ROWS_PER_PAGE * 9, storageRows));
        }
        return new StorageLayout(Collections.unmodifiableList(pages));
    }

    public int pageCount() {
        return pages.size();
    }

    public Page page(int index) {
        if (index < 0 || index >= pages.size()) {
            throw new IllegalArgumentException("page " + index + " is outside 0.." + (pages.size() - 1));
        }
        return pages.get(index);
    }

    /**
     * One chest window: its storage slots come first, then, on a paginated layout, the control row
     * with previous, page-info and next at its first, middle and last slot.
     */
    public static final class Page {

        private final int pageIndex;
        private final int pageCount;
        private final int storageOffset;
        private final int storageRows;

        private Page(int pageIndex, int pageCount, int storageOffset, int storageRows) {
            this.pageIndex = pageIndex;
            this.pageCount = pageCount;
            this.storageOffset = storageOffset;
            this.storageRows = storageRows;
        }

        public int pageIndex() {
            return pageIndex;
        }

        public int pageCount() {
            return pageCount;
        }

        public int storageOffset() {
            return storageOffset;
        }

        public int storageSlots() {
            return storageRows * 9;
        }

        public int inventoryRows() {
            // A paginated page adds one row for the controls, so a last page of two storage rows
            // shows a three-row window.
            return paginated() ? storageRows + 1 : storageRows;
        }

        public boolean paginated() {
            return pageCount > 1;
        }

        /** Negative when the page has no control row. */
        public int controlRowStart() {
            // The control row starts right after the storage slots, at 45 for five rows. On a
            // single page the three slot methods below give -1, 3 and 7, so they only mean
            // something when paginated() is true.
            return paginated() ? storageSlots() : -1;
        }

        public boolean hasPrevious() {
            return pageIndex > 0;
        }

        public boolean hasNext() {
            return pageIndex < pageCount - 1;
        }

        /**
         * Slots count from the top of the window: 45, 49 and 53 on a five-row page.
         */
        public int previousSlot() {
            return controlRowStart();
        }

        public int pageInfoSlot() {
            return controlRowStart() + 4;
        }

        public int nextSlot() {
            return controlRowStart() + 8;
        }
    }
}
