/*
 * Checks how a chest's storage rows are split into inventory pages. Up to six rows fit on one page
 * with no controls; a larger chest gets pages of five storage rows plus a control row, and a page
 * index outside the layout throws.
 */
package io.garvitor.betterenderchest.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StorageLayoutTest {

    @Test
    void upToSixRowsMakeOnePageWithoutControlRow() {
        // Six rows is the largest size that still fits in one 54-slot window, so no control row is
        // needed.
        StorageLayout layout = StorageLayout.forRows(6);
        StorageLayout.Page page = layout.page(0);
        assertEquals(1, layout.pageCount());
        assertEquals(6, page.inventoryRows());
        assertEquals(54, page.storageSlots());
        assertFalse(page.paginated());
        assertTrue(page.controlRowStart() < 0);
    }

    @Test
    void moreRowsMakePagesOfFiveStorageRowsAndAControlRow() {
        // Seven rows: page 0 takes five rows (45 slots) and adds its control row at slot 45, and
        // page 1 keeps the remaining two rows.
        StorageLayout layout = StorageLayout.forRows(7);
        assertEquals(2, layout.pageCount());

        StorageLayout.Page first = layout.page(0);
        assertEquals(6, first.inventoryRows());
        assertEquals(45, first.controlRowStart());
        assertFalse(first.hasPrevious());
        assertTrue(first.hasNext());
        assertEquals(53, first.nextSlot());
        // On the six-row window, next is the last slot (53) and the page info sits mid-row at 49,
        // between 45 and 53.
        assertEquals(49, first.pageInfoSlot());

        // The last page holds only the rows that are left.
        StorageLayout.Page last = layout.page(1);
        assertEquals(45, last.storageOffset());
        assertEquals(18, last.storageSlots());
        assertEquals(3, last.inventoryRows());
        // The last page has 2 storage rows (18 slots) plus its control row, so 3 rows, and
        // previous is the control row's first slot, 18.
        assertEquals(18, last.previousSlot());
        assertTrue(last.hasPrevious());
        assertFalse(last.hasNext());

        // With 54 rows at five per page, 10 full pages plus 4 rows left over gives 11 pages.
        assertEquals(11, StorageLayout.forRows(54).pageCount());
    }

    @Test
    void pageOutsideTheLayoutIsRejected() {
        // Ten rows make exactly two pages, so index 2 is the first one past the end.
        StorageLayout layout = StorageLayout.forRows(10);
        assertThrows(IllegalArgumentException.class, () -> layout.page(2));
        assertThrows(IllegalArgumentException.class, () -> layout.page(-1));
    }
}
