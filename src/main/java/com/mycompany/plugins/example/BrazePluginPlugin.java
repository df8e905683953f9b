/*
 * Exposes Braze SDK user, event and purchase tracking to a Capacitor web layer. initialize must be
 * called first. It stores the application context and configures Braze from the call's key and
 * endpoint plus the android block of the plugin config. It then registers the in-app message
 * manager and, on the first run only, lifecycle callbacks. Every tracking method must pass
 * isPluginReady, which rejects the call until that setup has finished, and reaches the SDK through
 * getBrazeInstance. Most writes end with requestImmediateDataFlush.
 */
package com.mycompany.plugins.example;

import android.content.Context;
import android.util.Log;

import com.braze.Braze;
import com.braze.BrazeActivityLifecycleCallbackListener;
import com.braze.BrazeUser;
import com.braze.configuration.BrazeConfig;
import com.braze.enums.Month;
import com.braze.enums.NotificationSubscriptionType;
import com.braze.events.FeedUpdatedEvent;
import com.braze.events.IEventSubscriber;
import com.braze.models.outgoing.AttributionData;
import com.braze.models.outgoing.BrazeProperties;
import com.braze.ui.inappmessage.BrazeInAppMessageManager;
import com.braze.ui.inappmessage.InAppMessageOperation;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "BrazePlugin")
public class BrazePluginPlugin extends Plugin {
    /**
     * Used only by echo.
     */
    private BrazePlugin implementation = new BrazePlugin();

    /**
     * Null until loadPlugin runs; isPluginReady rejects calls while it is null.
     */
    private Context applicationContext;
    /**
     * Set by loadPlugin. It gates every tracking method through isPluginReady and stops the
     * lifecycle callbacks from being registered twice.
     */
    private boolean pluginInitializationFinished = false;
    private boolean disableAutoStartSessions = false;

    private Map<String, IEventSubscriber<FeedUpdatedEvent>> feedSubscriberMap = new ConcurrentHashMap<>();

    private InAppMessageOperation inAppMessageDisplayOperation = InAppMessageOperation.DISPLAY_NOW;

    private void loadPlugin(String apiKey, String apiEndpoint) {
        Log.d("BrazePlugin", "Plugin initialized with apiEndpoint: " + apiEndpoint);

        // Uses the application context, which lives as long as the process rather than the
        // activity. It must be set before configureFromCapacitorPreferences, which passes it to
        // Braze.configure.
        applicationContext = getActivity().getApplicationContext();

        try {
            // Because the catch covers any Exception, a failed configuration is only logged. The
            // steps below still run and pluginInitializationFinished still becomes true.
            configureFromCapacitorPreferences(apiKey, apiEndpoint);
        } catch (Exception e) {
            Log.d("Config", "pluginInitialize: " + e.getMessage());
        }

        BrazeInAppMessageManager inAppMessageManager = BrazeInAppMessageManager.getInstance();
        inAppMessageManager.registerInAppMessageManager(getActivity());

        // The flag is checked before it is set below, so this branch is taken only on the first
        // run.
        if (!pluginInitializationFinished) {
            getActivity().registerActivityLifecycleCallbacks(new BrazeActivityLifecycleCallbackListener());
        }

        // Mark plugin initialization as finished
        pluginInitializationFinished = true;
    }

    /**
     * Reads the "android" object, if any, from the Capacitor plugin config. An empty string for
     * any setting counts as unset, so the builder keeps its own value for that setting.
     */
    private void configureFromCapacitorPreferences(String apiKey, String apiEndpoint) throws JSONException {
        // Get preferences from Capacitor config
        JSONObject androidConfig = getConfig().getObject("android");
        // getObject gives null when the config has no android block. An empty object lets the
        // optString defaults below apply.
        if (androidConfig == null) androidConfig = new JSONObject();
        String defaultNotificationChannelName = androidConfig.optString("com_braze_default_notification_channel_name", "Braze Push");
        String defaultNotificationChannelDescription = androidConfig.optString("com_braze_default_notification_channel_description", "Braze Push Notification");
        // The sender id defaults to empty, so the sender id key is set only when the config
        // supplies one.
        String androidFcmSenderId = androidConfig.optString("com_braze_android_fcm_sender_id", "");

        // Create Braze configuration
        BrazeConfig.Builder configBuilder = new BrazeConfig.Builder();

        // A missing or empty key is only logged; configuration still goes ahead without an API
        // key.
        if (apiKey == null || apiKey.isEmpty()) {
            Log.w("BrazePlugin", "Invalid Braze API key. API key field not set.");
        }
        else {
            configBuilder.setApiKey(apiKey);
        }

        if (defaultNotificationChannelName != null && !defaultNotificationChannelName.isEmpty()) {
            configBuilder.setDefaultNotificationChannelName(defaultNotificationChannelName);
        }

        if (defaultNotificationChannelDescription != null && !defaultNotificationChannelDescription.isEmpty()) {
            configBuilder.setDefaultNotificationChannelDescription(defaultNotificationChannelDescription);
        }

        configBuilder.setPushDeepLinkBackStackActivityEnabled(true);
        // The back stack for push deep links is built on the hosting activity's class.
        configBuilder.setPushDeepLinkBackStackActivityClass(getActivity().getClass());
        configBuilder.setIsFirebaseCloudMessagingRegistrationEnabled(true);
        configBuilder.setInAppMessageTestPushEagerDisplayEnabled(true);
        configBuilder.setHandlePushDeepLinksAutomatically(true);

        if (androidFcmSenderId != null && !androidFcmSenderId.isEmpty()) {
            configBuilder.setFirebaseCloudMessagingSenderIdKey(androidFcmSenderId);
        }

        if (apiEndpoint != null && !apiEndpoint.isEmpty()) {
            configBuilder.setCustomEndpoint(apiEndpoint);
        }

        // Configure Braze with the built configuration
        Braze.configure(applicationContext, configBuilder.build());
    }

    private Braze getBrazeInstance() {
        return Braze.getInstance(applicationContext);
    }

    private boolean isPluginReady(PluginCall call) {
        // Both conditions are checked; either one alone makes the call reject and the caller
        // return early.
        if (!pluginInitializationFinished || applicationContext == null) {
            call.reject("Braze plugin not initialized. Call initialize() before using this method.");
            return false;
        }
        return true;
    }

    private NotificationSubscriptionType getSubscriptionType(String subscriptionType) {
        // Lower-casing makes "OPTED_IN" and "opted_in" match. Any other string, including
        // "subscribed", maps to SUBSCRIBED. The callers pass only non-null values.
        switch (subscriptionType.toLowerCase()) {
            case "unsubscribed":
                return NotificationSubscriptionType.UNSUBSCRIBED;
            case "opted_in":
                return NotificationSubscriptionType.OPTED_IN;
            default:
                return NotificationSubscriptionType.SUBSCRIBED;
        }
    }

    @PluginMethod
    public void echo(PluginCall call) {
        String value = call.getString("value");

        JSObject ret = new JSObject();
        ret.put("value", implementation.echo(value));
        call.resolve(ret);
    }

    /**
     * Resolves even if configuration failed, since loadPlugin only logs those errors. Each call
     * runs loadPlugin again, but only the first registers the lifecycle callbacks.
     */
    @PluginMethod
    public void initialize(PluginCall call) {
        String apiKey = call.getString("apiKey");
        String apiEndpoint = call.getString("apiEndpoint");

        loadPlugin(apiKey, apiEndpoint);
        call.resolve();
    }

    @PluginMethod
    public void changeUser(PluginCall call) {
        if (!isPluginReady(call)) return;

        String userId = call.getString("userId");
        String sdkAuthenticationToken = call.getString("sdkAuthenticationToken");

        // userId is required, but the authentication token is optional and picks the two-argument
        // overload when present.
        if (userId == null) {
            call.reject("userId is required");
            return;
        }

        Braze braze = getBrazeInstance();

        if (sdkAuthenticationToken != null) {
            braze.changeUser(userId, sdkAuthenticationToken);
        } else {
            braze.changeUser(userId);
        }

        // Every user change sets the new current user's push subscription to SUBSCRIBED.
        braze.getCurrentUser().setPushNotificationSubscriptionType(NotificationSubscriptionType.SUBSCRIBED);
        braze.requestImmediateDataFlush();

        call.resolve();
    }

    @PluginMethod
    public void getUserId(PluginCall call) {
        if (!isPluginReady(call)) return;

        String userId = getBrazeInstance().getCurrentUser().getUserId();

        // Both a null id and an empty id are reported to the caller as null.
        if (userId == null || userId.isEmpty()) {
            JSObject result = new JSObject();
            // JSONObject.NULL keeps the key: put drops a key whose value is plain null.
            result.put("userId", JSONObject.NULL);
            call.resolve(result);
        } else {
            JSObject result = new JSObject();
            result.put("userId", userId);
            call.resolve(result);
        }
    }

    @PluginMethod
    public void logCustomEvent(PluginCall call) throws JSONException {
        if (!isPluginReady(call)) return;

        String eventName = call.getString("eventName");
        JSObject eventProperties = call.getObject("eventProperties");


        if (eventName == null) {
            call.reject("eventName is required");
            return;
        }

        Braze braze = getBrazeInstance();

        if (eventProperties != null) {
            BrazeProperties brazeProperties = new BrazeProperties();
            // Copies each top-level key into BrazeProperties. Nested objects are passed to
            // addProperty as they are.
            Iterator<String> keys = eventProperties.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                brazeProperties.addProperty(key, eventProperties.get(key));
            }
            braze.logCustomEvent(eventName, brazeProperties);
        } else {
            braze.logCustomEvent(eventName);
        }

        braze.requestImmediateDataFlush();
        call.resolve();
    }

    @PluginMethod
    public void setUserAttributionData(PluginCall call) {
        if (!isPluginReady(call)) return;

        String network = call.getString("network");
        String campaign = call.getString("campaign");
        String adgroup = call.getString("adgroup");
        String creative = call.getString("creative");

        // All four fields are required, and any missing one rejects the call with the same
        // message.
        if (network == null || campaign == null || adgroup == null || creative == null) {
            call.reject("All parameters are required");
            return;
        }

        Braze braze = getBrazeInstance();
        BrazeUser user = braze.getCurrentUser();
        user.setAttributionData(new AttributionData(network, campaign, adgroup, creative));

        call.resolve();
    }

    @PluginMethod
    public void setCustomUserAttribute(PluginCall call) {
        if (!isPluginReady(call)) return;

        String key = call.getString("key");
        // opt gives null only when "value" is absent from the call data, and that case is rejected
        // below.
        Object value = call.getData().opt("value");  // Will accept any JSON type
        boolean merge = call.getBoolean("merge", false);

        if (key == null || value == null) {
            call.reject("key and value are required");
            return;
        }

        Braze braze = getBrazeInstance();
        BrazeUser user = braze.getCurrentUser();

        // Handle different types of values
        if (value instanceof JSONObject) {
            user.setCustomAttribute(key, (JSONObject) value, merge);
        } else {
            user.setCustomAttribute(key, value);
        }

        braze.requestImmediateDataFlush();
        call.resolve();
    }

    @PluginMethod
    public void setUserProfile(PluginCall call) {
        if (!isPluginReady(call)) return;

        BrazeUser user = getBrazeInstance().getCurrentUser();

        // Checked before any field is written, so a rejected call leaves the profile unchanged.
        if (user == null) {
            call.reject("Braze user not available");
            return;
        }

        // Set basic user attributes
        String email = call.getString("email");
        String firstName = call.getString("firstName");
        String lastName = call.getString("lastName");

        if (email != null) user.setEmail(email);
        if (firstName != null) user.setFirstName(firstName);
        if (lastName != null) user.setLastName(lastName);

        // Set date of birth
        Integer birthYear = call.getInt("year");
        Integer birthMonth = call.getInt("month");
        Integer birthDay = call.getInt("day");

        // The date is set only when all three parts are given; a partial date is ignored.
        // birthMonth counts from 1, so month 3 selects index 2.
        if (birthYear != null && birthMonth != null && birthDay != null) {
            Month month = Month.values()[birthMonth - 1]; // Month is 0-based
            user.setDateOfBirth(birthYear, month, birthDay);
        }

        // Set location data
        String homeCity = call.getString("homeCity");
        if (homeCity != null) user.setHomeCity(homeCity);

        // Set phone number
        String phoneNumber = call.getString("phoneNumber");
        if (phoneNumber != null) user.setPhoneNumber(phoneNumber);

        // Set country
        String country = call.getString("country");
        if (country != null) user.setCountry(country);

        // Set push notification subscription type
        String pushStatus = call.getString("pushStatus");
        // The status string is mapped by getSubscriptionType, so unknown values become SUBSCRIBED.
        if (pushStatus != null) {
            user.setPushNotificationSubscriptionType(getSubscriptionType(pushStatus));
        }

        // Set email notification subscription type
        String emailStatus = call.getString("emailStatus");
        if (emailStatus != null) {
            user.setEmailNotificationSubscriptionType(getSubscriptionType(emailStatus));
        }

        getBrazeInstance().requestImmediateDataFlush();
        call.resolve();
    }

    @PluginMethod
    public void logPurchase(PluginCall call) throws JSONException {
        if (!isPluginReady(call)) return;

        Braze braze = getBrazeInstance();

        String productId = call.getString("productId");
        if (productId == null) {
            call.reject("productId is required");
            return;
        }
        // Defaults are USD, a price of 0.0 and a quantity of 1. Only productId is required.
        String currency = call.getString("currency","USD");
        double price = call.getDouble("price", 0.0);
        int quantity = call.getInt("quantity", 1);
        JSObject properties = call.getObject("properties");
        if (properties != null) {
            BrazeProperties brazeProperties = new BrazeProperties();
            Iterator<String> keys = properties.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                brazeProperties.addProperty(key, properties.get(key));
            }
            // BigDecimal.valueOf uses the double's shortest decimal string, so a price of 9.99
            // becomes exactly 9.99 rather than its binary expansion.
            braze.logPurchase(productId, currency, BigDecimal.valueOf(price), quantity, brazeProperties);
        } else {
            braze.logPurchase(productId, currency, BigDecimal.valueOf(price), quantity);
        }
        call.resolve();
    }

    @PluginMethod
    public void showATTModal(PluginCall call) {
        // This is iOS specific
        Log.d("BrazePlugin", "Not implemented on Android (showATTModal)");
        // Resolves with no data, so Android callers get success with no effect.
        call.resolve();
    }
}
