/*
 * Drives a visit's order screens through Robolectric against a backend server reseeded per test,
 * then checks what reaches the local database and the visit's order list. The static order helper
 * runs the add-order path in the sequence the screens need: first the header fields, then the
 * lines screen with its quantities and save, then the order's own save. One test uses it to check
 * the saved fields, the discounted totals on reopening and deletion. The other checks that a
 * missing required contact person stops a new order.
 */
package com.lorlavio.sfa.order;

import static com.lorlavio.sfa.DocumentJobsTest.answer;
import static com.lorlavio.sfa.DocumentJobsTest.openVisit;
import static com.lorlavio.sfa.DocumentJobsTest.qty;
import static com.lorlavio.sfa.DocumentJobsTest.reseed;
import static com.lorlavio.sfa.DocumentJobsTest.seedRow;
import static com.lorlavio.sfa.DocumentJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonParser;
import com.lorlavio.sfa.App;
import com.lorlavio.sfa.Host;
import com.lorlavio.sfa.MainActivity;
import com.lorlavio.sfa.R;
import com.lorlavio.sfa.VisitActivity;
import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.Order;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.backend.BackendServer;

/** Orders in a visit. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {
    private Host host;
    /**
     * Reassigned whenever a test reseeds, so tearDown stops the server the test last used.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = host.server;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** "Add order" in the visit: the first distributor, delivery today, notes and the first lines' quantities, saved. */
    public static void order(VisitActivity visit, String notes, int... quantities) {
        tap(visit.getWindow().getDecorView(), visit.getString(R.string.r2_add_order));
        Host.runForResult(visit, order -> {
            View screen = order.getWindow().getDecorView();
            ((Spinner) order.findViewById(R.id.orderSPDistributor)).setSelection(1);
            // The date field opens a picker dialog, and pressing its positive button keeps the
            // preset date, which the first test expects to be today.
            order.findViewById(R.id.orderETDeliveryDate).performClick();
            Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
            Host.type(screen, R.id.orderETNotes, notes);
            Host.click(screen, R.id.orderBTLines);
            Host.runForResult(order, lines -> {
                // Host.dialog() can be null when nothing has opened, hence the null check before
                // isShowing; with no dialog the helper goes straight to the quantities.
                if (Host.dialog() != null && Host.dialog().isShowing()) {
                    answer(DialogInterface.BUTTON_POSITIVE);   // discounts of mixed types are off
                }
                ListView list = lines.findViewById(R.id.orderListView);
                // Quantity i goes into list row i, so rows past the array's length are left as
                // they were.
                for (int i = 0; i < quantities.length; i++) {
                    qty(list, i, quantities[i]);
                }
                Host.click(lines.getWindow().getDecorView(), R.id.orderBTSave);
            });
            Host.click(screen, R.id.orderBTSave);
        });
    }

    @Test
    public void orderIsSavedWithTheTierDiscountListedByDistributorReopenedAndDeleted() throws Exception {
        // The two tiers for project 1 share one r_type, 2% from 100 and 5% from 500, so no
        // mixed-type dialog appears, and the project option makes the shop's contact person
        // required on orders.
        server = reseed(server, seed -> {
            seed.add("rabats", JsonParser.parseString("[{\"project\":1,\"level\":100,\"percent\":2,\"r_type\":1},"
                    + "{\"project\":1,\"level\":500,\"percent\":5,\"r_type\":1}]"));
            seedRow(seed, "projects", 1, 0).getAsJsonObject("options").addProperty("orderToShopContactPersonRequired", true);
        });
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        VisitActivity visit = openVisit(main, 701);
        tap(visit.getWindow().getDecorView(), visit.getString(R.string.r2_add_order));
        Host.runForResult(visit, order -> {
            // the shop's only e-mail and contact are offered and chosen; the distributor and delivery date are required
            assertTrue(Host.texts(order.getWindow().getDecorView()).contains("podlipa@sklep.example\nWyślij e-mail do sklepu\nOsoba kontaktowa\nMaria Lis"));
            Host.click(order.getWindow().getDecorView(), R.id.orderBTSave);
            assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains(order.getString(R.string.order_fill_required)));
            // Cancelling this first attempt is why the count check below expects exactly one
            // order.
            Host.click(order.getWindow().getDecorView(), R.id.orderBTCancel);
        });
        order(visit, "Dostawa po 8:00", 20, 20);   // 129.60 reaches the 2% tier

        DBAdapter db = App.getInstance().getDb();
        Order[] orders = db.getVisitOrders(1, 701);
        assertEquals(1, orders.length);
        // 501 is the distributor at spinner position 1, the one the order helper picks.
        assertEquals(501, orders[0].distributorId);
        // The shop field holds the e-mail address chosen on the order screen.
        assertEquals("podlipa@sklep.example", orders[0].shop);
        assertEquals("Maria Lis", orders[0].contactPerson);
        assertEquals(LocalDate.now().toString(), orders[0].deliveryDate);
        assertEquals("Dostawa po 8:00", orders[0].notes);
        // Each saved order adds a row here; a row's child 0 reopens the order and child 1 deletes
        // it, as the steps below use.
        ViewGroup list = visit.findViewById(R.id.visitOrdersGroupInnerLay);
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        assertTrue(Host.texts(row).contains("Hurtownia Mleczna Sp.j."));

        // read back: 20 milk and 20 yogurt at 2% off
        row.getChildAt(0).performClick();
        Host.runForResult(visit, order -> {
            String texts = Host.texts(order.getWindow().getDecorView());
            // The reopened order lists 127.00, 6.35 and 133.35, the last being the sum of the
            // first two.
            assertTrue(texts, texts.contains("Hurtownia Mleczna Sp.j.") && texts.contains("Dostawa po 8:00\n127.00\n6.35\n133.35"));
            order.onBackPressed();
        });

        ((ViewGroup) list.getChildAt(0)).getChildAt(1).performClick();
        // Deletion waits for the confirmation dialog, and both the database and the visit's list
        // are checked only after the positive answer.
        assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains(visit.getString(R.string.are_you_sure_delete_order)));
        assertEquals(0, db.getVisitOrders(1, 701).length);
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void orderWithoutTheShopsRequiredContactPersonIsRefused() throws Exception {
        // The contact person is required, yet the seeded row for location 701 has its
        // contact_person removed.
        server = reseed(server, seed -> {
            seedRow(seed, "projects", 1, 0).getAsJsonObject("options").addProperty("orderToShopContactPersonRequired", true);
            seedRow(seed, "localizations", 701, 1).remove("contact_person");
        });
        MainActivity main = Host.startLoggedIn(Host.USER, Host.PASSWORD);
        VisitActivity visit = openVisit(main, 701);
        tap(visit.getWindow().getDecorView(), visit.getString(R.string.r2_add_order));
        // The refusal shows as soon as the order screen opens, and confirming it leaves no order
        // saved for the visit.
        Host.runForResult(visit, order -> assertTrue(answer(DialogInterface.BUTTON_POSITIVE)
                .contains(order.getString(R.string.order_missing_contact_person))));
        assertEquals(0, App.getInstance().getDb().getVisitOrders(1, 701).length);
    }
}
