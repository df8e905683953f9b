// Stand-in for the Google Pay API, which no registry here serves, and a payment service: it
// answers unpaid (not ready to pay, the payment sheet canceled) unless a test's own call gives it
// the user's card or a failure for the sheet to end with.
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentsClient {
    private static JSONObject card;
    private static Exception failure;

    private final int environment;

    PaymentsClient(int environment) {
        this.environment = environment;
    }

    /**
     * A test's own call: the user has this card, which the payment sheet then hands back.
     */
    public static void setCard(String network, String details, JSONObject shippingAddress, String email) {
        try {
            card = new JSONObject()
                    .put("network", network)
                    .put("details", details)
                    .put("shippingAddress", shippingAddress)
                    .put("email", email);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A test's own call: the payment sheet ends with a failure status carrying this message.
     */
    public static void setFailure(String message) {
        failure = new ApiException(new Status(CommonStatusCodes.ERROR, message));
    }

    /**
     * A test's own call: the payment sheet ends with an internal error, which carries no status.
     */
    public static void setInternalError() {
        failure = new IllegalStateException("internal error");
    }

    public static void reset() {
        card = null;
        failure = null;
    }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        // Answers at once from the card a test set, not from the device as Google Pay does.
        return Tasks.forResult(cardMethod(request.json) != null);
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        if (failure != null) {
            return Tasks.forException(failure);
        }
        JSONObject method = cardMethod(request.json);
        if (method == null) {
            // No card the request allows: the user can only close the sheet.
            return Tasks.forCanceled();
        }
        try {
            return Tasks.forResult(new PaymentData(paymentData(request.json, method).toString()));
        } catch (JSONException e) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, e.getMessage())));
        }
    }

    /**
     * The request's CARD payment method when the user's card is of a network it allows, else null.
     */
    private static JSONObject cardMethod(JSONObject request) {
        JSONArray methods = request.optJSONArray("allowedPaymentMethods");
        if (card == null || methods == null) {
            return null;
        }
        for (int i = 0; i < methods.length(); i++) {
            JSONObject method = methods.optJSONObject(i);
            if (method == null || !"CARD".equals(method.optString("type"))) {
                continue;
            }
            JSONObject parameters = method.optJSONObject("parameters");
            JSONArray networks = parameters == null ? null : parameters.optJSONArray("allowedCardNetworks");
            for (int j = 0; networks != null && j < networks.length(); j++) {
                if (card.optString("network").equals(networks.optString(j))) {
                    return method;
                }
            }
        }
        return null;
    }

    private JSONObject paymentData(JSONObject request, JSONObject method) throws JSONException {
        JSONObject tokenization = method.getJSONObject("tokenizationSpecification");
        JSONObject gateway = tokenization.getJSONObject("parameters");
        JSONObject transaction = request.getJSONObject("transactionInfo");
        // The token only echoes the gateway settings and the amount, unlike a real gateway token.
        JSONObject token = new JSONObject()
                .put("environment", environment == WalletConstants.ENVIRONMENT_PRODUCTION ? "PRODUCTION" : "TEST")
                .put("gateway", gateway.getString("gateway"))
                .put("gatewayMerchantId", gateway.getString("gatewayMerchantId"))
                .put("totalPrice", transaction.getString("totalPrice"))
                .put("currencyCode", transaction.getString("currencyCode"));
        JSONObject data = new JSONObject()
                .put("apiVersion", request.optInt("apiVersion"))
                .put("apiVersionMinor", request.optInt("apiVersionMinor"))
                .put("paymentMethodData", new JSONObject()
                        .put("type", "CARD")
                        .put("info", new JSONObject()
                                .put("cardNetwork", card.getString("network"))
                                .put("cardDetails", card.getString("details")))
                        .put("tokenizationData", new JSONObject()
                                .put("type", tokenization.getString("type"))
                                .put("token", token.toString())));
        if (request.optBoolean("shippingAddressRequired")) {
            data.put("shippingAddress", card.getJSONObject("shippingAddress"));
        }
        if (request.optBoolean("emailRequired")) {
            data.put("email", card.getString("email"));
        }
        return data;
    }
}
