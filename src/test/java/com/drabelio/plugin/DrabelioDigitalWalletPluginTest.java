/*
 * Checks the DrabelioDigitalWallet plug-in end to end. Each test starts MainActivity through
 * BridgeCalls, sends the calls a web page would, and reads the resolved data or the reject
 * message. PaymentsClient's static card and failure decide the wallet's answers: tests set them
 * before the call they affect, and each test's end clears them.
 */
package com.drabelio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.wallet.PaymentsClient;
import com.mycompany.app.BridgeCalls;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DrabelioDigitalWalletPluginTest {
    private static final String PLUGIN = "DrabelioDigitalWallet";

    private BridgeCalls bridge;

    @Before
    public void startApp() {
        bridge = new BridgeCalls();
    }

    @After
    public void clearWallet() {
        // card and failure are static, so without this a card or failure would carry into the next
        // test.
        PaymentsClient.reset();
    }

    private void giveCard() throws Exception {
        // VISA must be among the networks the plug-in's request allows, or PaymentsClient finds no
        // card method and answers not ready or canceled.
        PaymentsClient.setCard("VISA", "4242", new JSONObject().put("name", "Ada Lovelace")
                .put("address1", "12 Main Street").put("locality", "London").put("administrativeArea", "LDN")
                .put("postalCode", "N1 9GU").put("countryCode", "GB").put("phoneNumber", "+441234567890"),
                "ada@example.com");
    }

    /**
     * On a device whose locale writes a decimal comma: the total is still sent as "12.50".
     */
    @Test
    @Config(qualifiers = "de")
    public void getDigitalWalletPaymentMethodAnswersTheCard() throws Exception {
        // productionEnvironment true makes PaymentsClient mark the token PRODUCTION.
        bridge.resolved(PLUGIN, "createGooglePay", new JSONObject().put("currency", "EUR")
                .put("gatewayMerchantId", "merchant-42").put("merchantName", "examplegateway")
                .put("productionEnvironment", true));
        giveCard();

        JSONObject method = bridge.resolved(PLUGIN, "getDigitalWalletPaymentMethod",
                new JSONObject().put("amount", 12.5)).getJSONObject("paymentMethod");
        // The token is itself a JSON string, built from the request's gateway parameters and
        // transactionInfo, so it is parsed a second time.
        JSONObject token = new JSONObject(method.getString("token"));
        assertEquals("examplegateway", token.getString("gateway"));
        assertEquals("merchant-42", token.getString("gatewayMerchantId"));
        // Under the de qualifier a locale-formatted 12.5 reads "12,50", so "12.50" shows the
        // amount is formatted without the device locale.
        assertEquals("12.50", token.getString("totalPrice"));
        assertEquals("EUR", token.getString("currencyCode"));
        assertEquals("PRODUCTION", token.getString("environment"));
        assertEquals("VISA", method.getString("cardType"));
        assertEquals("4242", method.getString("last4"));
        // PaymentsClient returns the address only when the request sets shippingAddressRequired,
        // and the email only with emailRequired, so these values also show that the plug-in asks
        // for both.
        assertEquals("Ada Lovelace", method.getString("billingName"));
        assertEquals("12 Main Street", method.getString("billingAddressStreet"));
        assertEquals("London", method.getString("billingAddressCity"));
        assertEquals("LDN", method.getString("billingAddressState"));
        assertEquals("N1 9GU", method.getString("billingPostalCode"));
        assertEquals("GB", method.getString("billingCountry"));
        assertEquals("GB", method.getString("billingISOCountryCode"));
        assertEquals("+441234567890", method.getString("shippingPhoneNumber"));
        assertEquals("ada@example.com", method.getString("shippingEmailAddress"));
        assertTrue(method.getBoolean("isDigitalWallet"));
        assertTrue(method.getBoolean("productionEnvironment"));
    }

    @Test
    public void isGooglePayAvailableOnlyWithACard() throws Exception {
        assertFalse(bridge.resolved(PLUGIN, "isGooglePayAvailable", new JSONObject()).getBoolean("available"));
        giveCard();
        assertTrue(bridge.resolved(PLUGIN, "isGooglePayAvailable", new JSONObject()).getBoolean("available"));
    }

    @Test
    public void paymentSheetCanceledOrFailedRejects() throws Exception {
        // With no card and no failure, the sheet's task is canceled and the activity gets
        // RESULT_CANCELED.
        assertEquals("User canceled payment",
                bridge.rejected(PLUGIN, "getDigitalWalletPaymentMethod", new JSONObject().put("amount", 1)));
        // loadPaymentData checks failure before the card, so a set failure decides the outcome.
        PaymentsClient.setFailure("card declined");
        assertEquals("Payment failed: card declined",
                bridge.rejected(PLUGIN, "getDigitalWalletPaymentMethod", new JSONObject().put("amount", 1)));
        // Replaces the earlier failure with one that is not an ApiException, so the activity gets
        // RESULT_INTERNAL_ERROR and no status.
        PaymentsClient.setInternalError();
        assertEquals("Payment failed: internal error",
                bridge.rejected(PLUGIN, "getDigitalWalletPaymentMethod", new JSONObject().put("amount", 1)));
    }
}
