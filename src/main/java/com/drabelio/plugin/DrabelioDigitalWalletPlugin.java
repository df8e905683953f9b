/*
 * Connects a Capacitor web layer to Google Pay on Android. createGooglePay stores the currency,
 * environment, gateway merchant id and merchant name on the instance. isGooglePayAvailable and
 * getDigitalWalletPaymentMethod read those fields, so createGooglePay should run first or the
 * defaults apply. Both methods build their JSON from getBaseRequest, which allows card payments on
 * four networks. getDigitalWalletPaymentMethod opens the payment sheet and parks the call in
 * savedCall; handleOnActivityResult later resolves it with token, card and shipping fields or
 * rejects it, then clears it.
 */
package com.drabelio.plugin;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import java.util.Locale;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * requestCodes registers LOAD_PAYMENT_DATA_REQUEST_CODE with Capacitor, so the activity result of
 * the payment sheet is delivered to handleOnActivityResult.
 */
@CapacitorPlugin(
        name = "DrabelioDigitalWallet",
        requestCodes = DrabelioDigitalWalletPlugin.LOAD_PAYMENT_DATA_REQUEST_CODE
)

public class DrabelioDigitalWalletPlugin extends Plugin {
    /**
     * Tags the payment-sheet request; handleOnActivityResult ignores results that carry any other
     * code.
     */
    static final int LOAD_PAYMENT_DATA_REQUEST_CODE = 991;
    private static final Logger logger = Logger.getLogger("DrabelioDigitalWalletPlugin");

    /**
     * These payment settings are filled only by createGooglePay. Until it runs, the other methods
     * use these defaults: an empty currency, the test environment and empty gateway values.
     */
    private String currency = "";
    private boolean productionEnvironment = false;
    private String gatewayMerchantId = "";
    private String merchantName = "";

    /**
     * Holds the getDigitalWalletPaymentMethod call that is waiting for the sheet's result. Only
     * one is held, so a second request replaces the first; handleOnActivityResult sets it back to
     * null.
     */
    private PluginCall savedCall;

    /**
     * Builds a fresh client on every call for the production or test environment. The
     * RuntimeException for a missing activity is caught by both public callers and turned into a
     * reject.
     */
    private PaymentsClient getPaymentsClient(boolean productionEnvironment) {
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            throw new RuntimeException("Activity is null");
        }

        return Wallet.getPaymentsClient(
                activity,
                new Wallet.WalletOptions.Builder().setEnvironment(
                    productionEnvironment 
                        ? WalletConstants.ENVIRONMENT_PRODUCTION 
                        : WalletConstants.ENVIRONMENT_TEST
                ).build()
        );
    }

    /**
     * Create a Google Pay API base request object with properties used in all requests.
     *
     * @return Google Pay API base request object.
     * @throws org.json.JSONException
     */
    private JSONObject getBaseRequest() throws JSONException {
        // Returns a new object each time, so getDigitalWalletPaymentMethod can add to it without
        // changing later readiness checks. allowedPaymentMethods always holds exactly one CARD
        // entry.
        return new JSONObject()
                .put("apiVersion", 2)
                .put("apiVersionMinor", 0)
                .put("allowedPaymentMethods", new JSONArray()
                        .put(new JSONObject()
                                .put("type", "CARD")
                                .put("parameters", new JSONObject()
                                        .put("allowedAuthMethods", new JSONArray()
                                                .put("PAN_ONLY")
                                                .put("CRYPTOGRAM_3DS")
                                        )
                                        .put("allowedCardNetworks",
                                                new JSONArray()
                                                        .put("AMEX")
                                                        .put("DISCOVER")
                                                        .put("MASTERCARD")
                                                        .put("VISA")
                                        )
                                )
                        ));
    }

    @PluginMethod
    public void isGooglePayAvailable(PluginCall call) {
        try {
            PaymentsClient paymentsClient = getPaymentsClient(productionEnvironment);
            JSONObject isReadyToPayJson = getBaseRequest();
            IsReadyToPayRequest readyToPayRequest =
                    IsReadyToPayRequest.fromJson(isReadyToPayJson.toString());
            // The readiness check runs asynchronously, so the call is resolved later from the
            // listener, not before this method returns.
            Task<Boolean> task = paymentsClient.isReadyToPay(readyToPayRequest);

            task.addOnCompleteListener(
                    (Task<Boolean> completedTask) -> {
                        JSObject result = new JSObject();
                        // isSuccessful is tested first, so getResult is read only from a
                        // successful task. A failed check resolves with available false rather
                        // than rejecting.
                        boolean available = completedTask.isSuccessful() && completedTask.getResult();
                        result.put("available", available);
                        call.resolve(result);
                    });
        } catch (RuntimeException e) {
            call.reject(e.getMessage());
        } catch (JSONException e) {
            call.reject("Error creating IsReadyToPayRequest: " + e.getMessage());
        }
    }

    @PluginMethod
    public void createGooglePay(PluginCall call) {
        // Each missing option falls back to a default: currency USD, the test environment, and an
        // empty merchant id and name. The values stay on the instance for later calls.
        this.currency = call.getString("currency", "USD");
        this.productionEnvironment = call.getBoolean("productionEnvironment", false);
        this.gatewayMerchantId = call.getString("gatewayMerchantId", "");
        this.merchantName = call.getString("merchantName", "");

        call.resolve();
    }

    @PluginMethod
    public void getDigitalWalletPaymentMethod(PluginCall call) {
        try {
            PaymentsClient paymentsClient = getPaymentsClient(productionEnvironment);
            // A missing amount becomes 0.0.
            float amount = call.getFloat("amount", 0.0F);

            JSONObject paymentDataRequest = getBaseRequest();
            JSONArray allowedPaymentMethods = paymentDataRequest.getJSONArray("allowedPaymentMethods");
            // Index 0 is the single CARD method from getBaseRequest, and the tokenization settings
            // are attached to it.
            JSONObject allowedPaymentMethod = allowedPaymentMethods.getJSONObject(0);
            allowedPaymentMethod.put("tokenizationSpecification", new JSONObject()
                    .put("type", "PAYMENT_GATEWAY")
                    .put("parameters", new JSONObject()
                            .put("gateway", merchantName)
                            .put("gatewayMerchantId", gatewayMerchantId)));

            // Shipping address, email and phone are requested so that handleOnActivityResult can
            // read shippingAddress and email from the result. totalPrice is formatted with
            // Locale.US and two decimals, so an amount of 12.5 becomes "12.50" with a dot
            // separator whatever the device locale.
            paymentDataRequest
                    .put("shippingAddressRequired", true)
                    .put("emailRequired", true)
                    .put("shippingAddressParameters", new JSONObject()
                            .put("phoneNumberRequired", true))
                    .put("transactionInfo", new JSONObject()
                            .put("totalPriceStatus", "FINAL")
                            .put("totalPrice", String.format(Locale.US, "%.2f", amount))
                            .put("currencyCode", currency));

            logger.info("paymentDataRequest: " + paymentDataRequest.toString());

            Task<PaymentData> task = paymentsClient
                    .loadPaymentData(PaymentDataRequest.fromJson(paymentDataRequest.toString()));


            // Opens the Google Pay sheet. The outcome arrives in handleOnActivityResult with
            // LOAD_PAYMENT_DATA_REQUEST_CODE.
            AutoResolveHelper.resolveTask(task, getActivity(), LOAD_PAYMENT_DATA_REQUEST_CODE);

            // Stored only after resolveTask returns without throwing. If building the request
            // throws, the call is rejected instead and savedCall keeps its previous value.
            savedCall = call;
        } catch (RuntimeException e) {
            call.reject(e.getMessage());
        } catch (JSONException e) {
            call.reject("Error creating PaymentDataRequest: " + e.getMessage());
        }
    }

    /**
     * @param requestCode request code of the requested action to show on UI.
     * @param resultCode  response code for the UI status.
     *                    <p>
     *                    resultCode is
     *                    {@link Activity#RESULT_OK} for Success
     *                    {@link Activity#RESULT_CANCELED} for when the user cancels
     *                    {@link AutoResolveHelper#RESULT_ERROR} for Error
     *                    {@link AutoResolveHelper#RESULT_INTERNAL_ERROR} for internal error
     * @param data        Result data, see {@link PaymentData#getFromIntent(Intent)}
     */
    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes pass through untouched and leave savedCall as it is.
        if (requestCode == LOAD_PAYMENT_DATA_REQUEST_CODE) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    PaymentData paymentData = PaymentData.getFromIntent(data);
                    // savedCall can be null when no payment request is pending.
                    if (paymentData != null && savedCall != null) {
                        try {
                            // Each of the three lookups parses toJson afresh. getJSONObject and
                            // getString throw JSONException when the key is absent, and that
                            // rejects the call in the catch below.
                            JSONObject paymentMethodData = new JSONObject(paymentData.toJson())
                                    .getJSONObject("paymentMethodData");

                            JSONObject shippingAddress = new JSONObject(paymentData.toJson())
                                    .getJSONObject("shippingAddress");

                            String email = new JSONObject(paymentData.toJson())
                                    .getString("email");

                            JSObject ret = new JSObject();

                            JSObject pm = new JSObject();
                            JSONObject tokenizationData =
                                    paymentMethodData.getJSONObject("tokenizationData");


                            // optString gives an empty string when the token is missing. Only
                            // paymentMethodData, tokenizationData, info, shippingAddress and email
                            // are mandatory.
                            pm.put("token", tokenizationData.optString("token", ""));

                            JSONObject info =
                                    paymentMethodData.getJSONObject("info");

                            pm.put("cardType", info.optString("cardNetwork", ""));
                            // last4 is filled from the cardDetails field as given.
                            pm.put("last4", info.optString("cardDetails", ""));
                            pm.put("isDigitalWallet", true);
                            // Reports the environment that was set by createGooglePay.
                            pm.put("productionEnvironment", this.productionEnvironment);

                            // Shipping address fields
                            pm.put("billingName", shippingAddress.optString("name", ""));
                            pm.put("billingSupplementarySubLocality", shippingAddress.optString("subLocality", ""));
                            pm.put("shippingEmailAddress", email);
                            pm.put("shippingPhoneNumber", shippingAddress.optString("phoneNumber", ""));
                            pm.put("billingAddressStreet", shippingAddress.optString("address1", ""));
                            pm.put("billingAddressCity", shippingAddress.optString("locality", ""));
                            pm.put("billingAddressState", shippingAddress.optString("administrativeArea", ""));
                            pm.put("billingPostalCode", shippingAddress.optString("postalCode", ""));
                            pm.put("billingCountry", shippingAddress.optString("countryCode", ""));
                            // countryCode feeds both billingCountry and billingISOCountryCode.
                            pm.put("billingISOCountryCode", shippingAddress.optString("countryCode", ""));
                            pm.put("paymentMethodTypeCard", "CARD");

                            ret.put("paymentMethod", pm);
                            savedCall.resolve(ret);
                        } catch (JSONException e) {
                            savedCall.reject("Failed to parse payment data: " + e.getMessage());
                        }
                    }
                    break;

                case Activity.RESULT_CANCELED:
                    // User canceled the operation
                    if (savedCall != null) {
                        savedCall.reject("User canceled payment");
                    }
                    break;

                case AutoResolveHelper.RESULT_ERROR:
                    // An error occurred
                    Status status = AutoResolveHelper.getStatusFromIntent(data);
                    if (savedCall != null) {
                        savedCall.reject("Payment failed: " + status.getStatusMessage());
                    }
                    break;

                case AutoResolveHelper.RESULT_INTERNAL_ERROR:
                    if (savedCall != null) {
                        savedCall.reject("Payment failed: internal error");
                    }
                    break;
            }
            // Runs after every branch, including result codes not listed above, so each pending
            // call is answered from here at most once.
            savedCall = null;  // Clear the reference
        }
    }
}
