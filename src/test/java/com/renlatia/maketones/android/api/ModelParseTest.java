/*
 * Checks the fromJSON rules the models share. A reply may or may not be wrapped in a "DeviceAPI"
 * object. Missing, empty or null keys leave a model's default or earlier value. The JSON strings
 * use single quotes, which org.json's parser accepts.
 */
package com.renlatia.maketones.android.api;

import static org.junit.Assert.*;

import com.renlatia.maketones.android.model.InAppPurchase;
import com.renlatia.maketones.android.model.Session;
import com.renlatia.maketones.android.model.SongList;
import com.renlatia.maketones.android.model.SoundcloudSku;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parse rules the models share: envelope present or absent, missing or null keys. */
@RunWith(RobolectricTestRunner.class)
public class ModelParseTest {

    @Test
    public void listsReadWithOrWithoutEnvelopeAndStayEmptyOtherwise() throws Exception {
        // The wrapped and the bare reply give the same list.
        for (String reply : new String[] {"{'DeviceAPI':{'songs':[{'queryId':'7'}]}}", "{'songs':[{'queryId':'7'}]}"}) {
            SongList list = new SongList();
            list.fromJSON(new JSONObject(reply));
            assertEquals("7", list.getSongs().get(0).getString("queryId"));
        }
        // A null list, an empty envelope or an empty object each leave an empty list rather than
        // null.
        for (String reply : new String[] {"{'DeviceAPI':{'songs':null}}", "{'DeviceAPI':{}}", "{}"}) {
            SongList list = new SongList();
            list.fromJSON(new JSONObject(reply));
            assertTrue(list.getSongs().isEmpty());
        }
    }

    @Test
    public void purchaseKeepsOnlyPresentKeys() throws Exception {
        InAppPurchase purchase = new InAppPurchase();
        // A null productId gives a null getter result, not the string "null".
        purchase.fromJSON(new JSONObject("{'DeviceAPI':{'orderId':'o1','productId':null}}"));
        assertEquals("o1", purchase.getOrderId());
        assertNull(purchase.getProductId());
    }

    @Test
    public void skuReadsNestedOrTopLevelAndNullKeepsIt() throws Exception {
        SoundcloudSku sku = new SoundcloudSku();
        sku.fromJSON(new JSONObject("{'DeviceAPI':{'getSku':{'sku':'subs'}}}"));
        assertEquals("subs", sku.getSku());
        // A second fromJSON on the same object with a null sku keeps "subs".
        sku.fromJSON(new JSONObject("{'DeviceAPI':{'getSku':{'sku':null}}}"));
        assertEquals("subs", sku.getSku());
        SoundcloudSku bare = new SoundcloudSku();
        // A bare top-level "sku" key is also read, without the envelope or the "getSku" object.
        bare.fromJSON(new JSONObject("{'sku':'soundcloud'}"));
        assertEquals("soundcloud", bare.getSku());
    }

    @Test
    public void sessionFlagsNeedTrueAndNullKeysKeepDefaults() throws Exception {
        Session session = new Session();
        // Only a true "session" sets success. The string "yes" does not count as paired, and a
        // null weight leaves the default of 0.
        session.fromJSON(new JSONObject("{'session':true,'paired':'yes','appWallWeight':null}"));
        assertTrue(session.getSuccess());
        assertFalse(session.getPaired());
        assertEquals(0, session.getAppWallWeight());
    }
}
