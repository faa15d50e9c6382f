package com.seldalin.tv;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandIn;

/** Tests that run the app in {@link Host}: one configuration, so all share one sandbox and one
 *  stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostSurface.class, PageWebView.class})
public abstract class HostTest {
    Host host;

    /** A TV; the update check finds nothing unless a test asks for the manifest back. */
    Host tv() throws Exception {
        StandIn.start().fail("/androidtv/", 404);
        return host = new Host(true);
    }

    Host phone() throws Exception { return host = new Host(false); }

    /** Launched as a TV, run until Home's lanes came in. */
    MainActivity home() throws Exception {
        tv().launch();
        host.run(1500);
        return main();
    }

    /** Home, then the given tab. */
    MainActivity home(MainActivity.Tab tab) throws Exception {
        MainActivity a = home();
        a.showTab(tab, true);
        return a;
    }

    Page page;

    /** Home, with the account service's page loaded behind it. */
    MainActivity withPage() throws Exception {
        MainActivity a = home();
        page = new Page(a);
        page.load();
        return a;
    }

    MainActivity main() { return (MainActivity) host.front(); }

    /** The one-digit boxes of the open panel, read left to right. */
    static String digits(MainActivity a) {
        StringBuilder s = new StringBuilder();
        for (android.view.View v : Host.find(a.panel, ""))
            if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().matches("[0-9\u2013]"))
                s.append(((android.widget.TextView) v).getText());
        return s.toString();
    }

    /** The first text view under root showing these words. */
    static android.widget.TextView text(android.view.View root, String words) {
        for (android.view.View v : Host.find(root, words))
            if (v instanceof android.widget.TextView) return (android.widget.TextView) v;
        throw new AssertionError("no text \"" + words + "\"");
    }

    @After
    public void closeHost() throws Exception {
        if (host != null) host.close();
        StandIn.start().reset();
        UpdateFlow.shown = UpdateFlow.waiting = null;
        UpdateFlow.lastAnswer = null;
        PageWebView.SCRIPTS.clear();
        SourcesAdapter.transport = HiddenWeb::sourceCall;
        // A new process: no model of your sources in memory.
        SourcesAdapter.invalidateSnapshot(null);
        SourcesAdapter.locked = false;
        SourcesAdapter.lastError = 0;
        SourcesAdapter.index = null;
        java.lang.reflect.Field lowRam = LowRam.class.getDeclaredField("on");
        lowRam.setAccessible(true);
        lowRam.set(null, null);
        // Each test gets a new cache folder; a device keeps one, which FileProvider remembers.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }
}
