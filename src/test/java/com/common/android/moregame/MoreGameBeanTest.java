/*
 * Checks how MoreGameBean de-duplicates apps parsed from Gson. Four apps are parsed where two
 * share an icon, and de-duplication should keep the first of each icon in its original order.
 */
package com.common.android.moregame;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoreGameBeanTest {
    @Test
    public void deDuplicatesAppsByIconKeepingTheFirst() {
        MoreGameBean bean = new Gson().fromJson("{\"btn_img\":\"b.png\",\"apps\":["
                + "{\"icon\":\"x.png\",\"bundle_id\":\"com.x\"},{\"icon\":\"y.png\",\"bundle_id\":\"com.y\"},"
                + "{\"icon\":\"x.png\",\"bundle_id\":\"com.x2\"},{\"icon\":\"z.png\",\"bundle_id\":\"com.z\"}]}", MoreGameBean.class);
        bean.deDuplicatedApps();
        // A second call must leave the result the same, with no extra entries and no further
        // removals.
        bean.deDuplicatedApps();
        List<AppsBean> apps = bean.getDeduplicatedApps();
        assertEquals(3, apps.size());
        // com.x2 has the same icon as com.x and comes later, so it is the one dropped; the other
        // three keep their order.
        assertEquals("com.x", apps.get(0).bundle_id);
        assertEquals("com.y", apps.get(1).bundle_id);
        assertEquals("com.z", apps.get(2).bundle_id);
    }
}
