/*
 * Exercises the BrazePlugin plug-in through the bridge and checks what the Braze SDK then uploads.
 * Each test gets a fresh activity and a local data endpoint on a free port, and initialize points
 * Braze at that endpoint. The SDK sends in the background, so assertions poll the endpoint's
 * received bodies until the expected attribute or event appears. Because one Braze instance lives
 * for the whole JVM, every test ends by closing its endpoint and wiping the SDK's data.
 */
package com.mycompany.plugins.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import brazeserver.BrazeDataEndpoint;
import com.braze.Braze;
import com.braze.configuration.BrazeConfigurationProvider;
import com.mycompany.app.BridgeCalls;
import com.mycompany.app.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrazePluginPluginTest {
    private static final String PLUGIN = "BrazePlugin";

    /**
     * Braze keeps, for the whole JVM, the application of the test that first initialized it: its
     * data is wiped through that context.
     */
    private static Context brazeContext;

    private BrazeDataEndpoint endpoint;
    private BridgeCalls bridge;

    @Before
    public void startApp() throws Exception {
        // Port 0 gives a free port for each test. The body consumer does nothing, because tests
        // read bodies() instead.
        endpoint = new BrazeDataEndpoint(0, body -> { });
        bridge = new BridgeCalls();
    }

    @After
    public void wipeBraze() {
        endpoint.close();
        // brazeContext stays null until some test has called initialize; before that there is no
        // SDK data to wipe.
        if (brazeContext != null) {
            // Clears the user, attributes and queued data, so a test never sees what an earlier
            // test logged.
            Braze.wipeData(brazeContext);
        }
    }

    private JSONObject call(String methodName, JSONObject options) throws Exception {
        return bridge.resolved(PLUGIN, methodName, options);
    }

    private void initialize() throws Exception {
        if (brazeContext == null) {
            brazeContext = RuntimeEnvironment.getApplication();
        }
        // apiEndpoint sends this test's uploads to its own endpoint; the endpoint accepts any
        // body, so the key can be any string.
        call("initialize", new JSONObject().put("apiKey", "test-api-key").put("apiEndpoint", endpoint.url()));
    }

    /**
     * Braze sends on its own schedule: this asks it to send now, for jobs that don't ask themselves.
     */
    private void flush() {
        Braze.getInstance(RuntimeEnvironment.getApplication()).requestImmediateDataFlush();
    }

    private static <T> T await(String what, Callable<T> found) throws Exception {
        // The sleep sits in the update clause, so the first check runs at once, and later checks
        // run every 100 ms for up to 30 seconds. An exception from found propagates out and fails
        // the test.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            T value = found.call();
            // Only null means "not yet": a callable must return null rather than false to keep
            // waiting, as awaitAttribute does.
            if (value != null) {
                return value;
            }
        }
        throw new AssertionError("Braze sent no " + what);
    }

    /**
     * The user attributes or the events in the bodies the endpoint has received.
     */
    private List<JSONObject> sent(String kind) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        // Scans every body received so far in this test, so a match may come from an earlier
        // upload.
        for (String body : endpoint.bodies()) {
            JSONArray array = new JSONObject(body).optJSONArray(kind);
            // Bodies without this kind give a null array and add nothing.
            for (int i = 0; array != null && i < array.length(); i++) {
                items.add(array.getJSONObject(i));
            }
        }
        return items;
    }

    /**
     * Waits until an attributes entry was sent with that value, a custom attribute's under "custom".
     */
    private void awaitAttribute(String key, Object value) throws Exception {
        await(key + " " + value, () -> {
            for (JSONObject entry : sent("attributes")) {
                JSONObject custom = entry.optJSONObject("custom");
                // Values are compared as strings, so the number 12 matches the "12" that optString
                // gives.
                if (value.toString().equals(entry.optString(key))
                        || custom != null && value.toString().equals(custom.optString(key))) {
                    return true;
                }
            }
            return null;
        });
    }

    /**
     * The data of the event of that name whose data has that value under that key.
     */
    private JSONObject awaitEvent(String name, String key, String value) throws Exception {
        return await("event " + name + " with " + key + " " + value, () -> {
            for (JSONObject event : sent("events")) {
                // getString("name") throws on an event without a name, which ends the wait with
                // that exception.
                if (name.equals(event.getString("name")) && value.equals(event.getJSONObject("data").optString(key))) {
                    return event.getJSONObject("data");
                }
            }
            return null;
        });
    }

    @Test
    public void echoAnswersItsValue() throws Exception {
        assertEquals("hi", call("echo", new JSONObject().put("value", "hi")).getString("value"));
    }

    @Test
    public void showATTModalResolves() throws Exception {
        // The call resolves without data, which resolved turns into an empty object.
        assertEquals(0, call("showATTModal", new JSONObject()).length());
    }

    @Test
    public void brazeMethodsRejectBeforeInitialize() throws Exception {
        // No initialize here, so any Braze call must reject.
        assertEquals("Braze plugin not initialized. Call initialize() before using this method.",
                bridge.rejected(PLUGIN, "changeUser", new JSONObject().put("userId", "user-1")));
    }

    @Test
    public void initializeConfiguresBrazeWithoutAnAndroidSection() throws Exception {
        // Removes the android section from the bridge's plug-in config, so initialize must work
        // without it.
        bridge.bridge().getConfig().getPluginConfiguration(PLUGIN).getConfigJSON().remove("android");
        initialize();
        call("changeUser", new JSONObject().put("userId", "user-1"));
        awaitAttribute("user_id", "user-1");
    }

    /**
     * A push's deep link opens over the back stack activity, which must be the app's activity. Braze
     * applies its configuration in the background.
     */
    @Test
    public void pushDeepLinksOpenOverTheAppActivity() throws Exception {
        initialize();
        assertEquals(MainActivity.class.getName(), await("back stack activity", () -> {
            String name = new BrazeConfigurationProvider(brazeContext).getPushDeepLinkBackStackActivityClassName();
            // The class name stays empty until Braze has applied its configuration; null keeps the
            // wait going.
            return name.isEmpty() ? null : name;
        }));
    }

    @Test
    public void changeUserSendsTheUserAndGetUserIdAnswersIt() throws Exception {
        initialize();
        // Before any changeUser the answer holds userId as JSON null, not a missing key.
        assertEquals(JSONObject.NULL, call("getUserId", new JSONObject()).get("userId"));

        call("changeUser", new JSONObject().put("userId", "user-1"));
        awaitAttribute("user_id", "user-1");
        assertEquals("user-1", call("getUserId", new JSONObject()).getString("userId"));

        // With an authentication token the user still changes. getUserId is checked before the
        // upload is awaited.
        call("changeUser", new JSONObject().put("userId", "user-2").put("sdkAuthenticationToken", "signed-token"));
        assertEquals("user-2", call("getUserId", new JSONObject()).getString("userId"));
        awaitAttribute("user_id", "user-2");
    }

    @Test
    public void logCustomEventSendsTheEventAndItsProperties() throws Exception {
        initialize();
        call("logCustomEvent", new JSONObject().put("eventName", "added_to_cart")
                .put("eventProperties", new JSONObject().put("sku", "A-1").put("count", 2)
                        .put("size", new JSONObject().put("width", 3))));
        call("logCustomEvent", new JSONObject().put("eventName", "opened_app"));

        // A custom event has code "ce", with its name under "n" and its properties under "p"; the
        // nested size object is sent intact.
        JSONObject properties = awaitEvent("ce", "n", "added_to_cart").getJSONObject("p");
        assertEquals("A-1", properties.getString("sku"));
        assertEquals(2, properties.getInt("count"));
        assertEquals(3, properties.getJSONObject("size").getInt("width"));
        // An event logged without eventProperties carries no "p" at all.
        assertFalse(awaitEvent("ce", "n", "opened_app").has("p"));
    }

    @Test
    public void setUserAttributionDataSendsAllFourFields() throws Exception {
        initialize();
        call("setUserAttributionData", new JSONObject().put("network", "ads-network")
                .put("campaign", "spring").put("adgroup", "group-7").put("creative", "banner"));
        // Attribution is not uploaded on its own, so a send is requested.
        flush();

        JSONObject attribution = await("attribution", () -> {
            for (JSONObject entry : sent("attributes")) {
                if (entry.has("ab_install_attribution")) {
                    return entry.getJSONObject("ab_install_attribution");
                }
            }
            return null;
        });
        // network is sent as "source" and creative as "ad"; campaign and adgroup keep their names.
        assertEquals("ads-network", attribution.getString("source"));
        assertEquals("spring", attribution.getString("campaign"));
        assertEquals("group-7", attribution.getString("adgroup"));
        assertEquals("banner", attribution.getString("ad"));
    }

    @Test
    public void setCustomUserAttributeSendsStringsNumbersAndMergedObjects() throws Exception {
        initialize();
        call("setCustomUserAttribute", new JSONObject().put("key", "plan").put("value", "gold"));
        call("setCustomUserAttribute", new JSONObject().put("key", "visits").put("value", 12));
        call("setCustomUserAttribute", new JSONObject().put("key", "pet")
                .put("value", new JSONObject().put("kind", "cat")).put("merge", true));

        awaitAttribute("plan", "gold");
        // Awaited as the number 12; awaitAttribute compares it with the sent value as the string
        // "12".
        awaitAttribute("visits", 12);
        // With merge true the object is not sent as an attribute but as an "ncam" event holding
        // key and value.
        assertEquals("cat", awaitEvent("ncam", "key", "pet").getJSONObject("value").getString("kind"));
    }

    @Test
    public void setUserProfileSendsEachField() throws Exception {
        initialize();
        // On its first flush the SDK sends its own push status, which must not land after the test's.
        call("changeUser", new JSONObject().put("userId", "user-1"));
        awaitAttribute("push_subscribe", "opted_in");
        call("setUserProfile", new JSONObject().put("email", "ada@example.com").put("firstName", "Ada")
                .put("lastName", "Lovelace").put("year", 1990).put("month", 3).put("day", 14)
                .put("homeCity", "London").put("phoneNumber", "+441234567890").put("country", "GB")
                .put("pushStatus", "UNSUBSCRIBED").put("emailStatus", "opted_in"));

        awaitAttribute("email", "ada@example.com");
        awaitAttribute("first_name", "Ada");
        awaitAttribute("last_name", "Lovelace");
        // year 1990, month 3 and day 14 are sent as one zero-padded date, "1990-03-14".
        awaitAttribute("dob", "1990-03-14");
        awaitAttribute("home_city", "London");
        awaitAttribute("phone", "+441234567890");
        awaitAttribute("country", "GB");
        // pushStatus "UNSUBSCRIBED" is sent in lower case. Earlier bodies hold "opted_in", so a
        // match needs the new entry.
        awaitAttribute("push_subscribe", "unsubscribed");
        awaitAttribute("email_subscribe", "opted_in");

        call("setUserProfile", new JSONObject().put("emailStatus", "anything"));
        // An emailStatus that is not recognised is sent as "subscribed".
        awaitAttribute("email_subscribe", "subscribed");
    }

    @Test
    public void logPurchaseSendsTheProductWithItsDefaults() throws Exception {
        initialize();
        // Without currency or quantity the purchase is sent with USD and 1.
        call("logPurchase", new JSONObject().put("productId", "coins").put("price", 4.99));
        call("logPurchase", new JSONObject().put("productId", "gems").put("currency", "EUR").put("price", 9.5)
                .put("quantity", 3).put("properties", new JSONObject().put("pack", "large")));
        flush();

        // A purchase has code "p", with the product under "pid", currency "c", price "p", quantity
        // "q" and properties "pr".
        JSONObject coins = awaitEvent("p", "pid", "coins");
        assertEquals("USD", coins.getString("c"));
        assertEquals(4.99, coins.getDouble("p"), 0);
        assertEquals(1, coins.getInt("q"));
        JSONObject gems = awaitEvent("p", "pid", "gems");
        assertEquals("EUR", gems.getString("c"));
        assertEquals(9.5, gems.getDouble("p"), 0);
        assertEquals(3, gems.getInt("q"));
        assertEquals("large", gems.getJSONObject("pr").getString("pack"));
    }

    @Test
    public void missingArgumentsReject() throws Exception {
        initialize();
        assertEquals("userId is required", bridge.rejected(PLUGIN, "changeUser", new JSONObject()));
        assertEquals("eventName is required", bridge.rejected(PLUGIN, "logCustomEvent", new JSONObject()));
        assertEquals("productId is required",
                bridge.rejected(PLUGIN, "logPurchase", new JSONObject().put("price", 1)));
        // creative alone is missing, and still all four are required.
        assertEquals("All parameters are required", bridge.rejected(PLUGIN, "setUserAttributionData",
                new JSONObject().put("network", "n").put("campaign", "c").put("adgroup", "a")));
        assertEquals("key and value are required",
                bridge.rejected(PLUGIN, "setCustomUserAttribute", new JSONObject().put("value", 1)));
        // A missing key or a missing value gives the same message.
        assertEquals("key and value are required",
                bridge.rejected(PLUGIN, "setCustomUserAttribute", new JSONObject().put("key", "k")));
    }
}
