/*
 * Runs the app's Fees screens under Robolectric as a signed-in student and checks both the views
 * and what the Portal test server received and stored. The helpers chain together: dues opens the
 * due list from the drawer, and pay taps a category's Pay button and picks a gateway to reach the
 * Payment activity. checkMonths then ticks month rows there, and checkout runs the gateway's
 * CheckoutActivity and hands its result back to Payment. The checkout outcome follows the static
 * PayUmoneyFlowManager.nextStatus, which one test sets to SUCCESSFUL and the @After method puts
 * back to PG_REJECTED. txn reads the newest payment transaction from the Portal store.
 */
package com.obnomex.schoolediary;

import static com.obnomex.schoolediary.LeaveTest.fetch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.billdesk.sdk.PaymentOptions;
import com.obnomex.schoolediary.Activities.Payment;
import com.obnomex.schoolediary.Adapters.DueFeesAdapter;
import com.obnomex.schoolediary.Adapters.RvFeesAdapter;
import com.obnomex.schoolediary.BillDesk.BDStatus;
import com.obnomex.schoolediary.Fragments.DueFees;
import com.obnomex.schoolediary.Fragments.FeesPaid;
import com.payumoney.core.response.TransactionResponse.TransactionStatus;
import com.payumoney.sdkui.ui.utils.CheckoutActivity;
import com.payumoney.sdkui.ui.utils.PayUmoneyFlowManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import portal.Portal;

/** Fees: dues with optional items, paying through PayUmoney and BillDesk (stand-ins answer unpaid), the paid history and a receipt. */
public class FeesTest extends AppTest {

    /**
     * nextStatus is static, so the SUCCESSFUL value set by the paid-payment test would otherwise
     * still be in place for the tests run after it; resetting after each test makes every test
     * start from a rejected checkout.
     */
    @After
    public void gatewaysAnswerUnpaidAgain() {
        PayUmoneyFlowManager.nextStatus = TransactionStatus.PG_REJECTED;
    }

    @Test
    public void studentSeesDueFeesAndLeavesOutAnOptionalItem() throws Exception {
        // All figures are read from the first due category. With the optional item included, the
        // total shows 2100. Unticking it drops the item amount to 1200 and the total to 1800, a
        // difference of 300. The first sub-item's checkbox is disabled, so only optional items can
        // be left out.
        Activity home = signIn(STUDENT);
        RecyclerView rv = dues(home);
        View tuition = LeaveTest.row(rv, 0);
        List<String> t = texts(tuition);
        assertTrue(t.containsAll(Arrays.asList("Tuition Fee", "15600", "3000", "18000", "Computer Lab")));
        assertEquals("2100", text(tuition, R.id.totalFeesTv));
        RecyclerView items = tuition.findViewById(R.id.rvFeesSub);
        assertFalse(LeaveTest.row(items, 0).findViewById(R.id.nameCb).isEnabled());   // Tuition is not optional

        LeaveTest.row(items, 1).findViewById(R.id.nameCb).performClick();             // Computer Lab is left out
        // The new amount is polled rather than asserted at once, and row 0 is looked up again on
        // each poll, since the list may rebind its rows when the totals change.
        waitFor(() -> "1200".equals(text(LeaveTest.row(rv, 0), R.id.amtTv)));
        assertEquals("1800", text(LeaveTest.row(rv, 0), R.id.totalFeesTv));

        // Row 2 may lie outside the laid-out area, so the list is scrolled to it before its view
        // is read.
        rv.scrollToPosition(2);
        assertTrue(texts(LeaveTest.row(rv, 2)).contains("Transport"));
        assertEquals(View.GONE, LeaveTest.row(rv, 2).findViewById(R.id.btnPay).getVisibility());   // not payable online
    }

    @Test
    public void studentPaysMonthsThroughPayUmoneyAndTheStandInAnswersUnpaid() throws Exception {
        // With no month ticked, the due reads Rs. 0 and Next is refused with a toast before any
        // gateway detail is requested. Ticking the first two months gives Rs. 3600. After the
        // rejected checkout, the newest transaction still holds that amount, months "6" and "7"
        // and status pending; no payumoney-payment request goes out, and Payment stays open.
        Activity home = signIn(STUDENT);
        Activity pay = pay(home, dues(home), 0, 0);
        assertEquals("Rs. 0", text(pay, R.id.tvDue));
        pay.findViewById(R.id.btnNext).performClick();
        assertEquals("Please select month!", ShadowToast.getTextOfLatestToast());
        assertNull(Portal.sent("get-payment-gateway-detail"));

        checkMonths(pay, 0, 1);
        assertEquals("Rs. 3600", text(pay, R.id.tvDue));
        pay.findViewById(R.id.btnNext).performClick();
        checkout(pay);
        waitFor(() -> "Payment Failed!".equals(ShadowToast.getTextOfLatestToast()));

        Map<String, Object> txn = txn();
        assertEquals("3600", txn.get("amount"));
        assertEquals(Arrays.asList("6", "7"), txn.get("months"));
        assertEquals("pending", txn.get("status"));
        assertNull(Portal.sent("payumoney-payment"));
        assertFalse(pay.isFinishing());
    }

    @Test
    public void paymentMadePaidByTheTestIsRecordedAndTheDuesChange() throws Exception {
        // Leaving out the optional item before paying makes two months cost Rs. 3000 instead of
        // 3600, which is 600 less, or 300 per month. With the checkout set to SUCCESSFUL, Payment
        // shows the receipt toast and finishes. The stored transaction is then marked paid.
        Activity home = signIn(STUDENT);
        RecyclerView rv = dues(home);
        LeaveTest.row(row(rv, 0).findViewById(R.id.rvFeesSub), 1).findViewById(R.id.nameCb).performClick();   // Computer Lab left out
        Activity pay = pay(home, rv, 0, 0);
        checkMonths(pay, 0, 1);
        assertEquals("Rs. 3000", text(pay, R.id.tvDue));
        PayUmoneyFlowManager.nextStatus = TransactionStatus.SUCCESSFUL;
        pay.findViewById(R.id.btnNext).performClick();
        checkout(pay);
        waitFor(() -> "Payment received. Receipt GVS/R/0004".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pay.isFinishing());

        Map<String, Object> sent = Portal.sent("payumoney-payment");
        // The gateway's txnid sits two maps deep in the sent body, under form_data and then
        // gatewayResponse; it must equal the txnid of the stored transaction.
        assertEquals(txn().get("txnid"), ((Map<?, ?>) ((Map<?, ?>) sent.get("form_data")).get("gatewayResponse")).get("txnid"));
        assertEquals("paid", txn().get("status"));
        // June and July are paid and the previous due is cleared: 8 months of 1500 remain
        RecyclerView again = dues(home);
        // The due list is opened again after the payment, and its first row is polled until the
        // reduced figure appears.
        waitFor(() -> texts(LeaveTest.row(again, 0)).contains("12000"));
        // The paid history is read from the FeesPaid fragment, waiting for the new receipt number
        // before the amount is checked.
        FeesPaid paid = LeaveTest.shown(home, FeesPaid.class);
        waitFor(() -> texts(paid.getView()).contains("GVS/R/0004"));
        assertTrue(texts(paid.getView()).contains("Rs. 6000"));
    }

    @Test
    public void studentPaysAnnualChargesThroughBillDeskAndTheStandInAnswersCancelled() throws Exception {
        // Category 1 with gateway 1 takes the BillDesk path. One-time fees hide the month chooser,
        // and Next starts the SDK's PaymentOptions activity. The test builds that activity from
        // the started intent, then builds BDStatus from whatever PaymentOptions starts. It reads
        // the pipe-separated status text, whose leading fields are a fixed code, the stored txnid,
        // the amount 6800 and CANCELLED. The transaction stays pending.
        Activity home = signIn(STUDENT);
        Activity pay = pay(home, dues(home), 1, 1);
        assertEquals(View.GONE, pay.findViewById(R.id.llMonth).getVisibility());   // one-time fees: no months to choose
        assertEquals("Rs. 6800", text(pay, R.id.tvDue));
        pay.findViewById(R.id.btnNext).performClick();
        // Peeking leaves the intent queued, so getNextStartedActivity can take it on the next
        // line.
        waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        Intent sdk = shadowOf(pay).getNextStartedActivity();
        assertEquals(PaymentOptions.class.getName(), sdk.getComponent().getClassName());
        Activity options = Robolectric.buildActivity(PaymentOptions.class, sdk).setup().get();
        Activity status = Robolectric.buildActivity(BDStatus.class, shadowOf(options).getNextStartedActivity()).setup().visible().get();
        String shown = text(status, R.id.status);
        assertTrue(shown, shown.startsWith("GVSBD01|" + txn().get("txnid") + "|6800|CANCELLED"));
        assertEquals("pending", txn().get("status"));
        assertNull(Portal.sent("payumoney-payment"));
    }

    @Test
    public void studentSeesPaidFeeHistoryAndDownloadsAReceipt() throws Exception {
        // The paid list must hold two category cards. The first card's texts include the item
        // names, amounts, receipt numbers and the payment mode with its cheque number, all
        // gathered from that one row.
        Activity home = signIn(STUDENT);
        home.findViewById(R.id.btDrawerFees).performClick();
        FeesPaid paid = LeaveTest.shown(home, FeesPaid.class);
        RecyclerView rv = paid.getView().findViewById(R.id.rvFees);
        waitFor(() -> rv.getAdapter() instanceof RvFeesAdapter && rv.getAdapter().getItemCount() == 2);
        List<String> t = texts(LeaveTest.row(rv, 0));
        assertTrue(t.toString(), t.containsAll(Arrays.asList("Tuition Fee", "Rs. 3000", "GVS/R/0001", "08-04-2026", "GVS/R/0003",
                "Cheque [ Cheque 004512 ]", "Computer Lab", "Rs. 1500")));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecyclerView names = LeaveTest.row(row(rv, 0).findViewById(R.id.rvFeesSub), 0).findViewById(R.id.rvFeesName);
        // The receipt link is in the last row of the names list inside the first sub-item of the
        // first card. Tapping it must enqueue exactly one DownloadManager request and send a
        // fees-receipt-print request with the receipt id.
        LeaveTest.row(names, names.getAdapter().getItemCount() - 1).findViewById(R.id.tvDownloadReceipt).performClick();
        DownloadManager dm = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
        waitFor(() -> shadowOf(dm).getRequestCount() == 1);
        String url = shadowOf(shadowOf(dm).getRequest(0)).getUri().toString();
        assertEquals("9001", Portal.sent("fees-receipt-print").get("receiptId"));
        // The download URI is fetched through LeaveTest.fetch, and the body must be a PDF holding
        // the receipt number and its total.
        String pdf = fetch(url);
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("GVS/R/0001") && pdf.contains("Total: Rs. 1500"));
    }

    // ---- helpers ----

    /** Opens Fees from the drawer and waits for the due fees. */
    static RecyclerView dues(Activity home) {
        // Also used to reopen the list after a payment. It returns only when the adapter is a
        // DueFeesAdapter with at least one row, so an empty list, or any other adapter set
        // earlier, keeps it waiting.
        home.findViewById(R.id.btDrawerFees).performClick();
        advance(300);   // the drawer opens Fees after a short delay
        DueFees due = LeaveTest.shown(home, DueFees.class);
        RecyclerView rv = due.getView().findViewById(R.id.rvDueFees);
        waitFor(() -> rv.getAdapter() instanceof DueFeesAdapter && rv.getAdapter().getItemCount() > 0);
        return rv;
    }

    /** Taps Pay on a due category, picks a gateway in the chooser (OK without one is refused) and returns Payment. */
    static Activity pay(Activity home, RecyclerView rv, int category, int gateway) throws Exception {
        // Pay is tapped only after the latest dialog has closed, which is when the gateway list
        // has arrived, so the chooser opened next is the dialog read as d.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());   // the gateway list has come
        LeaveTest.row(rv, category).findViewById(R.id.btnPay).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Tapping OK before a gateway is picked must give a toast and keep the dialog open. The
        // gateway argument is a row position in rvSelectExams, 0 or 1 in these tests.
        d.findViewById(R.id.btOk).performClick();
        assertEquals("Please select a payment gateway!", ShadowToast.getTextOfLatestToast());
        LeaveTest.row(d.findViewById(R.id.rvSelectExams), gateway).findViewById(R.id.v).performClick();
        d.findViewById(R.id.btOk).performClick();
        // The activity started from home must be a Payment, or the helper fails.
        Activity pay = next(home);
        assertTrue(pay instanceof Payment);
        return pay;
    }

    /**
     * Taps the month checkbox of each given rvMonth row in turn; a row listed twice would be
     * ticked and then unticked again.
     */
    static void checkMonths(Activity pay, int... rows) {
        for (int i : rows) LeaveTest.row(pay.findViewById(R.id.rvMonth), i).findViewById(R.id.cbMonth).performClick();
    }

    /** Runs the gateway's checkout screen that Payment started and hands its result back to Payment. */
    static void checkout(Activity pay) {
        // Each poll looks at the head of the started-for-result queue and removes it when it is
        // some other activity. Repeated polls therefore drain earlier starts until the
        // CheckoutActivity intent is at the head, where it is left for the next line.
        waitFor(() -> {   // earlier starts are on the same record; skip to the checkout
            ShadowActivity.IntentForResult p = shadowOf(pay).peekNextStartedActivityForResult();
            if (p != null && !p.intent.getComponent().getClassName().equals(CheckoutActivity.class.getName())) shadowOf(pay).getNextStartedActivityForResult();
            return p != null && p.intent.getComponent().getClassName().equals(CheckoutActivity.class.getName());
        });
        // The checkout intent is taken off the queue, CheckoutActivity is built and set up from
        // it, and its result code and data are given to Payment with that same intent, as on a
        // real return.
        ShadowActivity.IntentForResult go = shadowOf(pay).getNextStartedActivityForResult();
        Activity checkout = Robolectric.buildActivity(CheckoutActivity.class, go.intent).setup().get();
        shadowOf(pay).receiveResult(go.intent, shadowOf(checkout).getResultCode(), shadowOf(checkout).getResultIntent());
    }

    /**
     * Returns the last entry of fees.transactions in the Portal store, cast without checks. An
     * empty list makes l.size() - 1 equal -1, and get throws IndexOutOfBoundsException.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> txn() {
        List<Object> l = (List<Object>) ((Map<String, Object>) Portal.store().get("fees")).get("transactions");
        return (Map<String, Object>) l.get(l.size() - 1);
    }

    /**
     * Reads an activity's TextView as a String; the cast fails if the id belongs to some other
     * view type.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

}
