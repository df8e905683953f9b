package com.mycompany.app;

import brazeserver.BrazeDataEndpoint;
import com.braze.Braze;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example start: launches MainActivity under Robolectric, sends it the calls of a JSON file
 * (pluginId, methodName, options) as the web page would, and prints each answer. Braze sends to a
 * replacement of its data endpoint, which prints what it receives; "${brazeEndpoint}" in the file
 * stands for its address.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // JUnitCore builds the test class itself with no arguments, so the file path travels as a
        // system property; args[0] is required.
        System.setProperty("calls", args[0]);
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Exits 1 if the run failed, with each failure's trace on stderr.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Port 0 takes a free port; the endpoint stays open until the flushing below ends.
        try (BrazeDataEndpoint braze = new BrazeDataEndpoint(0, body -> System.out.println("Braze received: " + body))) {
            String text = new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))), StandardCharsets.UTF_8);
            // The placeholder is replaced before parsing, so the address lands inside the JSON
            // strings.
            JSONArray calls = new JSONArray(text.replace("${brazeEndpoint}", braze.url()));
            BridgeCalls bridge = new BridgeCalls();
            for (int i = 0; i < calls.length(); i++) {
                JSONObject call = calls.getJSONObject(i);
                // A call without options sends an empty object.
                JSONObject options = call.optJSONObject("options") == null ? new JSONObject() : call.getJSONObject("options");
                System.out.println("-> " + call.getString("pluginId") + "." + call.getString("methodName") + " " + options);
                JSONObject answer = bridge.call(call.getString("pluginId"), call.getString("methodName"), options);
                System.out.println(answer.getBoolean("success")
                        ? "<- resolved " + (answer.has("data") ? answer.get("data") : "")
                        : "<- rejected: " + answer.getJSONObject("error").getString("message"));
            }
            // Braze sends on its own schedule: ask it for what it holds until it has no more.
            Braze sdk = Braze.getInstance(RuntimeEnvironment.getApplication());
            List<String> sent;
            do {
                // Only the bodies that arrive after this flush count: the loop ends after a round
                // of at least 5 seconds that brings no attributes or events.
                int before = braze.bodies().size();
                sdk.requestImmediateDataFlush();
                Thread.sleep(5_000);
                List<String> all = braze.bodies();
                sent = all.subList(before, all.size());
            } while (sent.stream().anyMatch(body -> body.contains("\"attributes\"") || body.contains("\"events\"")));
        }
    }
}
