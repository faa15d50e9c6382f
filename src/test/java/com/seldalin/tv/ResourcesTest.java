/*
 * Collects every R.type.name written in the Java sources and every @type/name in the manifest,
 * reading both as text. It then reads each name's id from the generated R class and asks the
 * runtime Resources for that id's name. The paths are relative, so the test has to run from the
 * module directory.
 */
package com.seldalin.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Every resource the code and the manifest name is in the built table, at R.java's id. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostSurface.class, PageWebView.class})
public class ResourcesTest {
    @Test
    public void everyNamedResourceHasItsId() throws Exception {
        Set<String> named = new TreeSet<>();
        // Only these resource types count. A reference of any other type is never checked.
        Pattern code = Pattern.compile("\\bR\\.(string|drawable|font|id|mipmap|style|xml)\\.(\\w+)");
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            // R.java itself is skipped, because it declares every field and would name all of
            // them.
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java")
                    && !p.endsWith("R.java"))::iterator) {
                Matcher m = code.matcher(new String(Files.readAllBytes(f)));
                while (m.find()) named.add(m.group(1) + "/" + m.group(2));
            }
        }
        // The manifest pattern leaves out font and id, which the manifest does not reference with
        // @.
        Matcher m = Pattern.compile("@(string|drawable|mipmap|style|xml)/(\\w+)")
                .matcher(new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml"))));
        while (m.find()) named.add(m.group(1) + "/" + m.group(2));
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (String n : named) {
            String[] typeName = n.split("/");
            // Each type is a nested class, R$string for example, and its fields are static ints,
            // hence getInt(null).
            Class<?> type = Class.forName("com.seldalin.tv.R$" + typeName[0]);
            int id;
            try {
                id = type.getDeclaredField(typeName[1]).getInt(null);
            } catch (NoSuchFieldException platform) {
                continue; // android.R, e.g. R.id.background inside android.R
            }
            // The name found for the id must be package:type/name, which proves the id points at
            // that exact resource. Strings must also be non-empty.
            assertEquals(n, "com.seldalin.tv:" + n, res.getResourceName(id));
            if (typeName[0].equals("string")) assertTrue(n, res.getString(id).length() > 0);
            checked++;
        }
        // Requiring more than 200 checks catches a scan that found nothing, such as one started
        // from the wrong directory.
        assertTrue("found " + checked, checked > 200);
    }
}
