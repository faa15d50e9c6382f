package com.seldalin.tv;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Your own sources as the account page hands them over: a sync whose pull answers with
 *  src/test/resources/snapshot.json. */
final class Snapshot {
    private Snapshot() {}

    static String json() throws Exception {
        return new String(Files.readAllBytes(Paths.get("src/test/resources/snapshot.json")), StandardCharsets.UTF_8);
    }

    static void install(Host host, MainActivity a, Page page) throws Exception {
        SourcesAdapter.refresh(a, true);
        page.call("\"pull\"").reply(200, json());
        host.until(() -> page.called("syncReceipt"), 10_000);
        page.call("syncReceipt").reply(200, "{}");
        host.settle();
    }
}
