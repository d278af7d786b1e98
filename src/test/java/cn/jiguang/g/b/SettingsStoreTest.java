/*
 * Tests the typed settings store e against a Robolectric application, on both of its paths:
 * through the DataProvider and straight to SharedPreferences. The static flag e.a_3 selects the
 * path, and cn.jiguang.d.a_2.e_2 shows whether the provider ran. Each test first sets or resets
 * these statics, because they outlive a single store. The tests write ints, booleans, longs,
 * floats, strings, string sets and bundles of type a, then read them back by key with typed
 * defaults.
 */
package cn.jiguang.g.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Copies every entry that bundle.a() yields into a HashMap, so assertions can look values up
     * by key; a repeated key keeps the last value.
     */
    private static Map<String, Serializable> read(a bundle) {
        Map<String, Serializable> values = new HashMap<>();
        for (Map.Entry<String, Serializable> en : bundle.a()) {
            values.put(en.getKey(), en.getValue());
        }
        return values;
    }

    @Test
    public void storesTypedSettingsPerNameThroughTheDataProvider() {
        // Clearing both statics lets the first store creation choose the path afresh, so the later
        // assertTrue(e.a_3) checks that choice and not one left over from another test.
        e.a_3 = null;
        cn.jiguang.d.a_2.e_2 = null;
        // An empty name is expected to give null and no store.
        assertNull(e.a(app, ""));
        e user = e.a(app, "job_user");
        e reader = e.a(app, "job_reader");
        assertTrue(e.a_3);

        assertTrue(user.b("count", 3));
        assertTrue(user.b("vip", true));
        assertTrue(user.b("since", 1700000000000L));
        assertTrue(user.b("ratio", 1.5f));
        assertTrue(user.b("name", "Li Lei"));
        // Same key as the user store but a different name, so the reads below show that the two
        // names keep separate values.
        assertTrue(reader.b("count", 9));
        assertNotNull("the DataProvider served the writes", cn.jiguang.d.a_2.e_2);

        assertEquals(Integer.valueOf(3), user.a("count", Integer.valueOf(0)));
        assertEquals(Boolean.TRUE, user.a("vip", false));
        assertEquals(Long.valueOf(1700000000000L), user.a("since", 0L));
        assertEquals(Float.valueOf(1.5f), user.a("ratio", 0f));
        assertEquals("Li Lei", user.a("name", ""));
        assertEquals(Integer.valueOf(9), reader.a("count", Integer.valueOf(0)));
        // The provider write also lands in the SharedPreferences file that has the store's name,
        // so both paths share one backing file per name.
        assertEquals(3, app.getSharedPreferences("job_user", Context.MODE_PRIVATE).getInt("count", 0));

        a bundle = new a();
        bundle.a("page", 12);
        bundle.a("theme", "night");
        bundle.a("autoBuy", false);
        assertTrue(reader.b(bundle));
        // The wanted bundle holds keys with defaults; the defaults differ from the stored values,
        // for example autoBuy defaults to true but stored false.
        a wanted = new a();
        wanted.a("page", 0);
        wanted.a("theme", "");
        wanted.a("autoBuy", true);
        wanted.a("absent", 5L);
        // Only stored keys come back, and with their stored values, so absent is dropped and the
        // size is 3, not 4.
        Map<String, Serializable> got = read(reader.a(wanted));
        assertEquals(3, got.size());
        assertEquals(12, got.get("page"));
        assertEquals("night", got.get("theme"));
        assertEquals(false, got.get("autoBuy"));

        // After user.a(), count reads as the default 0 while the reader store still holds 9, so
        // the call affects only its own name.
        assertTrue(user.a());
        assertEquals(Integer.valueOf(0), user.a("count", Integer.valueOf(0)));
        assertEquals(Integer.valueOf(9), reader.a("count", Integer.valueOf(0)));
    }

    @Test
    public void directPathAndProviderPathDifferOnlyInSets() {
        HashSet<String> tags = new HashSet<>(Arrays.asList("wuxia", "romance"));
        // The false pass writes directly and the true pass goes through the provider; each uses
        // its own file name branch_false or branch_true.
        for (boolean viaProvider : new boolean[] {false, true}) {
            e.a_3 = viaProvider;
            String name = "branch_" + viaProvider;
            e store = e.a(app, name);

            assertTrue(store.b("tags", tags));
            SharedPreferences prefs = app.getSharedPreferences(name, Context.MODE_PRIVATE);
            // On both paths the set reaches the SharedPreferences file.
            assertEquals(tags, prefs.getStringSet("tags", null));
            // sets are not passed back through the provider
            assertEquals(viaProvider ? null : tags, store.a("tags", new HashSet<String>()));

            // Each typed read of a missing key returns exactly the default it was given.
            assertEquals(Integer.valueOf(-1), store.a("none", Integer.valueOf(-1)));
            assertEquals(Boolean.TRUE, store.a("none", true));
            assertEquals(Long.valueOf(-2L), store.a("none", -2L));
            assertEquals(Float.valueOf(-3f), store.a("none", -3f));
            assertEquals("dflt", store.a("none", "dflt"));
            assertEquals(new HashSet<String>(), store.a("none", new HashSet<String>()));
            a missing = new a();
            missing.a("none", Integer.valueOf(1));
            missing.a("none2", "x");
            // A bundle holding only missing keys is expected to give 0 from b() of the result.
            assertEquals(0, store.a(missing).b());
        }
    }
}
